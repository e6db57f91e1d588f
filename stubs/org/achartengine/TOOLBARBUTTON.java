/*
 * Stand-in for the chart library's TOOLBARBUTTON: a small replacement written from the app's
 * callers (ChartToolbars, GraphicalView), not taken from any published library source. The icons
 * are plain placeholders: one solid shape per button, drawn on a Canvas.
 */
package org.achartengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The chart toolbar's buttons with their icons for the up, down and disabled states, each
 * AChartRes.mToolbarIconWidth x mToolbarIconHeight. The icons are made when the enum is first
 * used, so AChartRes.setInstance() must have run before.
 */
public enum TOOLBARBUTTON {
	// sides of the shape (0 = circle), turn in degrees, width and height as part of the icon
	TBB_POINT(0, 0, 0.4f, 0.4f),
	TBB_CAPTURE(4, 45, 0.8f, 0.6f),
	TBB_MOVE(4, 0, 0.8f, 0.8f),
	TBB_ZOOM_FIT(8, 22.5f, 0.8f, 0.8f),
	TBB_SELECTION(3, -90, 0.8f, 0.8f),
	TBB_DELETE(3, 90, 0.8f, 0.8f),
	TBB_ANALYZE(5, -90, 0.8f, 0.8f),
	TBB_GARBAGE(4, 45, 0.5f, 0.8f),
	TBB_TABLE(4, 45, 0.8f, 0.4f),
	TBB_SETTING(6, 0, 0.8f, 0.8f),
	TBB_ZOOM_IN(0, 0, 0.8f, 0.8f),
	TBB_ZOOM_OUT(4, 45, 0.8f, 0.2f),
	TBB_SCON_LEFT(3, 180, 0.8f, 0.8f),
	TBB_SCON_RIGHT(3, 0, 0.8f, 0.8f),
	TBB_10(10, 0, 0.8f, 0.8f),
	TBB_PEN(4, 45, 0.2f, 0.8f);

	private static final int BACKGROUND = 0xFFDCDCDC;
	private static final int UP = 0xFF404040;
	private static final int DOWN = 0xFF1E64DC;
	private static final int DISABLED = 0xFFB4B4B4;

	public final Bitmap mScaledBitmapUp;
	public final Bitmap mScaledBitmapDown;
	public final Bitmap mScaledBitmapDisable;

	TOOLBARBUTTON(int sides, float turn, float width, float height) {
		mScaledBitmapUp = makeIcon(sides, turn, width, height, UP);
		mScaledBitmapDown = makeIcon(sides, turn, width, height, DOWN);
		mScaledBitmapDisable = makeIcon(sides, turn, width, height, DISABLED);
	}

	/**
	 * An opaque icon: the toolbar colour with a regular shape of the given sides in the middle,
	 * stretched to width x height of the icon.
	 */
	private static Bitmap makeIcon(int sides, float turn, float width, float height, int color) {
		int w = AChartRes.getInstance().mToolbarIconWidth;
		int h = AChartRes.getInstance().mToolbarIconHeight;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(BACKGROUND);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		float rx = w * width / 2;
		float ry = h * height / 2;
		if (sides == 0) {
			canvas.drawOval(w / 2f - rx, h / 2f - ry, w / 2f + rx, h / 2f + ry, paint);
			return bitmap;
		}
		// A polygon inscribed in the unit circle, scaled so that it spans width x height.
		float[] px = new float[sides];
		float[] py = new float[sides];
		float minX = 1, maxX = -1, minY = 1, maxY = -1;
		for (int i = 0; i < sides; i++) {
			double a = Math.toRadians(turn + 360.0 * i / sides);
			px[i] = (float) Math.cos(a);
			py[i] = (float) Math.sin(a);
			minX = Math.min(minX, px[i]);
			maxX = Math.max(maxX, px[i]);
			minY = Math.min(minY, py[i]);
			maxY = Math.max(maxY, py[i]);
		}
		Path path = new Path();
		for (int i = 0; i < sides; i++) {
			float x = w / 2f - rx + (px[i] - minX) / (maxX - minX) * 2 * rx;
			float y = h / 2f - ry + (py[i] - minY) / (maxY - minY) * 2 * ry;
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.close();
		canvas.drawPath(path, paint);
		return bitmap;
	}
}
