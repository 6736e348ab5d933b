/*
 * Implements a touch-driven editor for a list of square brick boards ("pages"), shown one at a
 * time with a toolbox or one of two button menus below them. onDraw builds the layout lazily on
 * the first portrait frame, then restores saved state: text files first, falling back to the older
 * binary format. onTouchEvent records the position of each press in lastMotionEvent and decides
 * from later events whether the gesture is a tap, drag, pinch or swipe. Page slides and brick
 * rolls run on background threads that post frames to the handler, while the shared changing flag
 * blocks touches. saveState and loadState write and read boards, the board index, the active brick
 * and the toolbox, in that order.
 */
package pl.qualanix.edumatrix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import pl.qualanix.edumatrix.elements.Background;
import pl.qualanix.edumatrix.elements.Board;
import pl.qualanix.edumatrix.elements.Brick;
import pl.qualanix.edumatrix.elements.Toolbox;
import pl.qualanix.edumatrix.elements.ToolboxSet;
import pl.qualanix.edumatrix.messages.ConfirmBoxRemoveBoard;
import pl.qualanix.edumatrix.messages.ConfirmBoxRemoveBricks;
import pl.qualanix.edumatrix.messages.ErrorMessage;
import pl.qualanix.edumatrix.messages.InformationMessage;
import pl.qualanix.edumatrix.messages.InformationSaved;

@SuppressLint({"DrawAllocation", "ClickableViewAccessibility", "Recycle"})
public class MainView extends View {


	// Design-space size. Every layout coordinate below is in these units and is converted to
	// pixels by multiplying by scale.
	public static final int WIDTH = 1200;
	public static final int HEIGHT = 1728;

	// A page slide moves 35 units every 20 ms, so a 1260-unit slide posts 37 frames and takes
	// about three quarters of a second.
	public static final int STEP 		= 35;
	public static final int DELAY 		= 20;
	// The board count is saved as two hex digits, so 255 (FF) is the largest value saveState can
	// write.
	public static final int MAX_BOARD_COUNT = 255;
	// Amplifies finger drags when scrolling the toolbox or a zoomed board.
	public static final float TOUCH_MULTIPLIER = 1.6f;

	public static final float ACTIVE_BUTTON_SCALE = 1.0f;
	public static final int ACTIVE_BUTTON_X = 1050;
	public static final int ACTIVE_BUTTON_Y = 1428;

	// Left edges of the two columns of 515-unit-wide menu buttons, in rows at y 1278, 1428 and
	// 1578.
	public static final int MENU_BUTTONS_X0 = 20;
	public static final int MENU_BUTTONS_X1 = 535;
	public static final int DISTANCE = 95;

	// Screen parameters
	private int width = WIDTH;			// Screen's width [px]
	private int height = HEIGHT;		// Screen's height [px]
	// Horizontal pixel offset that centres the layout when the screen is wider than the design
	// aspect ratio.
	private int margin = 0;				// Margin of the main board
	private float scale = 1.0f;			// Scale: screen/initial size

	// Boards list
	private Board board;					// Active board
	// Horizontal offset of the active board in design units while a page slides; its sign tells
	// which neighbour is drawn beside it.
	private int boardPosition = 0;		// Board position, when moving
	private int boardIndex = 0;			// Active board index
	private Background background = null; // Background
	private ArrayList<Board> boards = new ArrayList<Board>(); // List of boards

	// Icons
	private Toolbox toolbox = new Toolbox();	// Toolbox
	private Brick activeBrick = null;		// Active brick
	private Brick takenBrick = null;		// Taken brick

	private boolean downInToolbox = false;	// Flag: last down was in the toolbox
	private boolean changing = false;		// Flag: changing boards
	private boolean doNotTake = false;			// Flag: last down was on an empty field
	private boolean moved = false;				// Flag: moved

	// 0 shows the toolbox, 1 the page menu, 2 the export/logout menu.
	private int menu = 0;					// Active menu's number
	// Reference point for gestures: set on each press, and during a drag only once the finger has
	// moved more than 25 units.
	private MotionEvent lastMotionEvent = null;	// Last motion event
	private Random rand = new Random();		// Random numbers generator

	private static MainView instance = null;
	private static Board clipboard = null;	// Bricks clipboard

