package pl.qualanix.edumatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.qualanix.edumatrix.Screens.fieldCentre;
import static pl.qualanix.edumatrix.Screens.gesture;
import static pl.qualanix.edumatrix.Screens.pages;
import static pl.qualanix.edumatrix.Screens.saveState;
import static pl.qualanix.edumatrix.Screens.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import pl.qualanix.edumatrix.elements.Board;
import pl.qualanix.edumatrix.elements.Brick;
import pl.qualanix.edumatrix.elements.Toolbox;

/** The board screen: jobs B8 to B15. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardPagesTest {
    /** Buttons of the page-tools menu (1) and of the export/logout menu (2), in design units. */
    private static final float LEFT = 277, RIGHT = 792, ROW1 = 1353, ROW2 = 1503, ROW3 = 1653;

    /**
     * After each test the app's static dialogs are hidden, so a dialog left showing cannot leak
     * into the next test's Screens.dialog() checks.
     */
    @After
    public void closeDialogs() {
        Screens.closeDialogs();
    }

    /**
     * Taps the menu-cycle button beside the toolbox until the wanted menu shows. Menus step 0, 1,
     * 2 and back to 0, so at most two taps are needed; a number outside that cycle would loop
     * forever.
     */
    private static void menu(int number) {
        while (MainView.getMenuNr() != number)
            tap(1125, 1653);
    }

    /**
     * A horizontal drag across the board's middle row: after the down event comes a 30-unit first
     * step in dx's direction, then the full offset. As the tests' page numbers show, a positive dx
     * goes to the previous page and a negative one to the next. The 1200 ms pass runs the main
     * looper so the view's animation ends before the state is read.
     */
    private static void swipe(float dx) throws InterruptedException {
        gesture(600, 600, 600 + Math.signum(dx) * 30, 600, 600 + dx, 600);
        Screens.pass(1200);
    }

    /**
     * Switches to menu 0 first so the toolbox is shown. It then picks letter a (code 0C) as the
     * active brick and drops it on field (x, y).
     */
    private static void putLetter(int x, int y) {
        menu(0);
        tap(95, 1353);                                  // a
        tap(fieldCentre(x), fieldCentre(y));
    }

    @Test
    public void pagesAreAddedAfterTheCurrentOneAndSwipedThrough() throws Exception {
        // Period 0 and no message: the board opens with one page and the cursor as active brick.
        Screens.startBoard(0, null);
        menu(1);
        tap(LEFT, ROW1);                                // calculation paper
        tap(RIGHT, ROW1);                               // coordinate system
        // Each new page goes right after the current one and becomes current. Two adds give count
        // 3 and current 02; page 1 (the first add) carries page code 01 and page 2 (the coordinate
        // system) carries 00, read at offset 2 + 202 * page.
        String state = saveState();
        assertEquals("3 0201", pages(state));
        assertEquals("01", state.substring(2 + 202, 4 + 202));
        assertEquals("00", state.substring(2 + 404, 4 + 404));
        // Two swipes back reach page 0; a third finds no earlier page and leaves current at 00.
        swipe(200);
        swipe(200);
        assertEquals("3 0001", pages(saveState()));
        swipe(200);                                     // no page before the first
        assertEquals("3 0001", pages(saveState()));
        // Adding from page 0 inserts the coordinate system at index 1, so the count becomes 4,
        // current becomes 01 and page 1's code becomes 00. The negative swipe then moves forward
        // to page 2.
        menu(1);
        tap(RIGHT, ROW1);
        state = saveState();
        assertEquals("4 0101", pages(state));
        assertEquals("00", state.substring(2 + 202, 4 + 202));
        swipe(-200);
        assertEquals("4 0201", pages(saveState()));

        // Each add moves the current page on by one. From current 02, the loop's MAX_BOARD_COUNT -
        // 4 adds leave it at MAX_BOARD_COUNT - 2, which the assertion writes as FD; pages() prints
        // the count in decimal, but the state stores it as two hex digits.
        for (int count = 4; count < MainView.MAX_BOARD_COUNT; count++)
            tap(LEFT, ROW1);
        assertEquals(MainView.MAX_BOARD_COUNT + " FD01", pages(saveState()));
        // At the limit another add only shows the dialog, and the count parsed from the first two
        // hex digits stays at MAX_BOARD_COUNT.
        tap(RIGHT, ROW1);
        assertEquals("No more pages can be added.", Screens.dialog());
        assertEquals(MainView.MAX_BOARD_COUNT, Integer.parseInt(saveState().substring(0, 2), 16));
    }

    @Test
    public void removingAPageKeepsOneAndAsksForBricks() throws Exception {
        Screens.startBoard(0, null);
        menu(1);
        // LEFT/ROW2 removes the current page; with only one page it refuses.
        tap(LEFT, ROW2);
        assertEquals("The only page cannot be removed.", Screens.dialog());
        Screens.closeDialogs();

        // Builds pages 0 and 1 as calculation paper and page 2 as a coordinate system, then swipes
        // back to page 0 so the removal hits an empty page.
        tap(LEFT, ROW1);
        tap(RIGHT, ROW1);                               // pages: 0, 1, 2 (coordinates), current 2
        swipe(200);
        swipe(200);
        menu(1);
        tap(LEFT, ROW2);                                // empty first page goes at once
        // After the removal, page 0 is the former page 1 and page 1 (code 00) is the former
        // coordinate system; current stays 00.
        String state = saveState();
        assertEquals("2 0001", pages(state));           // the next page takes its place
        assertEquals("00", state.substring(2 + 202, 4 + 202));
        // Moves to page 1 and gives it a brick, so removing it now needs confirmation. putLetter
        // also makes 0C the active brick, seen in "010C".
        swipe(-200);
        putLetter(4, 4);
        menu(1);
        tap(LEFT, ROW2);
        assertEquals("Remove this page with its bricks?", Screens.dialog());
        assertEquals("OK", Screens.dialogButton(AlertDialog.BUTTON_POSITIVE));
        // Cancel keeps both pages; OK removes page 1, current falls back to page 0, and one page
        // is left.
        Screens.pressDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("2 010C", pages(saveState()));
        tap(LEFT, ROW2);
        Screens.pressDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 000C", pages(saveState()));     // the page before becomes current
    }

    @Test
    public void removingAllBricksAsksFirst() throws Exception {
        Screens.startBoard(0, null);
        menu(1);
        // RIGHT/ROW2 clears the current page's bricks; on an empty page it only reports that there
        // are none.
        tap(RIGHT, ROW2);
        assertEquals("There are no bricks on this page.", Screens.dialog());
        putLetter(1, 2);
        putLetter(7, 8);
        menu(1);
        tap(RIGHT, ROW2);
        assertEquals("Remove all bricks from this page?", Screens.dialog());
        // Cancel leaves the letter at (7, 8). OK empties all 100 fields of page 0, while its page
        // code 01 stays.
        Screens.pressDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("0C", Screens.field(saveState(), 0, 7, 8));
        tap(RIGHT, ROW2);
        Screens.pressDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("01" + "00".repeat(100), saveState().substring(2, 204));
    }

    @Test
    public void bricksAreCopiedToAnotherPage() throws Exception {
        Screens.startBoard(0, null);
        menu(1);
        // LEFT/ROW3 copies the page's bricks and RIGHT/ROW3 pastes them. Copying an empty page
        // leaves the clipboard empty, so the paste only reports that.
        tap(LEFT, ROW3);                                // copy of an empty page: nothing
        tap(RIGHT, ROW3);
        assertEquals("The clipboard is empty.", Screens.dialog());
        Screens.closeDialogs();
        putLetter(3, 6);
        menu(1);
        // Copies page 0 with its letter at (3, 6), adds a coordinate-system page after it, which
        // becomes current, and pastes there, so both pages hold 0C at (3, 6).
        tap(LEFT, ROW3);
        tap(RIGHT, ROW1);
        tap(RIGHT, ROW3);
        String state = saveState();
        assertEquals("2 010C", pages(state));
        assertEquals("0C", Screens.field(state, 1, 3, 6));
        assertEquals("0C", Screens.field(state, 0, 3, 6));
    }

    @Test
    public void exportWritesTheNextFreePicture() throws Exception {
        Screens.startBoard(0, null);
        // Prepares the export folder under Robolectric's external storage with image0001.png
        // already taken, so the export must pick the next free number, image0002.png.
        File folder = new File(Environment.getExternalStorageDirectory(), "Pictures/Edumatrix");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "image0001.png").createNewFile());
        menu(2);
        tap(LEFT, ROW1);
        File picture = new File(folder, "image0002.png");
        assertEquals("The page was exported to:\n" + picture.getAbsolutePath(), Screens.dialog());
        // A PNG file starts with byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3
        // confirm the format.
        byte[] png = Files.readAllBytes(picture.toPath());
        assertEquals("PNG", new String(png, 1, 3));

        Screens.closeDialogs();
        // Replaces the folder with a plain file of the same name, so the folder cannot be created
        // and the export must fail with a dialog.
        for (File file : folder.listFiles())
            file.delete();
        folder.delete();
        assertTrue(folder.createNewFile());             // no folder can be made there
        tap(LEFT, ROW1);
        assertEquals("The page could not be exported.", Screens.dialog());
    }

    @Test
    public void logoutClosesTheBoardAndTheLoginScreenLogsOut() throws Exception {
        Screens.startServer();
        Screens.startBoard(0, null);
        // RIGHT/ROW1 in menu 2 logs out: the board finishes with RESULT_OK and a Logout extra set
        // to true.
        menu(2);
        tap(RIGHT, ROW1);
        MainActivity board = Screens.board.get();
        assertTrue(board.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
        Intent result = shadowOf(board).getResultIntent();
        assertTrue(result.getBooleanExtra("Logout", false));

        shadowOf(Screens.login.get()).receiveResult(Screens.boardIntent, Activity.RESULT_OK, result);
        assertTrue(Screens.nextRequest().startsWith("{command=logout_email, device="));
        Screens.await(() -> Screens.dialog() != null);
        assertEquals("This device was not found.", Screens.dialog());
    }

    @Test
    public void stateComesBackAfterARestart() throws Exception {
        Screens.startBoard(0, null);
        menu(1);
        // Builds a state that touches every saved part: three pages with the coordinate system
        // current, a letter on it, the toolbox scrolled sideways, and a random letter rolled as
        // active brick. It then records the state string and a drawn frame.
        tap(LEFT, ROW1);
        tap(RIGHT, ROW1);                               // a coordinate system, current
        putLetter(2, 3);
        gesture(Screens.line(1000, 1353, 30, 1353));
        tap(937, 1353);                                 // last set: random letter
        tap(1125, 1503);                                // rolls it
        Screens.pass(3000);
        String state = saveState();
        Bitmap frame = Screens.draw();

        // Destroys the activity and builds a new one from the same intent, then expects the same
        // pixels, the same state, and FILENAME_LAST holding that state too.
        Screens.board.pause().stop().destroy();
        Screens.reopenBoard();
        assertTrue(frame.sameAs(Screens.draw()));       // with its side's backdrop
        assertEquals(state, saveState());
        assertEquals(state, Files.readString(Screens.stateFile(MainActivity.FILENAME_LAST).toPath()));
        // Rolls again, then checks that the active brick's code (the last two digits of pages())
        // equals the two hex digits 8 to 6 characters before the state's end.
        tap(1125, 1503);                                // the active brick is the last set's again
        Screens.pass(3000);
        state = saveState();
        assertEquals(pages(state).substring(4), state.substring(state.length() - 8, state.length() - 6));
    }

    @Test
    public void inLandscapeTouchesDoNothingAndTheSavedStateIsKept() throws Exception {
        Screens.startBoard(0, null);
        putLetter(4, 4);
        String state = saveState();
        Screens.board.pause().stop().destroy();
        // Reopens in landscape, where the screen is empty and a tap changes nothing. The
        // pause/resume round and the destroy must not overwrite the saved state, which the
        // portrait reopen reads back unchanged.
        RuntimeEnvironment.setQualifiers("+land");
        Screens.reopenBoard();                          // an empty screen
        tap(600, 600);
        Screens.board.pause().resume().pause().stop().destroy();
        RuntimeEnvironment.setQualifiers("+port");
        Screens.reopenBoard();
        assertEquals(state, saveState());
    }

    @Test
    public void damagedStateFallsBackToTheLastThenTheOldFormatThenOnePage() throws Exception {
        Screens.startBoard(0, null);
        putLetter(5, 5);
        String state = saveState();
        // FILENAME holds the state the board loads; FILENAME_LAST is its fallback.
        File current = Screens.stateFile(MainActivity.FILENAME), last = Screens.stateFile(MainActivity.FILENAME_LAST);

        Screens.board.pause().stop().destroy();
        // A page count of ZZ is not hex, so the board falls back to the last-state file, which
        // holds the good state.
        Files.writeString(current.toPath(), "ZZ" + state.substring(2));
        Files.writeString(last.toPath(), state);
        Screens.reopenBoard();
        assertEquals(state, saveState());

        Screens.board.pause().stop().destroy();
        // With no last file, writes the older binary format: a page count, each page through
        // Board.saveOld, then the int 1, a brick and the toolbox. It loads as two pages, with page
        // 0 holding 0C at (1, 1), page 1 having code 00, current 01 and active brick 14.
        last.delete();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(current))) {
            out.writeInt(2);
            Board first = new Board(true, 360);
            first.putBrick(1, 1, Brick.getBrick(0x0C));
            first.saveOld(out);
            new Board(false, 360).saveOld(out);
            out.writeInt(1);
            Brick.getBrick(0x14).saveOld(out);
            new Toolbox().saveOld(out);
        }
        Screens.reopenBoard();
        String old = saveState();
        assertEquals("2 0114", pages(old));
        assertEquals("0C", Screens.field(old, 0, 1, 1));
        assertEquals("00", old.substring(2 + 202, 4 + 202));

        // The one-page fallback: count 01, page code 01, 100 empty fields, current 00 and the
        // cursor 01.
        String empty = "01" + "01" + "00".repeat(100) + "00" + "01";
        // Each damaged file fails to load: a non-hex count, a count of zero, extra data at the
        // end, a cut-off state, and the letter's code replaced by FF, which is past the brick
        // table. With the last file deleted each time, the board starts from one page.
        for (String damaged : new String[] {"ZZ", "00" + state.substring(2), state + "00", state.substring(0, 200),
                state.replace("0C", "FF")}) {
            Screens.board.pause().stop().destroy();
            last.delete();
            Files.writeString(current.toPath(), damaged);
            Screens.reopenBoard();
            assertTrue(damaged, saveState().startsWith(empty));
        }
    }

    @Test
    public void periodicCheckClosesTheBoardOnRefusalAndLogsOutOnPause() throws Exception {
        Screens.startServer();
        Screens.startBoard(1, null);
        assertTrue(Screens.nextRequest().startsWith("{command=login_email, email=pupil@school.test, device="));
        MainActivity board = Screens.board.get();
        Screens.await(board::isFinishing);
        Intent result = shadowOf(board).getResultIntent();
        assertEquals("Message code E2=not registered - demo timed out", result.getStringExtra("ThreadResult"));
        Screens.board.pause().stop().destroy();
        // The login screen turns that message code into its registration dialog.
        shadowOf(Screens.login.get()).receiveResult(Screens.boardIntent, Activity.RESULT_OK, result);
        assertEquals("This e-mail address is not registered.\nThe demo time is over.\nSend the registration e-mail?",
                Screens.dialog());

        Screens.startServer();
        // With period 60, pausing the board sends logout_email but does not finish the board.
        Screens.startBoard(60, null);
        Screens.board.pause();
        assertTrue(Screens.nextRequest().startsWith("{command=logout_email, device="));
        assertFalse(Screens.board.get().isFinishing());
        Screens.board.stop().destroy();
    }
}
