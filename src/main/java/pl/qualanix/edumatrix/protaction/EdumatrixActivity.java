/*
 * Base activity for the app's screens. On creation it titles the window with the app name and
 * version, asks for storage and network permissions on newer Android, and gives WwwContactThread a
 * device identifier. netMessageShown turns a network reply of the form "Message code XY=..." into
 * the matching error, information or registration-email box. The device identifier is looked up
 * once and cached in a static field, and it is hashed with the user's email into a six-digit user
 * ID shown in several messages. Helpers format remaining time, check phone numbers and compare the
 * app version.
 */
package pl.qualanix.edumatrix.protaction;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import pl.qualanix.edumatrix.MainActivity;
import pl.qualanix.edumatrix.R;
import pl.qualanix.edumatrix.messages.ConfirmBoxSendRegisterEmail;
import pl.qualanix.edumatrix.messages.ErrorMessage;
import pl.qualanix.edumatrix.messages.InformationMessage;

public abstract class EdumatrixActivity extends Activity {

    /**
     * Static, so it is shared by all subclasses. checkVersion's parameter has the same name and
     * hides this field inside that method.
     */
    protected static LoginState loginState = null;

    /**
     * Cached result of serialNr(). It is null until the first call and is then kept for the
     * process, an empty string included. It also feeds the user-ID hash in netMessageShown.
     */
    private static String sn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The permission request and the identifier lookup below run on every creation, but
        // serialNr() only queries the device the first time thanks to the static cache.
        super.onCreate(savedInstanceState);

        // Set activity title
        setTitle(String.format("%s - %s%s", getString(R.string.app_name), getString(R.string.shortcut_version), getString(R.string.version)));

        // Ask for system permissions if necessary
        askEdumatrixPermissions();