	// -1 means no button is held. 0 is the active brick, 1 and 2 are the menu arrows, 3 to 10 are
	// menu buttons. It is reset by the next ACTION_UP.
	private int pressedButton = -1;



	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		instance = this;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		// Layout is computed only once, on the first frame drawn in portrait orientation.
		if (background == null) {
			width = getWidth();
			height = getHeight();
			// In landscape, background stays null, so this setup runs again on the next frame.
			if (width > height) {
				// Landscape orientation is not supported
				// Returning just an empty screen until the user switches to portrait orientation
				return;
			}
			else if (width * HEIGHT < height * WIDTH) {
				// The extra 0.001 keeps the truncating int cast from landing one pixel short of
				// the screen size.
				scale = (float) (width + 0.001) / WIDTH;
				height = (int)(HEIGHT * scale);
			} else {
				// Fits the height and centres horizontally. Example: 1200x1600 gives scale ≈
				// 0.926, width 1111, margin (1200-1111)/2 = 44.
				scale = (float) (height + 0.001) / HEIGHT;
				width = (int)(WIDTH * scale);
				margin = (canvas.getWidth() - width) / 2;
			}
			background = new Background(width, height);
			board = new Board(true, width);
			boards.add(board);
			activeBrick = new Brick(R.drawable.symbol_cursor, Brick.WOOD);
			toolbox = new Toolbox();

			// Falls back in turn: text format of the current file, then of the last file, then the
			// binary format of each. A failed load resets to one empty board before the next
			// attempt.
			if (loadState(MainActivity.FILENAME) == false
					&& loadState(MainActivity.FILENAME_LAST) == false
					&& loadStateOld(MainActivity.FILENAME) == false) loadStateOld(MainActivity.FILENAME_LAST);
		}

		// Board bitmaps are square, width by width pixels, and fill the top of the screen.
		Rect src = new Rect(0, 0, width, width);

		canvas.drawBitmap(
				background.getBitmap(),
				new Rect(0, 0, width, height),
				new Rect(margin, 0, width + margin, height),
				null);

		canvas.drawBitmap(board.getBitmap(),
				src,
				new RectF(margin + boardPosition * scale, 0,
						margin + width + boardPosition * scale, width),
						null);

		if (boardPosition != 0) {
			// Direction is +1 or -1. The page being left is drawn one 1295-unit step away on the
			// opposite side, so both pages slide together.
			int direction = boardPosition / Math.abs(boardPosition);
			canvas.drawBitmap(boards.get(boardIndex - direction).getBitmap(),
					src,
					new RectF(margin + (boardPosition - direction * 1295) * scale, 0,
							margin + width + (boardPosition - direction * 1295) * scale, width),
							null);
		}

