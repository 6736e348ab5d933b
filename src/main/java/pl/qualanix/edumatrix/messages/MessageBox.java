/*
 * Shows one modal single-button message box at a time and passes the OK press to the subclass
 * object held in instance. The fields are static and shared by every subclass, so a new box
 * replaces any open one. show also hides open ConfirmBoxTwo and ConfirmBoxYesNo dialogs first, so
 * through these show methods at most one of the three kinds is on screen. Subclasses set instance
 * before calling show.
 */
package pl.qualanix.edumatrix.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import pl.qualanix.edumatrix.R;

public abstract class MessageBox {
    /**
     * Guards hide() so that dismiss only runs on a dialog this class opened and has not yet
     * closed.
     */
    private static boolean shown = false;
    private static AlertDialog alertDialog = null;

    protected static MessageBox instance = null;

    /**
     * Show message box
     */
    public static void show (Context context, String message, String title) {

        // Its own previous box is dismissed before alertDialog is overwritten with the new one.
        hide();
        ConfirmBoxTwo.hide();
        ConfirmBoxYesNo.hide();

        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setBackgroundColor(0xff000000);
        tv.setPadding(10, 15, 15, 10);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(0xffffffff);
        tv.setTextSize(22F);

        alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setCustomTitle(tv);

        alertDialog.setMessage(message);
        // The box cannot be cancelled, so OK or hide() are the only ways to close it, and both
        // clear shown.
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK clears shown, runs the subclass callback if one is set, and then drops it, so
                // the next box starts with no handler until its subclass sets one.
                shown = false; if (instance != null) instance.onOkClick(); instance = null;
            }
        });
        alertDialog.show();
        shown = true;
        TextView text_message = alertDialog.findViewById(android.R.id.message);
        text_message.setGravity(Gravity.CENTER);
    }

    /**
     * Return true if dialog is shown
     */
    public static boolean isShown() {
        return shown;
    }

    /**
     * Hide dialog if is shown
     */
    public static void hide() {
        if (shown) {
            alertDialog.dismiss();
            shown = false;
        }
    }

    /**
     * Handles OK click
     */
    public abstract void onOkClick();

}