        // Set device serial number for connection thread
        WwwContactThread.setSerialNr(serialNr());

    }

    /**
     * Ask for system permissions needed by Edumatrix
     */
    protected void askEdumatrixPermissions() {
        // If any of these is missing, all three are requested together.
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET
        };

        // Runtime permission checks apply only above API 22. On older versions the permissions are
        // granted from the manifest at install time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            for (String permission : permissions) {
                int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // Stops at the first missing permission and requests the whole array with
                    // request code 1, so a single system prompt covers them all.
                    ActivityCompat.requestPermissions(this, permissions, 1);
                    return;
                }
            }
        }
    }

    public abstract void onSmsDialogResult(String number);

    /**
     * @param phone string with phone number to parse
     * @return true if 'phone' is properly formated to: +(11-13 digits)
     */
    public static boolean parsePhone(String phone) {
        int i;
    	// The length includes the '+', so 12 to 14 characters means 11 to 13 digits. For example
    	// "+48123456789" has 12 characters and passes, while "+4812345678" has 11 and fails. A
    	// null argument throws NullPointerException here.
    	if (phone.length()<12 || phone.length()>14) return false;
    	if (phone.charAt(0) != '+') return false;
    	// Any character after the plus that is not a digit, including spaces and dashes, fails the
    	// check.
    	for (i=1 ; i<phone.length() ; i++) {
    		char c = phone.charAt(i);
    		if (c<'0' || c>'9') return false;
    	}
        return true;
    }

    /**
     * Handles the result of a network thread
     * @param text message from NetWWW
     */
    public abstract void onThreadResult(String text);

    /**
     * Show proper message to user depend on NetWWW message text
     * @param netMessage Network response from www
     * @return true if Network response was recognized
     */
    protected boolean netMessageShown(String netMessage) {
        // Passes periodicalCheck as false, so a connection failure is reported as "cannot connect"
        // rather than "connection lost".
        return netMessageShown(netMessage, false);
    }

    /**
     * Show proper message to user depend on NetWWW message text
     * @param netMessage Network response from www
     * @param periodicalCheck true if this is periodical check
     * @return true if Network response was recognized
     */
    protected boolean netMessageShown(String netMessage, boolean periodicalCheck) {
        // A null reply counts as recognized, and no box is shown.
        if (netMessage == null) return true;
        boolean result = false;
        String email = null;

        // Check error message
        if (netMessage.contains("Exception")) {
            // Any reply containing "Exception" is treated as a network failure and counts as
            // recognized. periodicalCheck chooses which error text is shown.
            result = true;
            ErrorMessage.show(this,
                    periodicalCheck ? R.string.net_internet_connection_lost : R.string.net_cannot_connect_to_the_net);
        }

        else {
            // Splits on runs of '=', so "Message code E1=..." yields two fields. split drops
            // trailing empty strings, so "Message code G0=" gives only one field and is left
            // unrecognized, as is a reply with a second '=' group.
            String[] field = netMessage.split("[=]+");

            // Split message to code message and DateTime
            if (field.length == 2 && field[0].length() >= 15 && field[0].substring(0, 13).equalsIgnoreCase("Message code ")) {
                // At least 15 characters are needed: 13 for "Message code ", then the letter at
                // index 13 and the digit at index 14 that the switches below read.
                result = true;

                // Get the current user's email
                if (this instanceof LoginActivity) {
                    // Other subclasses leave email null. This selects the no-email text in E3 and
                    // E4, and "%s" turns it into the word "null" inside the user-ID hash.
                    email = ((LoginActivity) this).getEmail();
                } else if (this instanceof MainActivity) {
                    email = ((MainActivity) this).getEmail();
                }

                // E codes cover account and device states, G codes logout results and S codes
                // email sending. Any other letter or digit leaves result false.
                switch (field[0].charAt(13)) {
                    case 'E':
                        switch (field[0].charAt(14)) {
                            // E0 is recognized but shows nothing, so the method returns true
                            // without a box.
                            case '0':
                                break;
                            case '1':
                                // E1 - not registered email, show time left and offer to send registration email
                                if (field[1].length() >= 50) {
                                    // A reply text shorter than 50 characters is left
                                    // unrecognized.
                                    StringBuilder stringBuilder = new StringBuilder();
                                    stringBuilder.append(getString(R.string.net_e1e2_not_registered_email)); stringBuilder.append(System.getProperty("line.separator"));
                                    stringBuilder.append(getString(R.string.net_e1e3_time_left));
                                    try {
                                        // The last 50 characters hold two 19-character "yyyy-MM-dd
                                        // HH:mm:ss" timestamps with 12 characters between them.
                                        // For a 60-character text, the current time is
                                        // substring(10, 29) and the end time is substring(41).
                                        stringBuilder.append(getTimeLeft(field[1].substring(field[1].length()-50,field[1].length()-31), field[1].substring(field[1].length()-19)));
                                    } catch (Exception ex) {
                                        // A timestamp that fails to parse returns false at once,
                                        // so nothing is shown.
                                        return false;
                                    }
                                    stringBuilder.append(System.getProperty("line.separator"));
                                    stringBuilder.append(getString(R.string.net_send_registration_email_question));
                                    // The email is handed to the confirm box so that answering Yes
                                    // sends the registration mail to that address.
                                    ConfirmBoxSendRegisterEmail.show(this,
                                            stringBuilder.toString(),
                                            email
                                    );
                                } else result = false;
                                break;
                            case '2':
                                // E2 - not registered email, demo timed out, offer to send registration email
                                ConfirmBoxSendRegisterEmail.show(this,
                                        getString(R.string.net_e1e2_not_registered_email) + System.getProperty("line.separator") +
                                        getString(R.string.net_e2e4_demo_timed_out) + System.getProperty("line.separator") +
                                        getString(R.string.net_send_registration_email_question),
                                        email
                                );
                                break;
                            case '3':
                                // E3 - no email or no account, show time left
                                {
                                    // A null or empty email picks the no-email text; any other
                                    // email picks the no-account text.
                                    StringBuilder stringBuilder = new StringBuilder(getString((email == null || email.equals(""))?R.string.net_e3e4_no_email:R.string.net_e3e4_no_account));
                                    stringBuilder.append(System.getProperty("line.separator"));
                                    stringBuilder.append(getString(R.string.net_e1e3_time_left));
                                    // Uses the same 50-character timestamp layout as E1. Shorter
                                    // text leaves result false and shows nothing.
                                    if (field[1].length() >= 50) {
                                        try {
                                            stringBuilder.append(getTimeLeft(field[1].substring(field[1].length() - 50, field[1].length() - 31), field[1].substring(field[1].length() - 19)));
                                        } catch (Exception ex) {
                                            return false;
                                        }
                                        // This branch uses an information box, while E4 (demo
                                        // timed out) uses an error box.
                                        InformationMessage.show(this, stringBuilder.toString());
                                    } else result = false;
                                }
                                break;
                            case '4':
                                // E4 - no email or no account, demo timed out
                                {
                                    StringBuilder stringBuilder = new StringBuilder(getString((email == null || email.equals(""))?R.string.net_e3e4_no_email:R.string.net_e3e4_no_account));
                                    stringBuilder.append(System.getProperty("line.separator"));
                                    stringBuilder.append(getString(R.string.net_e2e4_demo_timed_out));
                                    ErrorMessage.show(this, stringBuilder.toString());
                                }
                                break;
                            case '5':
                                // E5 - all devices are in use, show the value given in parentheses
                                field = field[1].split("[()]+");
                                if (field.length == 3) {
                                    ErrorMessage.show(this,
                                            getString(R.string.net_e5_all_devices)
                                                    + field[1]
                                                    + getString(R.string.net_e5_in_use_wait)
                                    );
                                } else result = false;
                                break;
                            // The user ID is the six-digit hash of the cached identifier, the
                            // literal "&^" and the email. E7, S0 and S1 build the same value, so
                            // one device and email pair always shows the same ID.
                            case '6':
                                // E6 - email is locked, show user ID
                                ErrorMessage.show(this,
                                        getString(R.string.net_e6_email_is_locked)
                                                + System.getProperty("line.separator")
                                                + getString(R.string.net_your_id) + " "
                                                + textTo6DecimalDigits(String.format(Locale.getDefault(), "%s%s%s", sn, "&^", email))
                                );
                                break;
                            case '7':
                                // E7 - device is locked, show user ID
                                ErrorMessage.show(this,
                                        getString(R.string.net_e7_device_is_locked)
                                                + System.getProperty("line.separator")
                                                + getString(R.string.net_your_id) + " "
                                                + textTo6DecimalDigits(String.format(Locale.getDefault(), "%s%s%s", sn, "&^", email))
                                );
                                break;
                            default:
                                result = false;
                        }
                        break;
                    case 'G':
                        switch (field[0].charAt(14)) {
                            case '0':
                                // G0 - logged out successfully
                                InformationMessage.show(this, R.string.net_g0_logged_out_successfully);
                                break;
                            case '1':
                                // G1 - device not found
                                ErrorMessage.show(this, R.string.net_g1_device_not_found);
                                break;
                            default:
                                result = false;
                        }
                        break;
                    case 'S':
                        switch (field[0].charAt(14)) {
                            case '0':
                                // S0 - email sent, show user ID
                                InformationMessage.show(this,
                                        getString(R.string.email_sent)
                                                + System.getProperty("line.separator")
                                                + getString(R.string.net_your_id) + " "
                                                + textTo6DecimalDigits(String.format(Locale.getDefault(), "%s%s%s", sn, "&^", email))
                                );
                                break;
                            case '1':
                                // S1 - email not sent, show time to next possible send
                                if (field[1].indexOf(' ', 2) > 0) {
                                    StringBuilder stringBuilder = new StringBuilder();
                                    stringBuilder.append(getString(R.string.email_not_sent));
                                    try {
                                        // field[1] is read as one leading character followed by a
                                        // minute count that ends at the first space found from
                                        // index 2. For example " 45 min" yields "45". Without such
                                        // a space the reply is unrecognized.
                                        stringBuilder.append(getTimeToNextSend(field[1].substring(1, field[1].indexOf(' ', 2))));
                                    } catch (Exception ex) {
                                        // A non-numeric count throws NumberFormatException, which
                                        // is caught here, and the method returns false.
                                        return false;
                                    }
                                    stringBuilder.append(System.getProperty("line.separator"));
                                    stringBuilder.append(getString(R.string.net_your_id));
                                    stringBuilder.append(" ");
                                    stringBuilder.append(textTo6DecimalDigits(String.format(Locale.getDefault(), "%s%s%s", sn, "&^", email)));
                                    InformationMessage.show(this, stringBuilder.toString());
                                } else result = false;
                                break;
                            default:
                                result = false;
                        }
                        break;
                    default:
                        // An unknown code letter leaves result false.
                        result = false;
                }
            }
        }

        // true means a box was shown or the reply is deliberately silent (null or E0). false means
        // the text matched no handled code or its details were malformed.
        return result;
    }

    /**
     * @return device identifier prefixed with its source ("har", "tel" or "sys"), or empty string
     */
    public String serialNr() {
        // The first call caches whatever it finds, including the empty fallback, so device lookups
        // happen at most once per process.
        if (sn != null) return sn;

        // try Board ID
        String sn_str = harId();
        // A hardware serial equal to the literal "0123456789ABCDEF" is passed over like a missing
        // one, and the telephony ID is tried next.
        if (sn_str != null  && !sn_str.equalsIgnoreCase("0123456789ABCDEF")) {
            // The prefix records the source: "har" for the hardware serial, "tel" for the
            // telephony ID and "sys" for the Android ID.
            sn = String.format("har%s", sn_str);
            return sn;
        }

        // else try Telephony Device ID
        sn_str = telId();
        // telId gives null when the service lookup throws or returns nothing, and the Android ID
        // is tried next.
        if (sn_str != null) {
            sn = String.format("tel%s", sn_str);
            return sn;
        }

        // else try android ID
        sn_str = andId();
        if (sn_str != null) {
            sn = String.format("sys%s", sn_str);
            return sn;
        }

        // otherwise use empty string
        sn = "";
        return sn;
    }

    private String harId() {
    	String ret = null;
    	try {
            ret = android.os.Build.SERIAL;
            // The platform reports "unknown" when no serial is available, and that counts as
            // missing, as does any exception.
            if (ret.equals("unknown")) ret = null;
        }
    	catch (Exception e) {}
    	return ret;
    }

    private String telId() {
        String ret = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Any exception from the service or the call is swallowed, and null is returned.
            ret = telephonyManager.getDeviceId();
        }
        catch (Exception e) {}
        return ret;
    }

    private String andId() {
        String ret = null;
        try {
            // Exceptions are swallowed and give null, which leads serialNr to the empty-string
            // fallback.
            ret = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e) {}
        return ret;
    }

    private static byte[] sha1Bytes(String text) throws NoSuchAlgorithmException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        // getBytes() uses the platform default charset, so text outside ASCII hashes according to
        // that charset. The digest is 20 bytes long.
        byte[] sha1 = text.getBytes();
        md.update(sha1);
        return md.digest();
    }

    public static String sha1(String text) {
        StringBuilder resultBuilder = new StringBuilder();
        try {
            byte [] byteData = sha1Bytes(text);
            // Each byte becomes two uppercase hex digits, giving 40 characters. If SHA-1 is
            // unavailable, the exception is caught before the loop and the result is empty.
            for (int i = 0; i < byteData.length; i++) {
                resultBuilder.append(String.format(Locale.getDefault(), "%02X", byteData[i]));
            }
        } catch (NoSuchAlgorithmException e) {}
        return resultBuilder.toString();
    }

    /**
     * Reduces the 20-byte SHA-1 digest of the text to a six-digit decimal string by summing
     * weighted bytes and keeping the last six digits. It returns an empty string if SHA-1 is
     * unavailable.
     */
    public static String textTo6DecimalDigits(String text) {
        String result = "";
        try {
            Long longResult = (long) 0;
            byte [] byteData = sha1Bytes(text);
            for (int i = 0; i < byteData.length; i++) {
                Long ll = (long) byteData[i];
                // Java bytes are signed, so negative values are shifted to the range 0 to 255. For
                // example, -1 becomes 255.
                if (ll < 0) ll += 256;
                // Each byte is shifted left by its index, 0 to 19 here (i & 63 keeps the shift
                // below 64). For instance 255 at index 3 adds 2040. The largest possible sum, 255
                // × (2^20 − 1), fits easily in a long.
                longResult += (ll << (i & 63));
            }
            // Keeps the last six decimal digits with zero padding. A sum of 12345678 gives
            // "345678", and 42 gives "000042".
            result = String.format(Locale.getDefault(), "%06d", (longResult % 1000000L));
        } catch (NoSuchAlgorithmException e) {}
        return result;
    }

    /**
     * Parses both timestamps in the default time zone and reports only the two largest units.
     * 90061 s gives "1 days and 1 hours", 3725 s gives "1 hours and 2 minutes", and 75 s gives "1
     * minutes and 15 seconds". The leading space separates the result from the label it is
     * appended to.
     */
    @SuppressLint("SimpleDateFormat")
    private String getTimeLeft(String dtNow, String dtEnd) throws ParseException {
        long l2;
        // A ParseException on either text propagates to netMessageShown, which catches it and
        // returns false.
        long l1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dtNow).getTime();
        l2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dtEnd).getTime();
        long sl = l2 - l1;
        int s = (int) (sl / 1000);
        int m = s / 60;
        int h = m / 60;
        int d = h / 24;
        if (d > 0) return String.format(Locale.getDefault(), " %d %s %s %d %s", d, getString(R.string.days), getString(R.string.and), (h % 24), getString(R.string.hours));
        if (h > 0) return String.format(Locale.getDefault(), " %d %s %s %d %s", h, getString(R.string.hours), getString(R.string.and), (m % 60), getString(R.string.minutes));
        return String.format(Locale.getDefault(), " %d %s %s %d %s", m, getString(R.string.minutes), getString(R.string.and), (s % 60), getString(R.string.seconds));
    }

    /**
     * Takes a minute count. 130 gives " 2 hours and 10 minutes." and 45 gives " 45 minutes.".
     * Non-numeric input throws NumberFormatException, which netMessageShown catches together with
     * other exceptions.
     */
    private String getTimeToNextSend(String dt) throws ParseException {
        int dt_i = Integer.parseInt(dt);
        int h = dt_i / 60;
        if (h > 0) return String.format(Locale.getDefault(), " %d %s %s %d %s.", h, getString(R.string.hours), getString(R.string.and), (dt_i % 60), getString(R.string.minutes));
        return String.format(Locale.getDefault(), " %d %s.", dt_i, getString(R.string.minutes));
    }

    /**
     * Checks version of the application against the newest version (and give a message when needed)
     * @param loginState object containing version check result
     */
    protected void checkVersion(LoginState loginState) {
        // Check version
        if (loginState.getTheNewestVersion() != null && !getString(R.string.version).equals(loginState.getTheNewestVersion())) {
            // Reached only when the server reported a newest version that differs, as plain text,
            // from the version string in resources, so either an older or a newer value triggers
            // the toast.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(getString(R.string.new_version_1)); stringBuilder.append(" ");
            stringBuilder.append(loginState.getTheNewestVersion());
            // The second text part, with its separating space, is added only when its resource
            // string is non-empty.
            if (getString(R.string.new_version_2).length() > 0) { stringBuilder.append(" "); stringBuilder.append(getString(R.string.new_version_2)); }
            Toast.makeText(this, stringBuilder.toString(), Toast.LENGTH_LONG).show();
        }
    }

}