		activeBrick.draw(canvas,
				(ACTIVE_BUTTON_X + margin/scale) / ACTIVE_BUTTON_SCALE,
				ACTIVE_BUTTON_Y,
				Brick.FLAT,
				scale * ACTIVE_BUTTON_SCALE,
				pressedButton == 0 ? 128 : 255);	// Half transparent while the active-brick button is pressed

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(192, 168, 120));
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(45 * scale);
		paint.setTypeface(Typeface.DEFAULT);

		// Page counter such as "page 2 of 5", drawn just below the square board area.
		canvas.drawText(String.format(Locale.getDefault(), "%s %d %s %d",
				getResources().getString(R.string.page), boardIndex + 1,
				getResources().getString(R.string.of), boards.size()),
				margin + 25 * scale, width + 50 * scale, paint);

		if (menu == 0)
			toolbox.draw(canvas, scale, margin);
		// The dragged brick follows the last recorded pointer. Coordinates are divided by scale *
		// zoom because that same factor is passed to draw.
		if (takenBrick != null)
			takenBrick.draw(
					canvas,
					lastMotionEvent.getX() / (scale * board.getZoom()),
					lastMotionEvent.getY() / (scale * board.getZoom()),
					Brick.SPATIAL,
					scale * board.getZoom());
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// Nothing is built until the first portrait frame, so a touch before it does nothing.
		if (background == null)
			return false;
		// Swallows the release that ends a button press so it cannot also act as a tap.
		if (pressedButton >= 0 && event.getAction() == MotionEvent.ACTION_UP) {
			pressedButton = -1;
			invalidate();
			return false;

		} else if (changing)
			// Do nothing - just wait until the changing is finished
			return false;

		// On down, determine where the touch is
		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The toolbox strip starts at y 1278. When a menu is shown, the same area holds the
			// menu buttons instead.
			downInToolbox = inRange(event, Toolbox.MARGIN, 1278, Toolbox.WIDTH, Toolbox.HEIGHT);
			if (downInToolbox) {
				switch (menu) {
					case 2:
						// Menu presses are handled completely on press, so later events of the
						// gesture must not reach the toolbox logic.
						downInToolbox = false;

						if (inRange(event, MENU_BUTTONS_X0, 1278, 515, 150)) {

							pressedButton = 9;		// Export
							// Exports a copy of the active board built at design width rather than
							// screen width.
							String fileName = new Board(board, WIDTH).export();
							if (fileName == null)
								ErrorMessage.show(MainActivity.getInstance(), R.string.board_not_exported);
							else
								InformationSaved.show(fileName);

						} else if (inRange(event, MENU_BUTTONS_X1, 1278, 515, 150)) {

							pressedButton = 10;		// Logout
							MainActivity.getInstance().logout();
							// Returns without redrawing or recording the event.
							return false;

						}
						invalidate();
						return true;

					case 1:
						downInToolbox = false;


						if (inRange(event, MENU_BUTTONS_X0, 1278, 515, 150)) {

							pressedButton = 3;		// Insert new calculation paper
							if (boards.size() < MAX_BOARD_COUNT)
								insertNewCalculationPaper();
							else
								InformationMessage.show(R.string.too_many_pages);

						} else if (inRange(event, MENU_BUTTONS_X1, 1278, 515, 150)) {

							pressedButton = 4;		// Insert new coordinate system
							if (boards.size() < MAX_BOARD_COUNT)
								insertNewCoordinateSystem();
							else
								InformationMessage.show(R.string.too_many_pages);

						} else if (inRange(event, MENU_BUTTONS_X0, 1428, 515, 150)) {

							pressedButton = 5;		// Remove current board
							if (boards.size() == 1)
								InformationMessage.show(R.string.cannot_remove);
							else if (board.isEmpty())
								removeCurrentBoard();
							else
								ConfirmBoxRemoveBoard.show();

						} else if (inRange(event, MENU_BUTTONS_X1, 1428, 515, 150)) {

							pressedButton = 6;		// Remove all bricks
							if (board.isEmpty())
								InformationMessage.show(R.string.no_bricks);
							else
								ConfirmBoxRemoveBricks.show();

						} else if (inRange(event, MENU_BUTTONS_X0, 1578, 515, 150)) {

							pressedButton = 7;		// Copy bricks
							copyBricks();

						} else if (inRange(event, MENU_BUTTONS_X1, 1578, 515, 150)) {

							pressedButton = 8;		// Paste bricks
							pasteBricks();

						}
						invalidate();
				        return true;

					default:

						// In toolbox mode, a press only passes the x position, in design units
						// relative to the toolbox's left edge, to the toolbox.
						toolbox.setIndex((event.getX() - margin) / scale - Toolbox.MARGIN);
				}
			} else {


				// Board: remember whether the touched field is empty
				if (inRange(event, 0, 0, WIDTH, WIDTH)) {
					// Field x is measured from the board's left edge, hence margin is removed.
					// Field y needs no offset because the board starts at the top.
					int x = board.getFieldX(event.getX() - margin);
					int y = board.getFieldY(event.getY());
					// Remembers whether the gesture started on an empty field, so a later drag
					// from there scrolls or swipes instead of taking a brick.
					if (x >= 0 && y >= 0)
						doNotTake = (board.getBrick(x, y) == null);
				}
				else if (inRange(event, ACTIVE_BUTTON_X, ACTIVE_BUTTON_Y, 150, 150)) {
					pressedButton = 0;		// Active brick
					// Randomize brick
					if (activeBrick.getColor() == Brick.RANDOM)
						randomizeBrick();
					invalidate();
				}

				// Menu button: previous menu
				else if (inRange(event, ACTIVE_BUTTON_X, 1278, 150, 150)) {
					pressedButton = 1;
					background.clear();
					// Adding 2 modulo 3 steps backwards: 0→2, 1→0, 2→1.
					menu += 2;
					menu %= 3;
					invalidate();
				}

				// Menu button: next menu
				else if (inRange(event, ACTIVE_BUTTON_X, 1578, 150, 150)) {
					pressedButton = 2;
					background.clear();
					menu ++;
					menu %= 3;
					invalidate();
				}

			}
			// A copy is kept because the system may reuse the event object after this call
			// returns.
			lastMotionEvent = MotionEvent.obtain(event);
			return true;
		// On first move event, save last motion event
		} else if (lastMotionEvent == null) {
			lastMotionEvent = MotionEvent.obtain(event);
			return true;
		}

		// Releasing a dragged brick: over the active-brick button it becomes the active brick; on
		// a board field it is placed there. Anywhere else it is dropped, having already been
		// removed from the board when it was taken.
		if (takenBrick != null && event.getAction() == MotionEvent.ACTION_UP) {
			if (inRange(event, ACTIVE_BUTTON_X, ACTIVE_BUTTON_Y, 150, 150))
				activeBrick = takenBrick;
            else if (inRange(event, 0, 0, WIDTH, WIDTH)) {
                int x = board.getFieldX(event.getX() - margin);
                int y = board.getFieldY(event.getY());
                if (x >= 0 && y >= 0) {
                	board.putBrick(x, y, takenBrick);
        			invalidate();
                }
            }
			takenBrick = null;
			invalidate();

		// Tap icon in toolbox
		} else if (downInToolbox) {
			// A tap is a press directly followed by a release, with no significant move recorded
			// between them.
			if (lastMotionEvent.getAction() == MotionEvent.ACTION_DOWN
					&& event.getAction() == MotionEvent.ACTION_UP) {
				float y = event.getY(); 		// i.e. 0 is at top
				// Converts y to an offset from the bottom of the design area (negative), then
				// shifts it by 450. Example at scale 1: y 1500 becomes 1500-1728+450 = 222.
				y = y / scale - HEIGHT;		// i.e. 0 is at bottom and HEIGHT is the scaled value
				y = y + 430 + 20;
				Brick brick = toolbox.getBrick(y);	// Take selected icon to board and redraw
				if (brick != null) {
					activeBrick = brick;
					invalidate();
				}
			// Move in toolbox
			} else if (moved && event.getAction() == MotionEvent.ACTION_MOVE) {
				float x = (event.getX() - lastMotionEvent.getX()) / scale;
				float y = (event.getY() - lastMotionEvent.getY()) / scale;
				if (toolbox.move(x * TOUCH_MULTIPLIER, y * TOUCH_MULTIPLIER))
					invalidate();
			}

		// Tap on the board: put the active brick
		} else if (
				lastMotionEvent.getAction() == MotionEvent.ACTION_DOWN
				&& event.getAction() == MotionEvent.ACTION_UP
				&& inRange(event, 75, 75, 1050, 1050)) {


			// Randomize brick
			if (activeBrick.getColor() == Brick.RANDOM) {
				// With a random brick, a tap rolls instead of placing. The tap is recorded so the
				// roll thread drops its result on this field once the animation ends.
				randomizeBrick();
				lastMotionEvent = MotionEvent.obtain(event);
				return false;
			}

			if (inRange(event, 0, 0, WIDTH, WIDTH)) {
				int x = board.getFieldX(event.getX() - margin);
				int y = board.getFieldY(event.getY());
				if (x >= 0 && y >= 0) {
					board.putBrick(x, y, activeBrick);
					invalidate();
				}
			}

		// Moved on the board
		} else if (
				moved && takenBrick == null
				&& inRange(lastMotionEvent, 0, 0, WIDTH, WIDTH)
				&& lastMotionEvent.getAction() == MotionEvent.ACTION_MOVE) {

			// Two pointers: change zoom
			if (lastMotionEvent.getPointerCount() > 1 && event.getPointerCount() > 1) {
				// Pinch: compares the distance between the first two pointers in the recorded
				// event and now. A change of more than 50*scale pixels steps the zoom in or out.
				MotionEvent.PointerCoords coords0 = new MotionEvent.PointerCoords();
				MotionEvent.PointerCoords coords1 = new MotionEvent.PointerCoords();

				lastMotionEvent.getPointerCoords(0, coords0);
				lastMotionEvent.getPointerCoords(1, coords1);
				float dx = coords0.x - coords1.x;
				float dy = coords0.y - coords1.y;
				double distance0 = Math.sqrt(dx * dx + dy * dy);

				event.getPointerCoords(0, coords0);
				event.getPointerCoords(1, coords1);
				dx = coords0.x - coords1.x;
				dy = coords0.y - coords1.y;
				double distance = Math.sqrt(dx * dx + dy * dy);

				if (distance > distance0 + 50 * scale) {
					if (board.increaseZoom())
						invalidate();

				} else if (distance < distance0 - 50 * scale) {
					if (board.decreaseZoom())
						invalidate();
				}

			} else {

				// Take brick
				if (!doNotTake && inRange(event, 0, 0, WIDTH, WIDTH)) {
					int x = board.getFieldX(event.getX() - margin);
					int y = board.getFieldY(event.getY());
					if (x >= 0 && y >= 0) {
						takenBrick = board.getBrick(x, y);
						board.removeBrick(x, y);
						invalidate();
					}
				}

				// Scroll document in zoom mode
				if (takenBrick == null && board.getZoom() > 1) {
					// Single-finger drags scroll a zoomed board. The reference point advances only
					// when the board actually moved.
					if (lastMotionEvent.getPointerCount() == 1) {
						float x = (event.getX() - lastMotionEvent.getX()) / scale;
						float y = (event.getY() - lastMotionEvent.getY()) / scale;
						if (board.move(x * TOUCH_MULTIPLIER, y * TOUCH_MULTIPLIER)) {
							lastMotionEvent = MotionEvent.obtain(event);
							invalidate();
						}
					}
				} else

					// Change page in normal mode
					if (takenBrick == null && boardIndex > 0 && lastMotionEvent.getX() < event.getX() - 100 * scale) {
						changing = true;
						if (boardIndex < boards.size() - 1)
							boards.get(boardIndex + 1).releaseBitmaps();
						// Clearing moved stops the same swipe from triggering another change once
						// touches are accepted again.
						moved = false;
						boardIndex --;
						board = boards.get(boardIndex);
						new Thread() { 
							public void run() {
								// The new page starts 1260 units to the left and slides to 0. The
								// handler applies each step on the thread that owns the view.
								for (int position = -1260; position <= 0; position += STEP) {
									handler.sendEmptyMessage(position);
									try {
										Thread.sleep(DELAY);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// Touches stay blocked until the last frame has been posted.
								changing = false;
							}
						}.start();
					} else if (takenBrick == null && boardIndex < boards.size() - 1 && lastMotionEvent.getX() > event.getX() + 100 * scale) {
						changing = true;
						if (boardIndex > 0)
							boards.get(boardIndex - 1).releaseBitmaps();
						moved = false;
						boardIndex ++;
						board = boards.get(boardIndex);
						new Thread() { 
							public void run() {
								for (int position = 1260; position >= 0; position -= STEP) {
									handler.sendEmptyMessage(position);
									try {
										Thread.sleep(DELAY);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								changing = false;
							}
						}.start();
					}
			}
			return true;
		}

		// Touch move -> save event
		moved = Math.abs(lastMotionEvent.getX() - event.getX()) > 25 * scale
				|| Math.abs(lastMotionEvent.getY() - event.getY()) > 25 * scale;
		if (moved)
			lastMotionEvent = MotionEvent.obtain(event);

		if (takenBrick != null) invalidate();
		return true;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null)
				boardPosition = msg.what;
			else {
				int[] chances = (int[])msg.obj;
				// Shows the face currently rolled by setting its id from the chances array.
				activeBrick.setId(chances[msg.what]);
			}
			invalidate();
		}
	};

	public static MainView getInstance() {
		return instance;
	}

	// Converts a design-space rectangle to pixels: x is shifted by margin, y is not, and edges are
	// inclusive. Example: scale 0.9, margin 0, the active button at x 1050, width 150 covers
	// pixels 945 to 1080.
	private boolean inRange(MotionEvent event, float x, float y, float width, float height) {
		x *= scale;
		y *= scale;
		width *= scale;
		height *= scale;
		if ( event.getX() < margin + x
				|| event.getX() > margin + x + width
				|| event.getY() < y
				|| event.getY() > y + height)
			return false;
		return true;
	}

	public void randomizeBrick() {
		// A null result means the active brick cannot be rolled, and nothing happens.
		final int[] chances = activeBrick.getRandomValues();
		if (chances != null) {

			// Blocks touches for the whole roll animation.
			changing = true;
			new Thread() {

				public void run() {
					int position = activeBrick.getId();
					int delay = 12;
					for (int i = 0; i < 20; i ++) {
						// Advances by 1 to 5 faces modulo 6, so each frame shows a different face.
						// chances therefore needs at least six entries.
						position = (position + rand.nextInt(5) + 1) % 6;

						Message message = new Message();
						message.obj = chances;
						message.what = position;
						handler.sendMessage(message);

						try {
							Thread.sleep(delay);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// The int delay grows about 20% per frame with truncation: 12, 14, 16, 19,
						// 22, 26 ms and so on, so the roll slows down.
						delay *= 1.2;
					}
					toolbox.getToolbox(toolbox.size() - 1).refresh();
					toolbox.refresh();

                    // After the animation, the rolled brick is placed on the field under the
                    // recorded pointer, if that is a board field.
                    Brick randomizedBrick = activeBrick.getRandomizedBrick();
                    if (randomizedBrick != null) {

                        if (inRange(lastMotionEvent, 0, 0, WIDTH, WIDTH)) {
                            int x = board.getFieldX(lastMotionEvent.getX() - margin);
                            int y = board.getFieldY(lastMotionEvent.getY());
                            if (x >= 0 && y >= 0)
                                board.putBrick(x, y, randomizedBrick);
                        }
                    }

					// An obj-less message with 0 sets boardPosition to 0 and triggers a final
					// redraw.
					handler.sendEmptyMessage(0);
					changing = false;
				}
			}.start();
		}
	}

	// Relies on a view having been constructed, since it reads the static instance.
	public static int getMenuNr() {
		return instance.menu;
	}

	private void insertNewCalculationPaper() {
		// The page being left returns to normal zoom. The new page is inserted right after it and
		// becomes active.
		board.resetZoom();
		board = new Board(true, width);
		boards.add(++boardIndex, board);
		invalidate();
	}

	private void insertNewCoordinateSystem() {
		board.resetZoom();
		board = new Board(false, width);
		boards.add(++boardIndex, board);
		invalidate();
	}

	// Callers keep at least one board, as the touch handler does. Removing page 0 shows the page
	// that moves into index 0; otherwise the previous page is shown.
	public void removeCurrentBoard() {
		boards.remove(boardIndex);
		if (boardIndex > 0)
			boardIndex --;
		board = boards.get(boardIndex);
		invalidate();
	}

	public void removeAllBricks() {
		board.clear();
		invalidate();
	}

	private void copyBricks() {
		// An empty board clears the clipboard instead of copying. The clipboard is static, so it
		// outlives this view instance.
		if (board.isEmpty())
			clipboard = null;
		else
			clipboard = new Board(board);
	}

	private void pasteBricks() {
		// Redraws only when paste returns true.
		if (board.paste(clipboard))
			invalidate();
	}

	public int getPressedButton() {
		return pressedButton;
	}

	// Save and load application state
	public boolean loadState(String filename) {
		File file = new File(MainActivity.getInstance().getFilesDir(), filename);

		if (!file.exists()) {
			return false;
		}

		FileReader reader = null;
		BufferedReader input = null;
		try {
			try {
				reader = new FileReader(file);
				input = new BufferedReader(reader);


				// Text layout: board count as two hex digits, each board's data, active index as
				// two hex digits, the active brick, the toolbox, then end of file.
				String hexa = readLimitedString(input, 2);
				int count = Integer.parseInt(hexa, 16);
				if (count < 1 || count > MAX_BOARD_COUNT)
					throw new Exception("Invalid boards count: " + count);
				// Resizes the list in place, reusing existing Board objects and adding fresh ones
				// for any extra pages.
				while (boards.size() > count)
					boards.remove(boards.size() - 1);
                while (boards.size() < count)
                	boards.add(new Board(true, width));
				for (int i = 0; i < boards.size(); i++)
					boards.get(i).load(input);
                // An index outside the list makes boards.get throw, and the catch below turns that
                // into a reset.
                boardIndex = Integer.parseInt(readLimitedString(input, 2), 16);
				board = boards.get(boardIndex);

				activeBrick = new Brick(Brick.read(input));

				toolbox.load(input);

				// A random active brick becomes the matching brick of the last toolbox set
				if (activeBrick.getColor() == Brick.RANDOM) {
					ToolboxSet last = toolbox.getToolbox(toolbox.size() - 1);
					for (int i = 0; i < last.size(); i++) {
						Brick b = last.getBrick(i);
						if (b.getRandomValues() == activeBrick.getRandomValues())
							activeBrick = b;
					}
				}

				// End
				if (input.read() >= 0)
					throw new Exception("File is too long.");
			} catch (Exception e) {
				// Any failure, including a bad hex string, leaves a single fresh board with the
				// default cursor brick and a new toolbox.
				boards.clear();
				board = new Board(true, width);
				boards.add(board);
				boardIndex = 0;
				activeBrick = new Brick(R.drawable.symbol_cursor, Brick.WOOD);
				toolbox = new Toolbox();
				return false;
			}
			return true;
		} finally {
			// If opening failed, input or reader is still null, and the resulting exception is
			// absorbed here.
			try { input.close(); } catch (Exception e) { e.printStackTrace(); }
			try { reader.close(); } catch (Exception e) { e.printStackTrace(); }
		}

	}

	// Copies all size slots of the buffer into the string. Example: size 2 reading "0A" yields
	// "0A", which loadState parses as 10.
	public static String readLimitedString(BufferedReader input, int size) throws IOException {
		StringBuilder sb = new StringBuilder();
		char c[] = new char[size];
		input.read(c, 0, size);
		for (int i = 0; i < size; i++)
			sb.append(c[i]);
		return sb.toString();
	}

	public boolean saveState(String filename) {
		File file = new File(MainActivity.getInstance().getFilesDir(), filename);

		FileWriter writer = null;
		BufferedWriter output = null;
		try {
			try {
				// FileWriter truncates any existing file before the new state is written.
				writer = new FileWriter(file);
				output = new BufferedWriter(writer);

				// Writes the same fields in the same order that loadState reads them. %02X gives
				// two uppercase hex digits, e.g. 12 boards becomes "0C".
				output.write(String.format(Locale.getDefault(), "%02X", boards.size()));
				for (int i = 0; i < boards.size(); i++)
					boards.get(i).save(output);
				output.write(String.format(Locale.getDefault(), "%02X", boardIndex));
				activeBrick.save(output);
				toolbox.save(output);
				output.flush();
			} catch (Exception e) {
				// A partly written file is deleted, so a later load cannot read a truncated state.
				file.delete();
				e.printStackTrace();
				return false;
			}

			return true;
		} finally {
			try { output.flush(); output.close(); } catch (Exception e) { e.printStackTrace(); }
			try { writer.close(); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	// Reads the binary layout: 4-byte big-endian ints for the count and index from
	// DataInputStream, with per-object loadOld readers for the rest.
	public boolean loadStateOld(String filename) {
		File file = new File(MainActivity.getInstance().getFilesDir(), filename);

		if (!file.exists()) {
			return false;
		}

		FileInputStream reader = null;
		DataInputStream input = null;
		try {
			try {
				reader = new FileInputStream(file);
				input = new DataInputStream (new BufferedInputStream (reader));

				int count = input.readInt();
				if (count < 1 || count > MAX_BOARD_COUNT)
					throw new Exception("Invalid boards count: " + count);
				while (boards.size() > count)
					boards.remove(boards.size() - 1);
                while (boards.size() < count)
                	boards.add(new Board(true, width));
				for (int i = 0; i < boards.size(); i++)
					boards.get(i).loadOld(input);
                boardIndex = input.readInt();
				board = boards.get(boardIndex);

				// Unlike loadState, this loads into the existing active brick object instead of
				// creating a new one.
				activeBrick.loadOld(input);

				toolbox.loadOld(input);

				// A random active brick becomes the matching brick of the last toolbox set
				if (activeBrick.getColor() == Brick.RANDOM) {
					ToolboxSet last = toolbox.getToolbox(toolbox.size() - 1);
					for (int i = 0; i < last.size(); i++) {
						Brick b = last.getBrick(i);
						if (b.getRandomValues() == activeBrick.getRandomValues())
							activeBrick = b;
					}
				}

				// End
				if (input.read() >= 0)
					throw new Exception("File is too long.");
			} catch (Exception e) {
				boards.clear();
				board = new Board(true, width);
				boards.add(board);
				boardIndex = 0;
				activeBrick = new Brick(R.drawable.symbol_cursor, Brick.WOOD);
				toolbox = new Toolbox();
				return false;
			}
			return true;
		} finally {
			try { input.close(); } catch (Exception e) { e.printStackTrace(); }
			try { reader.close(); } catch (Exception e) { e.printStackTrace(); }
		}

	}
}
