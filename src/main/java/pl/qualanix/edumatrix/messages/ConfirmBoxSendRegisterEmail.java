/*
 * Offers to send a registration email through the Yes/No dialog of ConfirmBoxYesNo. show() keeps
 * the address and the calling activity in static fields, and a Yes answer starts a
 * WwwContactThread with the "login_email_send" action for that address.
 */
package pl.qualanix.edumatrix.messages;

import android.content.Context;

import pl.qualanix.edumatrix.R;
import pl.qualanix.edumatrix.protaction.EdumatrixActivity;
import pl.qualanix.edumatrix.protaction.WwwContactThread;

public class ConfirmBoxSendRegisterEmail extends ConfirmBoxYesNo {

    private static EdumatrixActivity activity = null;
    private static String email = null;

    /**
     * Show confirmation dialog
     */
    public static void show(Context context, String message, String confirm_email) {
        email = confirm_email;
        instance = new ConfirmBoxSendRegisterEmail();
        // When the context is not an EdumatrixActivity, the activity kept from an earlier call
        // stays in place. Yes does nothing while either static field is null.
        if (context instanceof EdumatrixActivity) activity = (EdumatrixActivity) context;
        ConfirmBoxYesNo.show(context,
                message,
                context.getString(R.string.confirmation));
    }

    public void onYesClick() {
        if (activity != null && email != null)
            new WwwContactThread(activity, "login_email_send", email);
    }
    public void onNoClick() {
    }
}
