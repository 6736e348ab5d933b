/*
 * Models one programming brick as a drawable resource id for its face symbol (-1 for none) plus a
 * color constant, draws it onto a Canvas in flat or spatial view, and stores it. Drawing first
 * composes the colored base image and, when an id is set, the face image into an offscreen bitmap,
 * then copies that bitmap to the scaled position at the requested opacity. Saving writes the
 * brick's index in the static allBricks table as two hex digits, and reading maps those digits
 * back to that table's entry, so only bricks equal to a table entry keep their identity across a
 * save. Random-colored bricks are resolved through randomValues into a concrete brick by
 * getRandomizedBrick.
 */
package pl.qualanix.edumatrix.elements;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

import pl.qualanix.edumatrix.MainView;
import pl.qualanix.edumatrix.R;

public class Brick {
	/**
	 * Side of a flat brick in unscaled units; in flat mode it sizes both the offscreen bitmap and
	 * the destination square.
	 */
	public static final int FLAT_SIZE = 150;
	/**
	 * Values for draw's mode argument; image selection tests only for SPATIAL, so any other value
	 * gets the flat images.
	 */
	public static final int SPATIAL = 1, FLAT = 0;
	/**
	 * Color constants; getRandomizedBrick relies on their numbers, mapping the color row onto
	 * RED..YELLOW (1..4) and then WHITE and BLACK (7, 8), skipping ORANGE and RANDOM.
	 */
	public static final int WOOD = 0;
	public static final int RED = 1;
	public static final int GREEN = 2;
	public static final int BLUE = 3;
	public static final int YELLOW = 4;
	public static final int ORANGE = 5;
	public static final int RANDOM = 6;
	public static final int WHITE = 7;
	public static final int BLACK = 8;
	
	/**
	 * Four rows of six faces a RANDOM brick can carry: letters, digits, dot faces and color faces.
	 * getRandomizedBrick tells the rows apart by array reference, so their order matters.
	 */
	private static final int[][] randomValues = {
		{R.drawable.char_a, R.drawable.char_b, R.drawable.char_c, R.drawable.char_d, R.drawable.char_e, R.drawable.char_f},
		{R.drawable.char_1, R.drawable.char_2, R.drawable.char_3, R.drawable.char_4, R.drawable.char_5, R.drawable.char_6},
		{R.drawable.random_dots1, R.drawable.random_dots2, R.drawable.random_dots3, R.drawable.random_dots4, R.drawable.random_dots5, R.drawable.random_dots6},
		{R.drawable.random_color_red, R.drawable.random_color_green, R.drawable.random_color_blue, R.drawable.random_color_yellow, R.drawable.random_color_white, R.drawable.random_color_black}
	};
	
	/**
	 * -1 means no face: draw decodes and overlays the id only when it is zero or greater.
	 */
	private int id = -1;
	private int color = WOOD;
	
	/**
	 * Leaves id at -1, giving a plain brick of one color; allBricks uses this for its plain wood
	 * and colored entries.
	 */
	public Brick(int color){
		this.color = color;
	}

	/**
	 * Both cursor images are always stored as WOOD, whatever color is passed, so equals and
	 * allBricks lookups see one color for them.
	 */
	public Brick(int id, int color) {
		this.id = id;
		this.color = (id == R.drawable.cursor_brick || id == R.drawable.symbol_cursor) ?
				WOOD : color;
	}
	
	public Brick(Brick copy){
		id = copy.id;
		color = copy.color;
	}

	/**
	 * Draws at full opacity (alpha 255).
	 */
	public void draw(Canvas canvas, float posX, float posY, int mode, float scale) {
		draw(canvas, posX, posY, mode, scale, 255);
	}
	
