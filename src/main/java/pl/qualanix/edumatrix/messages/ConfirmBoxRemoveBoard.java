/*
 * Asks the user whether to remove the current board, using the shared OK/Cancel dialog from
 * ConfirmBoxTwo. Pressing OK reaches onYesClick, which passes the removal to MainView.
 */
package pl.qualanix.edumatrix.messages;

import android.content.Context;

import pl.qualanix.edumatrix.MainActivity;
import pl.qualanix.edumatrix.MainView;
import pl.qualanix.edumatrix.R;

public class ConfirmBoxRemoveBoard extends ConfirmBoxTwo {

    /**
     * Show confirmation dialog
     */
    public static void show() {
        // The button listener installed by ConfirmBoxTwo.show reads this shared static field when
        // a button is clicked, and clears it afterwards.
        instance = new ConfirmBoxRemoveBoard();
        Context context = MainActivity.getInstance();
        show(context,
                context.getString(R.string.wanna_remove_current_board),
                context.getString(R.string.confirmation));
    }

    public void onYesClick() {
        MainView.getInstance().removeCurrentBoard();
    }
    public void onNoClick() {
    }
}
