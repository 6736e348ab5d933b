/*
 * Shows an information box through MessageBox, from a resource id or a plain string. The
 * single-argument form uses MainActivity's instance as its context. Each form registers a fresh
 * instance before showing, and OK triggers nothing.
 */
package pl.qualanix.edumatrix.messages;

import android.content.Context;

import pl.qualanix.edumatrix.MainActivity;
import pl.qualanix.edumatrix.R;

public class InformationMessage extends MessageBox {

    /**
     * Show information message box
     */
    public static void show(int resId) {
        InformationMessage.show(MainActivity.getInstance(), resId);

    }

    /**
     * Show information message box
     */
    public static void show(Context context, int resId) {
        instance = new InformationMessage();
        // This class has no three-argument show, so this call resolves to the inherited
        // MessageBox.show.
        InformationMessage.show(context,
                context.getString(resId),
                context.getString(R.string.information));

    }

    /**
     * Show information message box
     */
    public static void show(Context context, String string) {
        instance = new InformationMessage();
        InformationMessage.show(context,
                string,
                context.getString(R.string.information));

    }

    public void onOkClick() {
    }

}
