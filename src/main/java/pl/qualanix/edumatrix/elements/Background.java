/*
 * Draws the button area of the screen into a bitmap the size given to the constructor, using
 * layout coordinates for a 1200-unit-wide design multiplied by width/1200. getBitmap paints a
 * brown fill and up/down arrow buttons, then, by MainView.getMenuNr(), six editing buttons (menu
 * 1), export and logout (menu 2) or an empty rounded frame, with drawButton rendering each
 * labelled button. The image is cached until clear() is called, except while a button is pressed,
 * when a new uncached bitmap is made on every call. enabledButtons only affects label colour.
 */
package pl.qualanix.edumatrix.elements;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import pl.qualanix.edumatrix.MainView;
import pl.qualanix.edumatrix.R;

public class Background {
	private Bitmap bitmap = null;
	private int width = 0;
	private int height = 0;
	/**
	 * Converts design units to pixels: a width of 600 gives 0.5, so x 1050 lands at 525 px.
	 */
	private float scale = 1.0f;
	/**
	 * Indexed by button number (drawButton uses 3 to 10); all start enabled, and indices outside
	 * 0..14 throw in the setter and getter.
	 */
	private boolean[] enabledButtons = new boolean[15];

	public Background(int width, int height) {
		this.width = width;
		this.height = height;
		scale = width / 1200.0f;
		for (int i = 0; i < enabledButtons.length; i++)
			enabledButtons[i] = true;
	}

	public void clear() {
		bitmap = null;
	}

	public Bitmap getBitmap() {
		int pressed = MainView.getInstance().getPressedButton();
		if (bitmap == null || pressed >= 0) { // W przypadku gdy naciśnięto któryś przyciski - nie przewiduję wielokrotnych przerysowań - tworzę zawsze nowy obrazek.
			Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			{
				Canvas canvas = new Canvas(bmp);
				Paint paintAlpha = new Paint();
				// Half opacity marks a pressed button; pressed 1 is the up arrow and 2 the down
				// arrow.
				paintAlpha.setAlpha(128);
				Paint paintBackground = new Paint();
				paintBackground.setColor(Color.rgb(96, 48, 24));
				canvas.drawRect(new Rect(0, 0, width, height), paintBackground);
				Resources resources = MainView.getInstance().getResources();
				Bitmap buttonUpBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_up);
				Bitmap buttonDownBitmap = BitmapFactory.decodeResource(resources, R.drawable.button_down);
				// Each arrow fills a 150-unit square at the right edge: up spans y 1278 to 1428,
				// down 1578 to 1728.
				canvas.drawBitmap(buttonUpBitmap, new Rect(0, 0, buttonUpBitmap.getWidth(), buttonUpBitmap.getHeight()), new RectF(1050 * scale, 1278 * scale, 1200 * scale, 1428 * scale), pressed == 1 ? paintAlpha : null);
				canvas.drawBitmap(buttonDownBitmap, new Rect(0, 0, buttonDownBitmap.getWidth(), buttonDownBitmap.getHeight()), new RectF(1050 * scale, 1578 * scale, 1200 * scale, 1728 * scale), pressed == 2 ? paintAlpha : null);
				switch (MainView.getMenuNr()) {
				case 1:
					drawButton(canvas, 20, 1278, 535, 1428, R.string.add_a_calculation_paper, 3);
					drawButton(canvas, 535, 1278, 1050, 1428, R.string.add_a_coordinate_system, 4);
					drawButton(canvas, 20, 1428, 535, 1578, R.string.remove_board, 5);
					drawButton(canvas, 535, 1428, 1050, 1578, R.string.remove_all_bricks, 6);
					drawButton(canvas, 20, 1578, 535, 1728, R.string.copy, 7);
					drawButton(canvas, 535, 1578, 1050, 1728, R.string.paste, 8);
					break;
				case 2:
					drawButton(canvas, 20, 1278, 535, 1428, R.string.export, 9);
					drawButton(canvas, 535, 1278, 1050, 1428, R.string.logout, 10);
					break;
				default:
					Paint paintBorder = new Paint();
					paintBorder.setStyle(Paint.Style.STROKE);
					paintBorder.setStrokeWidth(5 * scale);
					paintBorder.setAntiAlias(true);
					paintBorder.setColor(Color.rgb(192, 168, 120));
					canvas.drawRoundRect(new RectF(10 * scale, 1268 * scale, 1032 * scale, 1718 * scale), 15 * scale, 15 * scale, paintBorder);
					break;
				}
			}
			// Only an unpressed image is cached, so after release the cached one returns; callers
			// must call clear() after changing the menu or enabled buttons, or the old image is
			// kept.
			if (pressed < 0)
				bitmap = bmp;
			return bmp;
		} else
			return bitmap;
	}

	/**
	 * Coordinates are design units; buttonNr picks both the pressed highlight and the enabled
	 * colour.
	 */
	private void drawButton(Canvas canvas, float x1, float y1, float x2, float y2, int nameResource, int buttonNr) {
		int pressed = MainView.getInstance().getPressedButton();
		Paint paintAlpha = new Paint();
		paintAlpha.setAlpha(128);
		Resources resources = MainView.getInstance().getResources();
		Bitmap buttonBitmap = BitmapFactory.decodeResource(resources, R.drawable.button);
		Rect buttonSrc = new Rect(0, 0, buttonBitmap.getWidth(), buttonBitmap.getHeight());
		RectF buttonDest = new RectF(scale * x1, scale * y1, scale * x2, scale * y2);
		canvas.drawBitmap(buttonBitmap, buttonSrc, buttonDest, pressed == buttonNr ? paintAlpha : null);
		Paint paintFont = new Paint();
		// A disabled button is still drawn and can still show the pressed highlight; only its text
		// turns grey.
		paintFont.setColor((enabledButtons[buttonNr]) ? Color.BLACK : Color.rgb(144, 144, 144));
		paintFont.setAntiAlias(true);
		paintFont.setStyle(Paint.Style.FILL);
		paintFont.setTextAlign(Paint.Align.CENTER);
		paintFont.setTextSize(50 * scale);
		paintFont.setTypeface(Typeface.DEFAULT_BOLD);
		String string = resources.getString(nameResource);
		// Splits at the first newline only; any later newlines stay in the bottom line.
		if (string.contains("\n")) {
			String top = string.substring(0, string.indexOf('\n'));
			String bottom = string.substring(string.indexOf('\n') + 1);
			// Text is centred 9 units left of the button middle: for x 20..535 that is (555-18)/2
			// = 268.5 units, and for y 1278..1428 a single line sits on baseline (2706+10)/2 =
			// 1358, while two lines use 1333 and 1383.
			canvas.drawText(top, (x1 + x2 - 18) * scale / 2, (y1 + y2 - 40) * scale / 2, paintFont);
			canvas.drawText(bottom, (x1 + x2 - 18) * scale / 2, (y1 + y2 + 60) * scale / 2, paintFont);
		} else
			canvas.drawText(string, (x1 + x2 - 18) * scale / 2, (y1 + y2 + 10) * scale / 2, paintFont);
	}

	public void setButtonEnabled(int buttonNr, boolean enabled) {
		enabledButtons[buttonNr] = enabled;
	}

	public boolean isButtonEnabled(int buttonNr) {
		return enabledButtons[buttonNr];
	}
}
