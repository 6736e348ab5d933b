/*
 * Works like ConfirmBoxTwo but labels its buttons Yes and No. It keeps one modal dialog at a time
 * and routes the answer to the subclass object in the static instance field. All state is static
 * and shared by every subclass, so a new show replaces the old dialog. Before building, show also
 * hides any open MessageBox or ConfirmBoxTwo dialog, then its own.
 */
package pl.qualanix.edumatrix.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import pl.qualanix.edumatrix.R;

public abstract class ConfirmBoxYesNo {
    /**
     * Tells hide() whether there is an open dialog to dismiss. It is cleared by either button and
     * by hide() itself.
     */
    private static boolean shown = false;
    private static AlertDialog alertDialog = null;

    protected static ConfirmBoxYesNo instance = null;

    /**
     * Show confirm dialog
     */
    public static void show (Context context, String message, String title) {

        MessageBox.hide();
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
        // The dialog is not cancelable, so the user must answer Yes or No, unless another box's
        // show() closes it through hide().
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clears shown before calling back, so the flag already reads false inside
                // onYesClick. The handler is then dropped so the next dialog needs a fresh
                // instance.
                shown = false; if (instance != null) instance.onYesClick(); instance = null;
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                shown = false; if (instance != null) instance.onNoClick(); instance = null;
            }
        });
        alertDialog.show();
        shown = true;
        // The message TextView can only be found once show() has built the dialog's content.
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
     * Handles Yes click
     */
    public abstract void onYesClick();
    /**
     * Handles No click
     */
    public abstract void onNoClick();
}
