package pl.qualanix.edumatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        Screens.startServer();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("pl.qualanix.edumatrix");
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertEquals("Edumatrix - v1.0", screen.getTitle().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.edit_text_email)).getText().toString());
        assertEquals("Log in", ((Button) screen.findViewById(R.id.button_let_login)).getText().toString());
        // A null key listener means the info text cannot be typed into.
        EditText info = screen.findViewById(R.id.edit_text_info);
        assertEquals(true, info.getText().toString().startsWith("1.) "));
        assertNull(info.getKeyListener());
    }
}