	/**
	 * Builds a bitmap whose size depends on mode and brick kind, draws the base image stretched
	 * over it with no paint, overlays the face with a slightly translucent paint, and then
	 * stretches the bitmap into a destination rect. Positions and sizes are unscaled units
	 * multiplied by scale. Resources come from MainView.getInstance(), so that instance must exist
	 * before any brick is drawn.
	 */
	public void draw(Canvas canvas, float posX, float posY, int mode, float scale, int alpha) {
		Bitmap bitmap, temp;
		// Cursor bricks take their own branch and destination rect, ignoring color.
		boolean cursor = id == R.drawable.symbol_cursor || id == R.drawable.cursor_brick;
		Canvas c;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		// Applies only to face overlays; the base image is drawn with a null paint, so it stays
		// opaque.
		paint.setAlpha(220);
		
		if(cursor){
			if(mode == SPATIAL){
				// A spatial cursor uses a 130-unit square, matching the 130x130 destination rect
				// chosen below.
				temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.cursor_brick);
				bitmap = Bitmap.createBitmap((int)(130 * scale), (int)(130 * scale), Bitmap.Config.ARGB_8888);
				c = new Canvas(bitmap);
				c.drawBitmap(temp,
						new Rect(0, 0, temp.getWidth(), temp.getHeight()),
						new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
						null);
				// cursor_brick draws only the frame; symbol_cursor adds the symbol on top of it.
				if(id == R.drawable.symbol_cursor){
					temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.symbol_cursor);
					c.drawBitmap(temp,
							new Rect(0, 0, temp.getWidth(), temp.getHeight()),
							new RectF(scale, -3 * scale, 81 * scale, 77 * scale), paint);
				}	
			} else {
				// A flat cursor reuses the plain wood face as its background.
				temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_face);
				bitmap = Bitmap.createBitmap((int)(FLAT_SIZE * scale), (int)(FLAT_SIZE * scale), Bitmap.Config.ARGB_8888);
				c = new Canvas(bitmap);
				c.drawBitmap(temp,
						new Rect(0, 0, temp.getWidth(), temp.getHeight()),
						new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
						null);
				if(id == R.drawable.symbol_cursor){
					temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.symbol_cursor);
					c.drawBitmap(temp,
							new Rect(0, 0, temp.getWidth(), temp.getHeight()),
							new RectF(-3 * scale, -3 * scale, 142 * scale, 142 * scale), paint);
				}			
			}
		} else {
			if(color == RANDOM){
				if(mode == SPATIAL){
					temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_random);
					// A spatial random brick is rendered at the flat size of 150 and is shrunk
					// into the 107-unit spatial rect by the final copy.
					bitmap = Bitmap.createBitmap((int)(FLAT_SIZE * scale), (int)(FLAT_SIZE * scale), Bitmap.Config.ARGB_8888);
					c = new Canvas(bitmap);
					c.drawBitmap(temp,
							new Rect(0, 0, temp.getWidth(), temp.getHeight()),
							new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
							null);
					// The face is drawn only when an id is set; a brick from the one-argument
					// constructor shows just its color.
					if(id >= 0){
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), id);
						c.drawBitmap(temp,
								new Rect(0, 0, temp.getWidth(), temp.getHeight()),
								new RectF(-8 * scale, -8 * scale, 126 * scale, 126 * scale), paint);
					}	
				} else {
					temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_random_flat);
					bitmap = Bitmap.createBitmap((int)(FLAT_SIZE * scale), (int)(FLAT_SIZE * scale), Bitmap.Config.ARGB_8888);
					c = new Canvas(bitmap);
					c.drawBitmap(temp,
							new Rect(0, 0, temp.getWidth(), temp.getHeight()),
							new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
							null);
					if(id >= 0){
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), id);
						c.drawBitmap(temp,
								new Rect(0, 0, temp.getWidth(), temp.getHeight()),
								new RectF(-5 * scale, -5 * scale, 138 * scale, 138 * scale), paint);
					}			
				}
			} else {
				if(mode == SPATIAL){
					// WOOD and any unlisted color value fall through to the default wood image.
					switch(color){
					case RED:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_red);
						break;
					case GREEN:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_green);
						break;
					case BLUE:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_blue);
						break;
					case YELLOW:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_yellow);
						break;
					case ORANGE:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_orange);
						break;
					case WHITE:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_white);
						break;
					case BLACK:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_black);
						break;
					default:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick);
					}
					// 107 units matches the spatial destination rect below, which spans 57+50
					// horizontally and 58+49 vertically.
					bitmap = Bitmap.createBitmap((int)(107 * scale), (int)(107 * scale), Bitmap.Config.ARGB_8888);
					c = new Canvas(bitmap);
					c.drawBitmap(temp,
							new Rect(0, 0, temp.getWidth(), temp.getHeight()),
							new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
							null);
					if(id >= 0){
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), id);
						c.drawBitmap(temp,
								new Rect(0, 0, temp.getWidth(), temp.getHeight()),
								new RectF(0 * scale, -3 * scale, 80 * scale, 77 * scale), paint);
					}
				} else {
					switch(color){
					case RED:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_face_red);
						break;
					case GREEN:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_face_green);
						break;
					case BLUE:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_face_blue);
						break;
					case YELLOW:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_face_yellow);
						break;
					case ORANGE:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_face_orange);
						break;
					case WHITE:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_face_white);
						break;
					case BLACK:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_face_black);
						break;
					default:
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), R.drawable.brick_face);
					}
					bitmap = Bitmap.createBitmap((int)(FLAT_SIZE * scale), (int)(FLAT_SIZE * scale), Bitmap.Config.ARGB_8888);
					c = new Canvas(bitmap);
					c.drawBitmap(temp,
							new Rect(0, 0, temp.getWidth(), temp.getHeight()),
							new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
							null);
					if(id >= 0){
						temp = BitmapFactory.decodeResource(MainView.getInstance().getResources(), id);
						c.drawBitmap(temp,
								new Rect(0, 0, temp.getWidth(), temp.getHeight()),
								new RectF(-3 * scale, -3 * scale, 142 * scale, 142 * scale), paint);
					}
				}	
			}
		}
		
		RectF currentRect;
		// Flat mode places posX/posY at the top-left corner. Example: posX=10, posY=20, scale=2
		// gives left 20, top 40, right 320, bottom 340. Spatial rects are placed around the point
		// instead, and a flat cursor also uses the flat square because this test comes first.
		if(mode == FLAT){
			currentRect = new RectF(posX * scale,
					posY * scale,
					(FLAT_SIZE + posX) * scale,
					(FLAT_SIZE + posY) * scale);
		} else if(cursor){
			// A 130-unit square reaching 65 to each side of posX, 80 above posY and 50 below.
			currentRect = new RectF((posX - 65) * scale,
					(posY - 80) * scale,
					(65 + posX) * scale,
					(50 + posY) * scale);
		} else {
			currentRect = new RectF((posX - 57) * scale,
					(posY - 58) * scale,
					(50 + posX) * scale,
					(49 + posY) * scale);
		}
		// The caller's alpha fades the whole composite, on top of the 220 already applied to the
		// face.
		Paint alphaPaint = new Paint();
		alphaPaint.setAlpha(alpha);
		canvas.drawBitmap(bitmap,
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				currentRect,
				alphaPaint);
	}
	
	/**
	 * Unlike the two-argument constructor, this does not force cursor ids to WOOD.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public int getColor() {
		return color;
	}
	
	/**
	 * Returns the randomValues row that contains id, as the shared array itself rather than a
	 * copy. Returns null when the color is not RANDOM or the id is in no row.
	 */
	public int[] getRandomValues(){
		if(color != RANDOM)
			return null;
		for(int i = 0; i < 4; i++){
			for(int j = 0; j < 6; j++){
				if(randomValues[i][j] == id)
					return randomValues[i];
			}
		}
		return null;
	}
	
	/**
	 * Turns a random brick into a plain one. Letter and digit faces keep their id on a WOOD brick.
	 * Color faces become a plain colored brick with no face. Dot faces, and any non-random brick,
	 * give null.
	 */
	public Brick getRandomizedBrick(){
		int[] randoms = getRandomValues();
		if(randoms == null)
			return null;
		
		// An identity comparison against the table rows, valid because getRandomValues returns the
		// row array itself.
		if(randoms == randomValues[0] || randoms == randomValues[1])
			return new Brick(id, WOOD);
		
		if(randoms == randomValues[3]){
			for(int i = 0; i < randoms.length; i++){
				if(id == randoms[i]){
					// Shifts the position in the color row onto the color constants. Example:
					// random_color_blue at i=2 gives 2+1=3 (BLUE), and random_color_white at i=4
					// gives 4+3=7 (WHITE).
					return new Brick(i + (i >= 4 ? 3 : 1));
				}
			}
		}
		
		// Reached for the dots row, which has no plain equivalent here.
		return null;
	}
	
	/**
	 * Parses two hex characters into an allBricks index and returns that table entry itself.
	 * Example: "0C" gives 12, the WOOD brick with the char_a face. Non-hex text makes parseInt
	 * throw NumberFormatException, an index past the table's end throws from the array access, and
	 * indices 0, 2, 3 and 4 return null.
	 */
	public static Brick read(BufferedReader reader) throws Exception{
		return getBrick(Integer.parseInt(MainView.readLimitedString(reader, 2), 16));
	}

	/**
	 * Writes exactly the two characters from toString, with no separator, so bricks in a stream
	 * are read back by fixed width.
	 */
	public void save(BufferedWriter writer) throws IOException{
		writer.write(this.toString());
	}
	
	/**
	 * Reads the raw resource id and color as two ints, in the same order saveOld writes them,
	 * without going through allBricks.
	 */
	public void loadOld(DataInputStream stream) throws IOException{
		id = stream.readInt();
		color = stream.readInt();
	}
	
	public void saveOld(DataOutputStream stream) throws IOException{
		stream.writeInt(id);
		stream.writeInt(color);
	}
	
	/**
	 * Two bricks are equal only if both are exactly Brick (no subclasses) and share id and color;
	 * getId depends on this to find table entries.
	 */
	public boolean equals(Object another){
		if(another == null)
			return false;
		if(!another.getClass().equals(Brick.class))
			return false;
		if(((Brick) another).id != id)
			return false;
		if(((Brick) another).color != color)
			return false;
		return true;
	}

	// Indexed by the two-digit hex code written to saved files.
	private static Brick[] allBricks = new Brick[]{
		null,
		new Brick(R.drawable.symbol_cursor, WOOD),
		null,
		null,
		null,
		new Brick(WOOD),
		new Brick(RED),
		new Brick(GREEN),
		new Brick(BLUE),
		new Brick(YELLOW),
		new Brick(WHITE),
		new Brick(BLACK),
		new Brick(R.drawable.char_a, WOOD),//0x0C
		new Brick(R.drawable.char_b, WOOD),
		new Brick(R.drawable.char_c, WOOD),
		new Brick(R.drawable.char_d, WOOD),
		new Brick(R.drawable.char_e, WOOD),
		new Brick(R.drawable.char_f, WOOD),
		new Brick(R.drawable.char_g, WOOD),
		new Brick(R.drawable.char_h, WOOD),
		new Brick(R.drawable.char_i, WOOD),
		new Brick(R.drawable.char_j, WOOD),
		new Brick(R.drawable.char_k, WOOD),
		new Brick(R.drawable.char_l, WOOD),
		new Brick(R.drawable.char_m, WOOD),
		new Brick(R.drawable.char_n, WOOD),
		new Brick(R.drawable.char_o, WOOD),
		new Brick(R.drawable.char_p, WOOD),
		new Brick(R.drawable.char_r, WOOD),
		new Brick(R.drawable.char_s, WOOD),
		new Brick(R.drawable.char_t, WOOD),
		new Brick(R.drawable.char_u, WOOD),
		new Brick(R.drawable.char_w, WOOD),
		new Brick(R.drawable.char_x, WOOD),
		new Brick(R.drawable.char_y, WOOD),
		new Brick(R.drawable.char_z, WOOD),
		new Brick(R.drawable.char_pl_a, WOOD),//0x24
		new Brick(R.drawable.char_pl_c, WOOD),
		new Brick(R.drawable.char_pl_e, WOOD),
		new Brick(R.drawable.char_pl_l, WOOD),
		new Brick(R.drawable.char_pl_n, WOOD),
		new Brick(R.drawable.char_pl_o, WOOD),
		new Brick(R.drawable.char_pl_s, WOOD),
		new Brick(R.drawable.char_pl_z, WOOD),
		new Brick(R.drawable.char_pl_x, WOOD),
		new Brick(R.drawable.char_q, WOOD),
		new Brick(R.drawable.char_v, WOOD),
		new Brick(R.drawable.char_1, WOOD),
		new Brick(R.drawable.char_2, WOOD),
		new Brick(R.drawable.char_3, WOOD),
		new Brick(R.drawable.char_4, WOOD),
		new Brick(R.drawable.char_5, WOOD),
		new Brick(R.drawable.char_6, WOOD),
		new Brick(R.drawable.char_7, WOOD),
		new Brick(R.drawable.char_8, WOOD),
		new Brick(R.drawable.char_9, WOOD),
		new Brick(R.drawable.char_0, WOOD),
		new Brick(R.drawable.char_euro, WOOD),//0x39
		new Brick(R.drawable.char_zl, WOOD),
		new Brick(R.drawable.char_dollar, WOOD),
		new Brick(R.drawable.char_yuan, WOOD),
		new Brick(R.drawable.char_at, GREEN),
		new Brick(R.drawable.char_hash, GREEN),//0x3E
		new Brick(R.drawable.char_and, GREEN),
		new Brick(R.drawable.char_tilde, GREEN),
		new Brick(R.drawable.char_quotes_bottom, GREEN),//0x41
		new Brick(R.drawable.char_quotes_top, GREEN),//0x42
		new Brick(R.drawable.char_backslash, GREEN),//0x43
		new Brick(R.drawable.char_plus, YELLOW),
		new Brick(R.drawable.char_minus, YELLOW),
		new Brick(R.drawable.char_star, YELLOW),
		new Brick(R.drawable.char_slash, YELLOW),
		new Brick(R.drawable.char_eqal, YELLOW),
		new Brick(R.drawable.char_bracket_opening, YELLOW),
		new Brick(R.drawable.char_bracket_closing, YELLOW),
		new Brick(R.drawable.char_pipe, YELLOW),//0x4B
		new Brick(R.drawable.symbol_percent, ORANGE),//0x4C
		new Brick(R.drawable.symbol_exclamation_mark, ORANGE),
		new Brick(R.drawable.symbol_semicolon, ORANGE),
		new Brick(R.drawable.symbol_comma, ORANGE),
		new Brick(R.drawable.symbol_dot, ORANGE),//0x50
		new Brick(R.drawable.symbol_apostrophe, ORANGE),
		new Brick(R.drawable.symbol_square_bracket_opening, ORANGE),
		new Brick(R.drawable.symbol_square_bracket_closing, ORANGE),
		new Brick(R.drawable.symbol_if, ORANGE),
		new Brick(R.drawable.random_numbers, ORANGE),//0x55
		new Brick(R.drawable.random_letters, ORANGE),
		new Brick(R.drawable.random_colors, ORANGE),
		new Brick(R.drawable.symbol_colon, ORANGE),//0x58
		new Brick(R.drawable.char_less, ORANGE),//0x59
		new Brick(R.drawable.char_greater, ORANGE),//0x5A
		new Brick(R.drawable.symbol_and, ORANGE),
		new Brick(R.drawable.symbol_or, ORANGE),
		new Brick(R.drawable.symbol_x, ORANGE),//0x5D
		new Brick(R.drawable.symbol_v, ORANGE),//0x5E
		new Brick(R.drawable.symbol_i, ORANGE),//0x5F
		new Brick(R.drawable.symbol_sigma, ORANGE),//0x60
		new Brick(R.drawable.symbol_graph_min, ORANGE),//0x61
		new Brick(R.drawable.symbol_graph_max, ORANGE),//0x62
		new Brick(R.drawable.symbol_arrow_right, ORANGE),//0x63
		new Brick(R.drawable.symbol_arrow_up, ORANGE),//0x64
		new Brick(R.drawable.symbol_arrow_left, ORANGE),//0x65
		new Brick(R.drawable.symbol_arrow_down, ORANGE),//0x66
		new Brick(R.drawable.symbol_move, ORANGE),//0x67
		new Brick(R.drawable.symbol_repeat, ORANGE),//0x68
		new Brick(R.drawable.symbol_rotate_right, ORANGE),//0x69
		new Brick(R.drawable.symbol_rotate_left, ORANGE),//0x6A
		new Brick(R.drawable.symbol_brace_opening, ORANGE),//0x6B
		new Brick(R.drawable.symbol_brace_closing, ORANGE),//0x6C
		new Brick(R.drawable.char_a, RANDOM),//0x6D
		new Brick(R.drawable.char_b, RANDOM),
		new Brick(R.drawable.char_c, RANDOM),
		new Brick(R.drawable.char_d, RANDOM),
		new Brick(R.drawable.char_e, RANDOM),
		new Brick(R.drawable.char_f, RANDOM),//0x72
		new Brick(R.drawable.char_1, RANDOM),//0x73
		new Brick(R.drawable.char_2, RANDOM),
		new Brick(R.drawable.char_3, RANDOM),
		new Brick(R.drawable.char_4, RANDOM),
		new Brick(R.drawable.char_5, RANDOM),
		new Brick(R.drawable.char_6, RANDOM),//0x78
		new Brick(R.drawable.random_dots1, RANDOM),//0x79
		new Brick(R.drawable.random_dots2, RANDOM),
		new Brick(R.drawable.random_dots3, RANDOM),
		new Brick(R.drawable.random_dots4, RANDOM),
		new Brick(R.drawable.random_dots5, RANDOM),
		new Brick(R.drawable.random_dots6, RANDOM),//0x7E
		new Brick(R.drawable.random_color_red, RANDOM),//0x7F
		new Brick(R.drawable.random_color_green, RANDOM),
		new Brick(R.drawable.random_color_blue, RANDOM),
		new Brick(R.drawable.random_color_yellow, RANDOM),
		new Brick(R.drawable.random_color_white, RANDOM),
		new Brick(R.drawable.random_color_black, RANDOM),//0x84
	};

	/**
	 * Returns the shared table instance without a bounds check, so indices outside 0..0x84 throw
	 * and the empty slots return null.
	 */
	public static Brick getBrick(int id){
		return allBricks[id];
	}
	
	/**
	 * Formats the table index as two uppercase hex digits. Example: new Brick(RED) matches index
	 * 6, giving "06". A brick missing from the table becomes "00".
	 */
	public String toString(){
		return String.format(Locale.getDefault(), "%02X", getId(this));
	}
	
	/**
	 * Searches the table linearly from index 1, since slot 0 is empty, using equals. It returns 0
	 * for null or for a brick not in the table, so 0 stands for no brick. If two entries were ever
	 * equal, the lower index would win.
	 */
	public static int getId(Brick brick){
		if(brick == null)
			return 0;
		for(int i = 1; i < allBricks.length; i++){
			if(brick.equals(allBricks[i]))
				return i;
		}
		return 0;
	}
}
