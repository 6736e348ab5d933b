package pl.qualanix.edumatrix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The board screen: jobs B1 to B7. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTest {

    @Test
    public void opensOnePageWithTheCursorAndShowsTheMessage() throws Exception {
        Screens.startBoard(0, "Welcome back");
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        // "page 1 of 1": one page, the first current, the cursor (code 01) as active brick
        assertEquals("1 0001", Screens.pages(Screens.saveState()));
    }
}
