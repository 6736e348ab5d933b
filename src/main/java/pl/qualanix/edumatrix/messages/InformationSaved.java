/*
 * Tells the user that a board was exported. It shows the exported-board text with the given file
 * name on the next line in an information-titled MessageBox, and OK does nothing.
 */
package pl.qualanix.edumatrix.messages;

import android.content.Context;

import pl.qualanix.edumatrix.MainActivity;
import pl.qualanix.edumatrix.R;

public class InformationSaved extends MessageBox {

    /**
     * Show save information message box
     */
    public static void show(String file_name) {
        instance = new InformationSaved();
        Context context = MainActivity.getInstance();
        InformationSaved.show(context,
                context.getString(R.string.board_exported) + "\n" + file_name,
                context.getString(R.string.information));

    }

    public void onOkClick() {
    }
}
