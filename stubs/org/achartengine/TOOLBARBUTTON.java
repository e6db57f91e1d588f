/*
 * Stand-in for the chart library's TOOLBARBUTTON: a small replacement written from the app's
 * callers (ChartToolbars, GraphicalView), not taken from any published library source. The icons
 * are plain placeholders drawn on a Canvas: one solid shape per button in a colour of its own,
 * with a word for what the button does.
 */
package org.achartengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The chart toolbar's buttons with their icons for the up, down and disabled states, each
 * AChartRes.mToolbarIconWidth x mToolbarIconHeight. The icons are made when the enum is first
 * used, so AChartRes.setInstance() must have run before.
 */
public enum TOOLBARBUTTON {
	TBB_POINT(0xFF9CCC65, "point"),
	TBB_CAPTURE(0xFF4FC3F7, "shot"),
	TBB_MOVE(0xFFFFB74D, "move"),
	TBB_ZOOM_FIT(0xFFBA68C8, "fit"),
	TBB_SELECTION(0xFFFFF176, "select"),
	TBB_DELETE(0xFFE57373, "erase"),
	TBB_ANALYZE(0xFF4DB6AC, "stats"),
	TBB_GARBAGE(0xFFF06292, "trash"),
	TBB_TABLE(0xFF90A4AE, "table"),
	TBB_SETTING(0xFFA1887F, "setup"),
	TBB_ZOOM_IN(0xFF7986CB, "in"),
	TBB_ZOOM_OUT(0xFF9575CD, "out"),
	TBB_SCON_LEFT(0xFFDCE775, "left"),
	TBB_SCON_RIGHT(0xFF4DD0E1, "right"),
	TBB_10(0xFFFFD54F, "10"),
	TBB_PEN(0xFFFF8A65, "pen");

	// Up: the button's colour on the light toolbar. Down: the same on a dark frame. Disabled: the
	// colour faded, its word grey.
	private static final int BACKGROUND_UP = 0xFFDCDCDC;
	private static final int BACKGROUND_DOWN = 0xFF303030;
	private static final int WORD = 0xFF101010;
	private static final int WORD_DISABLED = 0xFF606060;

	public final Bitmap mScaledBitmapUp;
	public final Bitmap mScaledBitmapDown;
	public final Bitmap mScaledBitmapDisable;

	TOOLBARBUTTON(int color, String word) {
		int faded = Color.rgb((Color.red(color) + 2 * 0xF0) / 3, (Color.green(color) + 2 * 0xF0) / 3, (Color.blue(color) + 2 * 0xF0) / 3);
		mScaledBitmapUp = makeIcon(BACKGROUND_UP, color, word, WORD);
		mScaledBitmapDown = makeIcon(BACKGROUND_DOWN, color, word, WORD);
		mScaledBitmapDisable = makeIcon(BACKGROUND_UP, faded, word, WORD_DISABLED);
	}

	/**
	 * An opaque icon: the background with a rounded square of the given colour in the middle and
	 * the word across it, as large as the square's width allows.
	 */
	private static Bitmap makeIcon(int background, int color, String word, int wordColor) {
		int w = AChartRes.getInstance().mToolbarIconWidth;
		int h = AChartRes.getInstance().mToolbarIconHeight;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(background);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		float inset = Math.max(1, w / 12f);
		canvas.drawRoundRect(inset, inset, w - inset, h - inset, inset, inset, paint);
		paint.setColor(wordColor);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(h * 0.4f);
		float room = w - 2 * inset;
		if (paint.measureText(word) > room) {
			paint.setTextSize(paint.getTextSize() * room / paint.measureText(word));
		}
		canvas.drawText(word, w / 2f, (h - paint.ascent() - paint.descent()) / 2f, paint);
		return bitmap;
	}
}
