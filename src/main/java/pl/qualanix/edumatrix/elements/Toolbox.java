/*
 * Holds the horizontal strip of brick columns in the editor's toolbox and decides which brick a
 * touch point lands on. All columns share one horizontal offset, and each column keeps its own
 * vertical scroll. Call setIndex with the touch x first, because move scrolls the chosen column
 * vertically and getBrick reads from it. Drawing renders every column into one cached bitmap and
 * rebuilds it only when the changed flag is set. load and save keep the offset as four hex digits,
 * followed by each column's state in array order.
 */
package pl.qualanix.edumatrix.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

public class Toolbox {

	public static final int WIDTH = 1002;
	public static final int HEIGHT = 430;
	public static final int MARGIN = 20;
	
	private float x = 0.0f;

	private Bitmap bitmap = null;
	/**
	 * Set by move and refresh and cleared by draw, so the cached strip is repainted only after
	 * scrolling or an explicit refresh.
	 */
	private boolean changed = true;
	/**
	 * Column picked by the last setIndex call; move and getBrick both act on it.
	 */
	private int setIndex = 0;
	
	private ToolboxSet[] toolboxSets = {
			//small letters
			new ToolboxSet( // a,b,c,d,e,f
					new int[] { R.drawable.char_a, R.drawable.char_b,
							R.drawable.char_c, R.drawable.char_d,
							R.drawable.char_e, R.drawable.char_f }, 0),
			new ToolboxSet( // g,h,i,j,k,l
					new int[] { R.drawable.char_g, R.drawable.char_h,
							R.drawable.char_i, R.drawable.char_j,
							R.drawable.char_k, R.drawable.char_l }, 0),
			new ToolboxSet( // m,n,o,p,r,s
					new int[] { R.drawable.char_m, R.drawable.char_n,
							R.drawable.char_o, R.drawable.char_p,
							R.drawable.char_r, R.drawable.char_s }, 0),
			new ToolboxSet( // t,u,w,x,y,z
					new int[] { R.drawable.char_t, R.drawable.char_u,
							R.drawable.char_w, R.drawable.char_x,
							R.drawable.char_y, R.drawable.char_z }, 0),
			new ToolboxSet( // ąćęłńó
					new int[] { R.drawable.char_pl_a, R.drawable.char_pl_c,
							R.drawable.char_pl_e, R.drawable.char_pl_l,
							R.drawable.char_pl_n, R.drawable.char_pl_o }, 0),
			new ToolboxSet( // śżźqv
					new int[] { R.drawable.char_pl_s, R.drawable.char_pl_z,
							R.drawable.char_pl_x, R.drawable.char_q,
							R.drawable.char_v, -1 }, 0),
			//numbers
			new ToolboxSet( // 1,2,3,4,5,6
					new int[] { R.drawable.char_1, R.drawable.char_2,
							R.drawable.char_3, R.drawable.char_4,
							R.drawable.char_5, R.drawable.char_6 }, 0),
			new ToolboxSet( // 7,8,9,0,€,zł,$,¥
					new int[] { R.drawable.char_7, R.drawable.char_8,
							R.drawable.char_9, R.drawable.char_0,
							R.drawable.char_euro, R.drawable.char_zl,
							R.drawable.char_dollar, R.drawable.char_yuan, -1 }, 0),
			//signs
			new ToolboxSet( // @,#,&,~,polish quotes beginning,polish quotes ending, escape char
					new int[] { R.drawable.char_at, R.drawable.char_hash,
							R.drawable.char_and, R.drawable.char_tilde,
							R.drawable.char_quotes_bottom, R.drawable.char_quotes_top,
							R.drawable.char_backslash }, 2),
			new ToolboxSet( // +,-,*,/,=,(,),|
					new int[] { R.drawable.char_plus, R.drawable.char_minus,
							R.drawable.char_star, R.drawable.char_slash,
							R.drawable.char_eqal, R.drawable.char_bracket_opening,
							R.drawable.char_bracket_closing, R.drawable.char_pipe }, 4),
			new ToolboxSet( // %,!,;,,,.,',[,]
					new int[] { R.drawable.symbol_percent, R.drawable.symbol_exclamation_mark,
							R.drawable.symbol_semicolon, R.drawable.symbol_comma,
							R.drawable.symbol_dot, R.drawable.symbol_apostrophe,
							R.drawable.symbol_square_bracket_opening,
							R.drawable.symbol_square_bracket_closing }, 5),
			new ToolboxSet( // IF,random numbers,random letters,random colors,:,<,>,and,or
					new int[] { R.drawable.symbol_if, R.drawable.random_numbers,
							R.drawable.random_letters,
							R.drawable.random_colors, R.drawable.symbol_colon,
							R.drawable.char_less, R.drawable.char_greater,
							R.drawable.symbol_and, R.drawable.symbol_or }, 5),
			new ToolboxSet( // X,V,I,sigma,minimum,maximum
					new int[] { R.drawable.symbol_x, R.drawable.symbol_v,
							R.drawable.symbol_i, R.drawable.symbol_sigma,
							R.drawable.symbol_graph_min, R.drawable.symbol_graph_max }, 5),
			new ToolboxSet( // arrows, move, repeat, rotate, {, }
					new int[] { R.drawable.symbol_arrow_right, R.drawable.symbol_arrow_up,
							R.drawable.symbol_arrow_left, R.drawable.symbol_arrow_down,
							R.drawable.symbol_move, R.drawable.symbol_repeat,
							R.drawable.symbol_rotate_right, R.drawable.symbol_rotate_left,
							R.drawable.symbol_brace_opening,
							R.drawable.symbol_brace_closing }, 5),
			// user elements
			new ToolboxSet(), // default set starting with the cursor
			new ToolboxSet( // custom modified elements
					new int[] { R.drawable.char_a, R.drawable.char_1,
							R.drawable.random_dots6, R.drawable.random_color_black }, 6),
	};

