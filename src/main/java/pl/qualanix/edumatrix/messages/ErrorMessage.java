/*
 * Shows an error box through MessageBox, titled with the error string, from either a string
 * resource id or plain text. OK reaches onOkClick, which does nothing, so the box only informs.
 */
package pl.qualanix.edumatrix.messages;

import android.content.Context;

import pl.qualanix.edumatrix.R;

public class ErrorMessage extends MessageBox {

    /**
     * Show error message box
     */
    public static void show(Context context, int resId) {
        // Set before show so the inherited OK listener has an object to call.
        instance = new ErrorMessage();
        show(context,
                context.getString(resId),
                context.getString(R.string.error));

    }

    /**
     * Show error message box
     */
    public static void show(Context context, String string) {
        instance = new ErrorMessage();
        show(context,
                string,
                context.getString(R.string.error));

    }

    public void onOkClick() {
    }
}
