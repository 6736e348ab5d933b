/*
 * Holds one vertical column of toolbox bricks with its own scroll position and a lazily built
 * bitmap of all its bricks. Toolbox places the column horizontally and calls draw, moveY and
 * getBrick on it. setBrick and refresh drop the cached image so the next draw rebuilds it. Only
 * bricks whose color is RANDOM carry saved state, and their order in the array defines the stream
 * layout.
 */
package pl.qualanix.edumatrix.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class ToolboxSet {

	private Brick[] bricks = null;
	private float y = 0.0f;
	
	private Bitmap bitmap = null;
	
	/**
	 * Cursor brick followed by six plain coloured bricks.
	 */
	public ToolboxSet() {
		bricks = new Brick[7];
		bricks[0] = new Brick(R.drawable.symbol_cursor, Brick.WOOD);
		bricks[1] = new Brick(Brick.RED);
		bricks[2] = new Brick(Brick.GREEN);
		bricks[3] = new Brick(Brick.BLUE);
		bricks[4] = new Brick(Brick.YELLOW);
		bricks[5] = new Brick(Brick.WHITE);
		bricks[6] = new Brick(Brick.BLACK);
	}
	
	/**
	 * Every id gets the same color; entries such as -1 are passed unchanged to Brick.
	 */
	public ToolboxSet(int[] array, int color) {
		bricks = new Brick[array.length];
		for(int i = 0; i < array.length; i++)
			bricks[i] = new Brick(array[i], color);
	}
	
	public int size() {
		return bricks.length;
	}
	
	public Brick getBrick(int i) {
		return bricks[i];
	}

	public void draw(Canvas c, int x, float scale) {
		if(bitmap == null) {
			// The image is built once: a brown background, with bricks every 150 units starting 10
			// units down and 10 units in, scaled by the first scale given.
			bitmap = Bitmap.createBitmap((int)(160.5f * scale), (int)((bricks.length * 150 + 10.5f) * scale), Bitmap.Config.ARGB_8888);
			Canvas temp = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(Color.rgb(128, 64, 32));
			paint.setStyle(Paint.Style.FILL);
			temp.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
			for(int i = 0; i < bricks.length; i++)
				bricks[i].draw(temp, 10.0f, i * 150 + 10, Brick.FLAT, scale);
		}
		// draw only when the set is at least partly inside the toolbox
		if(x > -160 && x < Toolbox.WIDTH)
			c.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(x * scale, this.y * scale, x * scale + bitmap.getWidth(), this.y * scale + bitmap.getHeight()), null);
	}

	public boolean moveY(float difY) {
		float newY = this.y + difY;
		// Keeps the column's bottom inside the toolbox height: for 9 bricks the limit is -9*150 +
		// 430 - 10 = -930, and the top limit is 0.
		if(newY < -bricks.length * 150 + Toolbox.HEIGHT - 10) {
			newY = -bricks.length * 150 + Toolbox.HEIGHT - 10;
		} else if(newY > 0) {
			newY = 0;
		}
		boolean changed = false;
		if(this.y != newY) {
			this.y = newY;
			changed = true;
		}
		return changed;
	}
	
	public float getY() {
		return y;
	}

	public void refresh() {
		// The rebuilt image appears only once Toolbox repaints its strip after a move or
		// Toolbox.refresh.
		bitmap = null;
	}

	public void setBrick(int i, Brick brick) {
		if(bricks[i] != brick) {
			Brick old = bricks[i];
			// A different object with the same id and color is not stored, and the existing brick
			// and image are kept.
			if(old == null || brick == null || old.getId() != brick.getId() || old.getColor() != brick.getColor()) {
				bitmap = null;
				bricks[i] = brick;
			}
		}
	}

	/**
	 * Only RANDOM bricks are persisted, so load must visit them in the same order as save.
	 */
	public void load(BufferedReader reader) throws Exception {
		// Decodes the same 16-bit hex form that save writes, then re-clamps it through moveY.
		y = Integer.parseInt(MainView.readLimitedString(reader, 4), 16);
		if(y >= 32768)
			y -= 65536;
		moveY(0);
		for(int i = 0; i < bricks.length; i++)
			if(bricks[i].getColor() == Brick.RANDOM)
				bricks[i] = new Brick(Brick.read(reader));
	}

	public void save(BufferedWriter writer) throws IOException {
		int y = Math.round(this.y);
		if(y < 0)
			y += 65536;
		writer.write(String.format(Locale.getDefault(), "%04X", y));
		for(int i = 0; i < bricks.length; i++)
			if(bricks[i].getColor() == Brick.RANDOM)
				writer.write(bricks[i].toString());
	}

	/**
	 * In the older format only the id of a RANDOM brick is restored, and its existing color
	 * stays.
	 */
	public void loadOld(DataInputStream in) throws IOException {
		y = in.readInt();
		moveY(0);
		for(int i = 0; i < bricks.length; i++)
			if(bricks[i].getColor() == Brick.RANDOM)
				bricks[i].setId(in.readInt());
	}

	public void saveOld(DataOutputStream out) throws IOException {
		// Rounds by adding 0.5 and truncating, as Toolbox.saveOld does for the offset.
		out.writeInt((int)(this.y + 0.5f));
		for(int i = 0; i < bricks.length; i++)
			if(bricks[i].getColor() == Brick.RANDOM)
				out.writeInt(bricks[i].getId());
	}
}