	public int size() {
		return toolboxSets.length;
	}

	public void draw(Canvas canvas, float scale, float margin) {
		// The bitmap is sized with the first scale passed in and is never recreated, so later
		// calls with a different scale reuse that size.
		if(bitmap == null)
			bitmap = Bitmap.createBitmap((int)(WIDTH * scale), (int)(HEIGHT * scale), Bitmap.Config.ARGB_8888);
		if(changed) {
			Canvas temp = new Canvas(bitmap);
			// Each column sits 150 units further right, shifted by the shared offset rounded by
			// adding 0.5 before truncating.
			for(int i = toolboxSets.length - 1; i >= 0; i--)
				toolboxSets[i].draw(temp, (int) (this.x + 0.5f) + i * 150, scale);
			changed = false;
		}
		// The destination spans 1278 to 1708 scaled units vertically, exactly HEIGHT (430) tall,
		// and is inset by the caller's margin plus MARGIN.
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(margin + MARGIN * scale, 1278 * scale, margin + (MARGIN + WIDTH) * scale, 1708 * scale), null);
	}
	
	public ToolboxSet getToolbox(int index) {
		return toolboxSets[index];
	}

	public boolean moveX(float difX) {
		float newX = this.x + difX;
		// Clamps the offset so the last column stays inside the toolbox: with 16 sets the lower
		// limit is -16*150 + 1002 - 10 = -1408, and the upper limit is 0.
		if(newX < -toolboxSets.length * 150 + WIDTH - 10) {
			newX = -toolboxSets.length * 150 + WIDTH - 10;
		} else if(newX > 0) {
			newX = 0;
		}
		boolean changed = false;
		// Reports true only when the offset really moved, so scrolling past a limit does not
		// trigger a redraw.
		if(this.x != newX) {
			this.x = newX;
			changed = true;
		}
		return changed;
	}
	
	public void setIndex(float x) {
		// Maps a touch x to a column. With offset -300 and touch 420, (420 + 300) / 150 = 4.8,
		// which truncates to column 4; out-of-range results are clamped to the first or last
		// column.
		setIndex = (int) ((x - this.x) / 150.0f);
		if(setIndex < 0) {
			setIndex = 0;
		} else if(setIndex >= toolboxSets.length) {
			setIndex = toolboxSets.length - 1;
		}
	}

	public boolean move(float difX, float difY) {
		boolean updated = false;
		// Returns true for any nonzero delta, even when both moves are clamped; the changed flag
		// is ORed so a pending redraw is not lost.
		if(difX != 0 || difY != 0) {
			changed |= moveX(difX);
			changed |= toolboxSets[setIndex].moveY(difY);
			updated = true;
		}
		return updated;
	}

	public Brick getBrick(float y) {
		// Uses the active column's own scroll. With y = 320 and column y = -150, (320 + 150) / 150
		// = 3.13, which gives brick 3. The cast truncates toward zero, so a point just above the
		// column also yields 0.
		int index = (int) ((y - toolboxSets[setIndex].getY()) / 150.0f);
		return (index >= 0 && index < toolboxSets[setIndex].size()) ? toolboxSets[setIndex].getBrick(index) : null;
	}

	public void refresh() {
		// Only flags the composite for repainting; a column's cached bitmap is kept until its own
		// refresh.
		changed = true;
	}

	public void load(BufferedReader reader) throws Exception {
		// Four hex digits are read as a 16-bit two's-complement value, for example "FA80" = 64128,
		// which becomes -1408.
		x = Integer.parseInt(MainView.readLimitedString(reader, 4), 16);
		if(x >= 32768)
			x -= 65536;
		// Re-clamps the loaded offset to the current column count.
		moveX(0);
		for(int i = 0; i < toolboxSets.length; i++)
			toolboxSets[i].load(reader);
	}

	public void save(BufferedWriter writer) throws IOException {
		int x = Math.round(this.x);
		// Negative offsets are stored as 65536 + x, so -1408 is written as FA80, matching load.
		if(x < 0)
			x += 65536;
		writer.write(String.format(Locale.getDefault(), "%04X", x));
		for(int i = 0; i < toolboxSets.length; i++)
			toolboxSets[i].save(writer);
	}

	public void loadOld(DataInputStream in) throws IOException {
		// The older binary format stores the offset as a plain 32-bit int, followed by every
		// column in the same order saveOld writes them.
		x = in.readInt();
		moveX(0);
		for(int i = 0; i < toolboxSets.length; i++)
			toolboxSets[i].loadOld(in);
	}

	public void saveOld(DataOutputStream out) throws IOException {
		// Adds 0.5 and truncates toward zero rather than using Math.round as save does.
		out.writeInt((int)(this.x + 0.5f));
		for(int i = 0; i < toolboxSets.length; i++)
			toolboxSets[i].saveOld(out);
	}
}
