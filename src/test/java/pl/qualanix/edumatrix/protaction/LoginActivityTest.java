/*
 * Drives the login screen under Robolectric against the server started through
 * Screens.startServer, and checks its layout, requests, dialogs, toasts and saved login. Most
 * tests type an address with logIn, read what the server received with Screens.nextRequest, then
 * wait for the resulting dialog with Screens.await. Tests that aim server.url at a dead or silent
 * port put the old value back in a finally block so later tests reach the server again. LoginState
 * is also tested on its own: decode turns a reply into logged-in state, timeout and newest
 * version, while save and load keep them in the Edumatrix.email file.
 */
package pl.qualanix.edumatrix.protaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.GridLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import pl.qualanix.edumatrix.R;
import pl.qualanix.edumatrix.Screens;

/** The login screen's jobs L1 to L6, against the licence-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Dialog text for an E2 reply, which is what the server sends for any non-empty address at
     * login; several tests wait for exactly this text.
     */
    private static final String E2 = "This e-mail address is not registered.\nThe demo time is over.\nSend the registration e-mail?";
    /** Server time, 12 characters, session end: 1 day, 1 hour and 1 minute later. */
    private static final String STAMPS = "2026-12-17 10:00:00 expires at 2026-12-18 11:01:01";

    /**
     * Kept so tests can pause, stop and destroy the first screen before building another one.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity screen;

    /**
     * Each test gets a running server first, then a screen that setup has taken through create,
     * start and resume.
     */
    @Before
    public void startScreen() throws Exception {
        Screens.startServer();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        screen = controller.get();
    }

    /**
     * Dialogs are closed after every test, so Screens.dialog in the next test does not read one
     * left over.
     */
    @After
    public void closeDialogs() {
        Screens.closeDialogs();
    }

    /**
     * Types into the e-mail field and taps the login button, the same path a user takes.
     */
    private void logIn(String email) {
        ((EditText) screen.findViewById(R.id.edit_text_email)).setText(email);
        screen.findViewById(R.id.button_let_login).performClick();
    }

    /**
     * Builds the "Your ID" value the dialogs show: the device serial, "&^" and the address, hashed
     * to six digits; an empty address gives the ID for no e-mail.
     */
    private String userId(String email) {
        return EdumatrixActivity.textTo6DecimalDigits(screen.serialNr() + "&^" + email);
    }

    @Test
    public void startSizesThePageToTheScreen() {
        // Page sizes are fractions of the display, so they are checked against the shadow
        // display's size and not against fixed pixels.
        Point size = new Point();
        screen.getWindowManager().getDefaultDisplay().getSize(size);
        GridLayout grid = screen.findViewById(R.id.login_window);
        assertEquals(size.y / 16, grid.getChildAt(0).getLayoutParams().height);
        assertEquals(size.x * 3 / 7, grid.getChildAt(1).getLayoutParams().width);
        assertEquals(size.x * 4 / 7, grid.getChildAt(2).getLayoutParams().width);
        // The sixth child takes the height left after the other rows; for a height of 1920 that is
        // 1920 - 2·120 - 2·106 - 160 - 120 = 1188, with each fraction rounded down first.
        assertEquals(size.y - 2 * (size.y / 16) - 2 * (size.y / 18) - size.y / 12 - size.y / 16,
                grid.getChildAt(5).getLayoutParams().height);
    }

    @Test
    public void loginIsRefusedWithTheOfferToRegister() throws Exception {
        logIn(" Pupil@School.test ");
        assertTrue(Screens.nextRequest().startsWith("{command=login_email, email=pupil@school.test, device="));
        Screens.await(() -> Screens.dialog() != null);
        assertEquals(E2, Screens.dialog());
        assertEquals("Yes", Screens.dialogButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("No", Screens.dialogButton(AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void emptyEmailIsRefused() throws Exception {
        logIn("");
        Screens.await(() -> Screens.dialog() != null);
        assertEquals("No e-mail address was given.\nThe demo time is over.", Screens.dialog());
    }

    @Test
    public void noServerGivesCannotConnect() throws Exception {
        String url = System.getProperty("server.url");
        try {
            int port;
            // Binding port 0 picks a free port, and closing the socket at once leaves nothing
            // listening there, so the login attempt is refused.
            try (ServerSocket closed = new ServerSocket(0)) {
                port = closed.getLocalPort();
            }
            System.setProperty("server.url", "http://127.0.0.1:" + port + "/em/");
            logIn("pupil@school.test");
            Screens.await(() -> Screens.dialog() != null);
        } finally {
            System.setProperty("server.url", url);
        }
        assertEquals("Cannot connect to the server. Check the Internet connection.", Screens.dialog());
    }

    @Test
    public void secondTapWhilePendingShowsToast() throws Exception {
        String url = System.getProperty("server.url");
        // Backlog 1 on loopback: the connection is queued but never accepted or answered, which
        // holds the contact in progress.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("server.url", "http://127.0.0.1:" + silent.getLocalPort() + "/em/");
            logIn("pupil@school.test");
            // The second tap must come only once the first contact has really started, or it would
            // start a new one and show no toast.
            Screens.await(WwwContactThread::inProgress);
            screen.findViewById(R.id.button_let_login).performClick();
            assertEquals("The connection is still pending.", ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("server.url", url);
        }
        // After the socket closes, this waits for the pending contact to end with its dialog, so
        // no contact is still running when the next test starts.
        Screens.await(() -> !WwwContactThread.inProgress() && Screens.dialog() != null);
    }

    @Test
    public void yesOnTheOfferSendsTheRegistrationEmail() throws Exception {
        logIn("pupil@school.test");
        Screens.await(() -> E2.equals(Screens.dialog()));
        Screens.pressDialog(AlertDialog.BUTTON_POSITIVE);
        // Drops the login_email request from the first tap, leaving the one sent by pressing Yes.
        Screens.nextRequest();
        assertTrue(Screens.nextRequest().startsWith("{command=login_email_send, email=pupil@school.test, device="));
        Screens.await(() -> Screens.dialog() != null && !E2.equals(Screens.dialog()));
        // The server opens the 60-minute interval on this first request and replies "S1= 60 min",
        // which the screen shows as 1 hours and 0 minutes.
        assertEquals("The e-mail was not sent. It can be sent again in 1 hours and 0 minutes.\nYour ID: "
                + userId("pupil@school.test"), Screens.dialog());
    }

    @Test
    public void editedEmailIsKeptForTheNextStart() {
        ((EditText) screen.findViewById(R.id.edit_text_email)).setText("pupil@school.test");
        // The first screen is taken through its full shutdown before the second starts, so the
        // address can only reach the new screen through what was kept.
        controller.pause().stop().destroy();
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("pupil@school.test", ((EditText) next.findViewById(R.id.edit_text_email)).getText().toString());
    }

    @Test
    public void loginStateFileKeepsItsStateAndRejectsADamagedOne() throws Exception {
        // E0 marks the state as logged in before saving, so the load can be checked for more than
        // the address.
        LoginState saved = new LoginState(screen);
        saved.setEmail("pupil@school.test");
        assertTrue(saved.decode("Message code E0=welcome"));
        assertTrue(saved.save());
        LoginState loaded = new LoginState(screen);
        assertEquals(saved, loaded);
        assertTrue(loaded.isLogged());
        assertEquals("pupil@school.test", loaded.getEmail());
        assertEquals(10800, loaded.getTimeoutInSeconds());

        // The file is 240 characters, and each damaged copy below must be refused: one character
        // at index 30 flipped between 0 and 1, cut to 238 characters, lowercased, or written
        // twice.
        File file = new File(screen.getFilesDir(), "Edumatrix.email");
        String content = Files.readString(file.toPath());
        assertEquals(240, content.length());
        char first = content.charAt(30);
        for (String damaged : new String[] {
                content.substring(0, 30) + (first == '0' ? '1' : '0') + content.substring(31),
                content.substring(0, 238), content.toLowerCase(), content + "\n" + content }) {
            Files.writeString(file.toPath(), damaged);
            LoginState rejected = new LoginState(screen);
            assertFalse(rejected.load());
            // A refused load must leave no address and no login behind.
            assertEquals("", rejected.getEmail());
            assertFalse(rejected.isLogged());
        }
    }

    @Test
    public void savedLoginLogsInAtStartOnlyWithANetwork() throws Exception {
        // The screen built in setup is destroyed first, so only the screens built below act on the
        // saved login.
        controller.pause().stop().destroy();
        LoginState saved = new LoginState(screen);
        saved.setEmail("pupil@school.test");
        saved.decode("Message code E0=welcome");
        saved.save();

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the run with no network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(LoginActivity.class).setup().pause();
        // Waits a full second with no network; the absence of a dialog means no login was tried.
        Screens.pass(1000);
        assertNull(Screens.dialog());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        Robolectric.buildActivity(LoginActivity.class).setup();
        // With a network, the saved address is posted at start without any tap.
        assertTrue(Screens.nextRequest().startsWith("{command=login_email, email=pupil@school.test, device="));
        Screens.await(() -> E2.equals(Screens.dialog()));
    }

    @Test
    public void everyKnownReplyShowsItsDialog() {
        // Each row pairs a reply with the dialog it must show; the E1 and E3 rows use STAMPS,
        // giving 1 days and 1 hours left, and S1 with 45 minutes shows only minutes.
        String[][] replies = {
                {"Message code E1=" + STAMPS, "This e-mail address is not registered.\nDemo time left: 1 days and 1 hours\nSend the registration e-mail?"},
                {"Message code E2=not registered", E2},
                {"Message code E3=" + STAMPS, "No e-mail address was given.\nDemo time left: 1 days and 1 hours"},
                {"Message code E4=demo over", "No e-mail address was given.\nThe demo time is over."},
                {"Message code E5=all (5) in use", "All devices of this e-mail address (5) are in use. Log out on another device or wait."},
                {"Message code E6=locked", "This e-mail address is locked.\nYour ID: " + userId("")},
                {"Message code E7=locked", "This device is locked.\nYour ID: " + userId("")},
                {"Message code G0=bye", "Logged out successfully."},
                {"Message code G1=unknown", "This device was not found."},
                {"Message code S0=sent", "The registration e-mail was sent.\nYour ID: " + userId("")},
                {"Message code S1= 45 min", "The e-mail was not sent. It can be sent again in 45 minutes.\nYour ID: " + userId("")},
                {"java.net.SocketException: reset", "Cannot connect to the server. Check the Internet connection."},
        };
        // netMessageShown returns true for a recognised reply; the reply is passed as the
        // assertion message so a failing row names itself.
        for (String[] reply : replies) {
            assertTrue(reply[0], screen.netMessageShown(reply[0]));
            assertEquals(reply[1], Screens.dialog());
        }
        // The same exception text with the second argument true is reported as a lost connection
        // and not as a failed connect.
        assertTrue(screen.netMessageShown("java.net.SocketException: reset", true));
        assertEquals("The Internet connection was lost.", Screens.dialog());

        // The account text replaces the no-e-mail one once an e-mail is given
        ((EditText) screen.findViewById(R.id.edit_text_email)).setText("pupil@school.test");
        // The click makes the screen take the typed address, which changes the wording for E4 and
        // puts the address into the ID.
        screen.onClick(screen.findViewById(R.id.edit_text_email));
        screen.netMessageShown("Message code E4=demo over");
        assertEquals("There is no account for this e-mail address.\nThe demo time is over.", Screens.dialog());
        // 135 minutes is split into 2 hours and 15 minutes.
        screen.netMessageShown("Message code S1= 135 min");
        assertEquals("The e-mail was not sent. It can be sent again in 2 hours and 15 minutes.\nYour ID: "
                + userId("pupil@school.test"), Screens.dialog());
    }

    @Test
    public void malformedRepliesAreNotRecognised() {
        // Null and E0 count as handled but show no dialog.
        assertTrue(screen.netMessageShown(null));
        assertTrue(screen.netMessageShown("Message code E0=fine"));
        assertNull(Screens.dialog());
        // Each of these has a wrong code, a wrong number of parts or a payload in the wrong form;
        // each must return false and show nothing.
        for (String reply : new String[] {"Message code E1=too short", "Message code E1=" + STAMPS.replace('1', 'x'),
                "Message code E3=too short", "Message code E5=no count", "Message code E8=x", "Message code S1=45",
                "Message code S1= xx min", "Message code S2=x", "Message code G2=x", "Message code Q1=x",
                "Message code E=x", "Message code E2=a=b=c", "Message code E2", "Welcome"}) {
            assertFalse(reply, screen.netMessageShown(reply));
            assertNull(reply, Screens.dialog());
        }
    }

    @Test
    public void unknownReplyIsShownAsToast() {
        // Text that is not a recognised reply is shown as a toast, word for word.
        screen.onThreadResult("Server busy");
        assertEquals("Server busy", ShadowToast.getTextOfLatestToast());
        screen.onThreadResult("Message code X1=new code");
        assertEquals("Message code X1=new code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherNewestVersionGivesToast() {
        // A "v X.Y," prefix announces the newest version; 1.0 gives no toast while 9.9 gives one,
        // and the dialog for E2 is still shown.
        screen.onThreadResult("Message code E2=v 1.0,not registered");
        assertEquals(E2, Screens.dialog());
        assertFalse(ShadowToast.showedToast("A new version is available: 1.0"));
        screen.onThreadResult("Message code E2=v 9.9,not registered");
        assertEquals("A new version is available: 9.9", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void decodeGivesTheLoginState() {
        LoginState state = new LoginState();
        String[] logged = {"E0=x", "E1=x", "E3=x"};
        String[] notLogged = {"E2=x", "E4=x", "E5=x", "E6=x", "E7=x", "G0=x", "G1=x"};
        // Logging out before each code makes sure the logged-in result comes from decode itself.
        for (String code : logged) {
            state.logout();
            assertTrue(code, state.decode("Message code " + code));
            assertTrue(code, state.isLogged());
        }
        // E0 before each code sets logged in, so a false afterwards comes from the code tested.
        for (String code : notLogged) {
            state.decode("Message code E0=x");
            assertTrue(code, state.decode("Message code " + code));
            assertFalse(code, state.isLogged());
        }
        // S codes leave the state as it was
        for (boolean before : new boolean[] {true, false}) {
            state.decode(before ? "Message code E0=x" : "Message code E2=x");
            assertTrue(state.decode("Message code S0=x") && state.decode("Message code S1=x") && state.decode("Message code S2=x"));
            assertEquals(before, state.isLogged());
        }
        // Unknown codes and text that is not a reply at all return false.
        for (String unknown : new String[] {"Message code E8=x", "Message code S3=x", "Message code G2=x", "Message code X0=x", "garbage"})
            assertFalse(unknown, state.decode(unknown));
        // A connection exception is handled and ends the login; a null reply is handled too and
        // leaves the state logged in.
        assertTrue(state.decode("java.net.ConnectException: refused"));
        assertFalse(state.isLogged());
        assertTrue(state.decode(null));
        assertTrue(state.isLogged());

        // E1 and E3 take the time left as timeout, at least 3 s, at most 3 hours
        state.decode("Message code E1=now 2026-12-17 10:00:00 expires at 2026-12-17 10:00:10");
        // Ten seconds left gives a timeout of 11.
        assertEquals(11, state.getTimeoutInSeconds());
        state.decode("Message code E3=now 2026-12-17 10:00:00 expires at 2026-12-17 09:00:00");
        // An end time already past is raised to the 3-second floor.
        assertEquals(3, state.getTimeoutInSeconds());
        state.decode("Message code E1=" + STAMPS);
        // STAMPS leaves 90061 seconds, which is capped at 10800, three hours.
        assertEquals(10800, state.getTimeoutInSeconds());
        state.decode("Message code E2=v 2.1,x");
        assertEquals("2.1", state.getTheNewestVersion());
        // A reply with no version prefix clears the newest version again.
        state.decode("Message code E2=x");
        assertNull(state.getTheNewestVersion());
    }

    @Test
    public void userIdIsSixDigitsOfTheHash() {
        // Same input, same six digits; changing one character of the serial must give a different
        // ID.
        String id = EdumatrixActivity.textTo6DecimalDigits("har123&^pupil@school.test");
        assertTrue(id.matches("[0-9]{6}"));
        assertEquals(id, EdumatrixActivity.textTo6DecimalDigits("har123&^pupil@school.test"));
        assertFalse(id.equals(EdumatrixActivity.textTo6DecimalDigits("har124&^pupil@school.test")));
    }
}
