/*
 * Checks the board screen's touch handling and the element classes it draws with. The screen tests
 * start MainActivity through Screens and send touches in design units (1200 x 1728, scaled to the
 * view's pixels). They read results from the saved state string, the view's pressed button and
 * menu number, or pixels of a drawn frame. The later tests use Board, Toolbox, ToolboxSet and
 * Brick directly: field lookup under zoom and panning, toolbox scroll limits, random-brick results
 * and the two-hex-digit brick codes.
 */
package pl.qualanix.edumatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pl.qualanix.edumatrix.Screens.fieldCentre;
import static pl.qualanix.edumatrix.Screens.gesture;
import static pl.qualanix.edumatrix.Screens.line;
import static pl.qualanix.edumatrix.Screens.tap;
import static pl.qualanix.edumatrix.Screens.touch;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.StringReader;

import pl.qualanix.edumatrix.elements.Board;
import pl.qualanix.edumatrix.elements.Brick;
import pl.qualanix.edumatrix.elements.Toolbox;
import pl.qualanix.edumatrix.elements.ToolboxSet;

/** The board screen: jobs B1 to B7, and the rules of the board, toolbox and bricks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardTest {
    /** Active-brick button and the menu buttons beside the toolbox, in design units. */
    private static final float BUTTONS_X = 1125, ACTIVE_Y = 1503, UP_Y = 1353, DOWN_Y = 1653;

    /**
     * Hides the app's static dialogs so that none outlives its test.
     */
    @After
    public void closeDialogs() {
        Screens.closeDialogs();
    }

    /** Two fingers around the board's centre, at the given distances one after another. */
    private static void pinch(float... distances) {
        // Finger 0 goes down first, then finger 1 joins with ACTION_POINTER_DOWN carrying pointer
        // index 1 in the action bits. Both sit half the first distance either side of x = 600.
        touch(MotionEvent.ACTION_DOWN, 600 - distances[0] / 2, 600);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                600 - distances[0] / 2, 600, 600 + distances[0] / 2, 600);
        // Sends one move per distance with both fingers symmetric about the centre. Finger 1 then
        // lifts with ACTION_POINTER_UP before finger 0 sends ACTION_UP.
        for (float distance : distances)
            touch(MotionEvent.ACTION_MOVE, 600 - distance / 2, 600, 600 + distance / 2, 600);
        float last = distances[distances.length - 1];
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                600 - last / 2, 600, 600 + last / 2, 600);
        touch(MotionEvent.ACTION_UP, 600 - last / 2, 600);
    }

    @Test
    public void opensOnePageWithTheCursorAndShowsTheMessage() throws Exception {
        // The Message extra from the login screen comes up as a toast.
        Screens.startBoard(0, "Welcome back");
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        // "page 1 of 1": one page, the first current, the cursor (code 01) as active brick
        assertEquals("1 0001", Screens.pages(Screens.saveState()));
    }

    @Test
    public void toolboxPicksTheTappedBrickAndScrolls() throws Exception {
        Screens.startBoard(0, null);
        // A tap on a toolbox brick makes it the active brick: i is code 14.
        tap(245, 1653);                                 // set 1, third brick: i
        assertEquals("1 0014", Screens.pages(Screens.saveState()));
        // A vertical drag scrolls the set under the finger, so the same tap spot now gives d (0F).
        // The toolbox part of the state records the sideways scroll (0000) and the first set's
        // scroll (FE20).
        gesture(line(95, 1690, 95, 1290));              // first set up, as far as it goes
        tap(95, 1353);                                  // now its fourth brick: d
        String state = Screens.saveState();
        assertEquals("1 000F", Screens.pages(state));
        assertEquals("0000FE20", Screens.toolbox(state));
        // A sideways drag of about 970 units scrolls the sets to their limit, which puts set 9 at
        // the left. The tap then picks its + brick (44), and the sideways scroll becomes FA80
        // while the first set keeps FE20.
        gesture(line(1000, 1353, 30, 1353));            // sets sideways, as far as they go
        tap(95, 1353);                                  // set 9, first brick: +
        state = Screens.saveState();
        assertEquals("1 0044", Screens.pages(state));
        assertEquals("FA80FE20", Screens.toolbox(state));
    }

    @Test
    public void tapPutsTheActiveBrickOnTheField() throws Exception {
        Screens.startBoard(0, null);
        tap(95, 1353);                                  // a
        // Field (3, 4) sits at 127 + 105 * 3 = 442 across and 547 down. The tap at (40, 40) lies
        // outside every field and puts nothing.
        tap(fieldCentre(3), fieldCentre(4));
        tap(40, 40);                                    // the board's edge, no field
        String state = Screens.saveState();
        // Fields are stored row by row after the page code 01, so (3, 4) is field 4 * 10 + 3 = 43:
        // 43 empty codes, then 0C, then 56 more.
        assertEquals("0C", Screens.field(state, 0, 3, 4));
        assertEquals("01" + "00".repeat(43) + "0C" + "00".repeat(56), state.substring(2, 204));
    }

    @Test
    public void dragMovesABrickAndDropOnTheButtonMakesItActive() throws Exception {
        Screens.startBoard(0, null);
        tap(95, 1353);                                  // a
        tap(fieldCentre(2), fieldCentre(2));
        tap(245, 1653);                                 // i
        // Starts 42 units left of field (2, 2)'s centre, still on that field, and moves in 30-unit
        // steps before jumping to field (6, 7). The brick moves there while the active brick stays
        // i (14).
        gesture(295, fieldCentre(2), 325, fieldCentre(2), 355, fieldCentre(2), fieldCentre(6), fieldCentre(7));
        String state = Screens.saveState();
        assertEquals("00", Screens.field(state, 0, 2, 2));
        assertEquals("0C", Screens.field(state, 0, 6, 7));
        assertEquals("1 0014", Screens.pages(state));
        // Dropping a dragged brick on the active-brick button empties its field and makes it the
        // active brick, 0C.
        float x = fieldCentre(6) - 40;
        gesture(x, fieldCentre(7), x + 30, fieldCentre(7), x + 60, fieldCentre(7), BUTTONS_X, ACTIVE_Y);
        state = Screens.saveState();
        assertEquals("00", Screens.field(state, 0, 6, 7));
        assertEquals("1 000C", Screens.pages(state));
    }

    @Test
    public void randomBrickRollsAndPutsItsResult() throws Exception {
        Screens.startBoard(0, null);
        gesture(line(1000, 1353, 30, 1353));
        // The last set's random letter goes on field (5, 5). After 3 seconds the field holds a
        // wood letter, 0C to 11, while the active brick stays a random letter, 6D to 72.
        tap(937, 1353);                                 // last set: random letter a-f
        tap(fieldCentre(5), fieldCentre(5));
        Screens.pass(3000);
        String state = Screens.saveState();
        int put = Integer.parseInt(Screens.field(state, 0, 5, 5), 16);
        assertTrue(put >= 0x0C && put <= 0x11);         // a wood brick with a letter a-f
        int active = Integer.parseInt(Screens.pages(state).substring(4), 16);
        assertTrue(active >= 0x6D && active <= 0x72);   // still a random letter
        // Pressing the active-brick button marks button 0 as pressed. Releasing it rolls the
        // active brick again but leaves the brick already put on the field as it was.
        touch(MotionEvent.ACTION_DOWN, BUTTONS_X, ACTIVE_Y);
        assertEquals(0, MainView.getInstance().getPressedButton());
        touch(MotionEvent.ACTION_UP, BUTTONS_X, ACTIVE_Y);
        Screens.pass(3000);
        state = Screens.saveState();
        active = Integer.parseInt(Screens.pages(state).substring(4), 16);
        assertTrue(active >= 0x6D && active <= 0x72);
        assertEquals(put, Integer.parseInt(Screens.field(state, 0, 5, 5), 16));
    }

    @Test
    public void twoFingersZoomAndOneFingerPans() throws Exception {
        Screens.startBoard(0, null);
        // Each tap drops the cursor, the active brick, in row 5. Unzoomed, x = 1100 lies in field
        // 9 (centre 127 + 105 * 9 = 1072). Zoomed 1.331 about the centre, it maps to 600 + 500 /
        // 1.331 ≈ 976, which is field 8 (centre 967). After the pan to the board's left edge it
        // hits field 6.
        pinch(100, 200, 300, 400, 500);                 // three steps in: zoom 1.331
        tap(1100, 600);                                 // field 9 unzoomed
        gesture(line(300, 600, 600, 600));              // pan to the board's left edge
        tap(1100, 600);
        pinch(500, 400, 300, 200, 100);                 // back out to zoom 1
        tap(1100, 600);
        String state = Screens.saveState();
        assertEquals("01", Screens.field(state, 0, 8, 5));
        assertEquals("01", Screens.field(state, 0, 6, 5));
        assertEquals("01", Screens.field(state, 0, 9, 5));
    }

    @Test
    public void menuButtonsCycleTheMenusAndShowPressed() throws Exception {
        Screens.startBoard(0, null);
        // Reads the pixel at the active-brick button, converted with the view's scale. Pressing
        // changes it, and releasing sets the pressed button back to -1.
        int x = (int) (BUTTONS_X * Screens.scale()), y = (int) (ACTIVE_Y * Screens.scale());
        int unpressed = Screens.draw().getPixel(x, y);
        touch(MotionEvent.ACTION_DOWN, BUTTONS_X, ACTIVE_Y);
        assertNotEquals(unpressed, Screens.draw().getPixel(x, y));
        touch(MotionEvent.ACTION_UP, BUTTONS_X, ACTIVE_Y);
        assertEquals(-1, MainView.getInstance().getPressedButton());

        // Each press of the down button reports button 2 and steps the menu forward through 1, 2,
        // 0, 1. The up button (1) steps it back from 1 to 0, and the final tap returns to menu 1.
        int[] menus = {1, 2, 0, 1};
        for (int menu : menus) {
            touch(MotionEvent.ACTION_DOWN, BUTTONS_X, DOWN_Y);
            assertEquals(2, MainView.getInstance().getPressedButton());
            touch(MotionEvent.ACTION_UP, BUTTONS_X, DOWN_Y);
            assertEquals(menu, MainView.getMenuNr());
        }
        touch(MotionEvent.ACTION_DOWN, BUTTONS_X, UP_Y);
        assertEquals(1, MainView.getInstance().getPressedButton());
        touch(MotionEvent.ACTION_UP, BUTTONS_X, UP_Y);
        assertEquals(0, MainView.getMenuNr());
        tap(BUTTONS_X, DOWN_Y);

        // "remove board" pressed leaves the active brick as it is
        touch(MotionEvent.ACTION_DOWN, 277, ACTIVE_Y);
        // In menu 1 that spot is button 5, and the active brick's button keeps its unpressed
        // colour at pixel (x, y).
        assertEquals(5, MainView.getInstance().getPressedButton());
        assertEquals(unpressed, Screens.draw().getPixel(x, y));
        touch(MotionEvent.ACTION_UP, 277, ACTIVE_Y);
    }

    @Test
    public void boardFieldsFollowZoomAndMoveWithinLimits() {
        Screens.startBoard(0, null);
        // At size 600 and zoom 1 the ten fields span 37.5 to 562.5, each 52.5 wide: 37 and 562.5
        // fall outside (-1), 37.5 is field 0 and 562 is field 9. An unzoomed board can neither pan
        // nor zoom out.
        Board board = new Board(true, 600);             // half the design size
        assertEquals(-1, board.getFieldX(37));
        assertEquals(0, board.getFieldX(37.5f));
        assertEquals(9, board.getFieldY(562));
        assertEquals(-1, board.getFieldY(562.5f));
        assertFalse(board.move(100, -100));             // unzoomed it cannot move
        assertFalse(board.decreaseZoom());

        // Zooming in stops at 3, which the code comment ties to 1.5 / scale with scale 0.5 here.
        // Panning is clamped, so a second huge move returns false.
        while (board.increaseZoom())
            ;
        assertEquals(3f, board.getZoom(), 0.0001);      // capped at 1.5 / scale
        assertTrue(board.move(10000, 0));
        assertFalse(board.move(10000, 0));
        // At zoom 3 panned fully one way, field 0 starts at 37.5 * 3 = 112.5; panned to the
        // opposite corner, field 9 ends at 600 - 112.5.
        assertEquals(-1, board.getFieldX(37.5f * 3 - 1));
        assertEquals(0, board.getFieldX(37.5f * 3 + 1));
        assertTrue(board.move(-10000, -10000));
        assertEquals(9, board.getFieldX(600 - 37.5f * 3 - 1));
        assertEquals(-1, board.getFieldY(600 - 37.5f * 3 + 1));
        // A resized copy and a reset copy are both unzoomed and centred, so x or y = 300 lies in
        // field 5.
        assertEquals(5, new Board(board, 600).getFieldX(300));  // a resized copy is unzoomed and centred
        Board reset = new Board(board);
        reset.resetZoom();
        assertEquals(5, reset.getFieldY(300));          // so is a board whose zoom is reset

        // Zooming back out to 1 centres the view again.
        while (board.decreaseZoom())
            ;
        assertEquals(1f, board.getZoom(), 0);
        assertEquals(5, board.getFieldX(300));          // the view is centred again
        assertEquals(5, board.getFieldY(300));
    }

    @Test
    public void toolboxScrollsWithinItsSetsAndPicksBricks() {
        // The toolbox starts at its left scroll limit, so moving right fails. A huge move left
        // clamps at the other limit, after which even one more unit fails.
        Toolbox toolbox = new Toolbox();
        assertFalse(toolbox.moveX(100));
        assertTrue(toolbox.moveX(-100000));
        assertFalse(toolbox.moveX(-1));
        // setIndex and getBrick take positions in toolbox units. Scrolled to one end, offset 0 is
        // set 9's first brick and 450 is set 15's fourth; 600, and -151 from the other end, lie
        // past every brick and give null.
        toolbox.setIndex(0);                            // -1408 scrolled: set 9 under the left edge
        assertSame(toolbox.getToolbox(9).getBrick(0), toolbox.getBrick(0));
        toolbox.setIndex(100000);
        assertSame(toolbox.getToolbox(15).getBrick(3), toolbox.getBrick(450));
        assertNull(toolbox.getBrick(600));
        toolbox.setIndex(-100000);
        assertNull(toolbox.getBrick(-151));

        // A set scrolls on its own: a huge upward drag stops at -480, where toolbox position 300
        // shows the set's sixth brick. move(0, y) on the toolbox scrolls this set back to 0 and
        // returns true for any non-zero drag.
        ToolboxSet set = toolbox.getToolbox(0);
        assertTrue(set.moveY(-100000));
        assertEquals(-480, set.getY(), 0);              // last brick 10 above the toolbox bottom
        assertSame(set.getBrick(5), toolbox.getBrick(300));
        assertTrue(toolbox.move(0, 100000));
        assertEquals(0, set.getY(), 0);
        assertTrue(toolbox.move(0, 1));                 // any drag counts, even when clamped
        assertFalse(toolbox.move(0, 0));
    }

    @Test
    public void randomBricksResolveToTheirResult() {
        // Codes 6D to 84 are random bricks in four groups of six, and each resolves to a fixed
        // code. For example, 0x6D - 0x61 = 0x0C is letter a on wood, and 0x7F - 0x79 = 6 is the
        // first colour.
        for (int code = 0x6D; code <= 0x84; code++) {
            int expected = code <= 0x72 ? code - 0x61   // letters a-f on wood
                    : code <= 0x78 ? code - 0x44        // digits 1-6 on wood
                    : code <= 0x7E ? 0                  // dots: none
                    : code - 0x79;                      // colours: red, green, blue, yellow, white, black
            assertEquals(Integer.toHexString(code), expected, Brick.getId(Brick.getBrick(code).getRandomizedBrick()));
        }
        // A non-random brick gives null, and so does a random one with id -1.
        assertNull(Brick.getBrick(0x0C).getRandomizedBrick());
        assertNull(new Brick(-1, Brick.RANDOM).getRandomizedBrick());
    }

    @Test
    public void brickCodesReadBackAsTheSameBricks() throws Exception {
        // Codes 2 to 4 have no brick. Every other code up to 84 writes as two upper-case hex
        // digits, reads back as the same shared instance, and keeps its id when copied.
        for (int code = 1; code <= 0x84; code++) {
            Brick brick = Brick.getBrick(code);
            if (code >= 2 && code <= 4) {
                assertNull(brick);
                continue;
            }
            String written = brick.toString();
            assertEquals(String.format("%02X", code), written);
            assertSame(brick, Brick.read(new BufferedReader(new StringReader(written))));
            assertEquals(code, Brick.getId(new Brick(brick)));
        }
        // A brick with no table entry (0C's id in blue) writes 00, and 00 reads back as null. A
        // brick built with the cursor's id keeps wood colour whatever colour is asked. Code 85 is
        // past the table, so reading it throws.
        assertEquals("00", new Brick(Brick.getBrick(0x0C).getId(), Brick.BLUE).toString());
        assertNull(Brick.read(new BufferedReader(new StringReader("00"))));
        assertEquals(Brick.WOOD, new Brick(Brick.getBrick(1).getId(), Brick.RED).getColor());
        try {
            Brick.read(new BufferedReader(new StringReader("85")));
            throw new AssertionError("code past the table read");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
