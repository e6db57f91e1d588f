/*
 * Stand-in for the chart library's XYChart: a small replacement written from the app's callers
 * (TeslaProject, SoundWaveChartDraw, ChartViewFragment, GraphicalView), not taken from any
 * published library source.
 */
package org.achartengine.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Locale;

import org.achartengine.AChartRes;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A chart with one x axis and one y axis per scale: even scales stand left of the plot, odd
 * scales right of it, scale 0 and 1 nearest. It keeps the plot rectangle and the ranges of its
 * last draw, to map between screen and values for touches.
 */
public abstract class XYChart extends AbstractChart {
	protected final Context mContext;
	private boolean mUpdateAllways = false;
	private final Rect mPlotRect = new Rect();
	private double mXMin = 0;
	private double mXMax = 1;
	private double[] mYMin = { 0 };
	private double[] mYMax = { 1 };
	private double mDataXMax = Double.NaN;
	private final ArrayList<RectF> mValueBoxes = new ArrayList<RectF>();

	protected XYChart(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(dataset, renderer);
		mContext = context;
	}

	/**
	 * From now on every draw fits the ranges to the data, whatever ranges the renderer holds.
	 */
	public void setUpdateAllways() {
		mUpdateAllways = true;
	}

	/** The value with digits decimals (0 to 10); '.' is the decimal separator. */
	public static String getLabelX(double value, int digits) {
		return format(value, digits);
	}

	/** The value with digits decimals (0 to 10); '.' is the decimal separator. */
	public static String getLabelY(double value, int digits) {
		return format(value, digits);
	}

	private static String format(double value, int digits) {
		int d = Math.max(0, Math.min(digits, 10));
		return String.format(Locale.US, "%." + d + "f", value);
	}

	/** x at which point index of the series is drawn. */
	protected double getPlotX(int seriesIndex, XYSeries series, int index) {
		return series.getX(index);
	}

	/** Number of points of the series that are drawn. */
	protected int getPlotCount(int seriesIndex, XYSeries series) {
		return series.getItemCount();
	}

	/** True when getPlotX grows with the index, so the visible points can be searched. */
	protected boolean isPlotXSorted(int seriesIndex, XYSeries series) {
		return series.isXSorted();
	}

	/** True when the series is drawn against the y scales. */
	public boolean isPlotted(int seriesIndex) {
		return isShown(seriesIndex);
	}

	@Override
	protected boolean isLegendItem(int index) {
		return isPlotted(index);
	}

	public String getXTitle() {
		return mRenderer.getXasixTitle();
	}

	/** Decimals of the x values: those of the first drawn series. */
	public int getXDigits() {
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			if (isPlotted(i)) {
				return mDataset.getSeriesAt(i).getXdigit() % 10;
			}
		}
		return 0;
	}

	/** Added to both ends of an x range fitted to the data. */
	protected double getXPadding(double min, double max) {
		return 0;
	}

	/** Draws one series; the canvas is clipped to the plot rectangle. */
	protected abstract void drawSeries(Canvas canvas, Paint paint, int seriesIndex, XYSeries series,
			XYSeriesRenderer renderer, int scale);

	public int getScaleOf(int seriesIndex) {
		SimpleSeriesRenderer r = mRenderer.getSeriesRendererAt(seriesIndex);
		return (r instanceof XYSeriesRenderer) ? ((XYSeriesRenderer) r).getScalenum() : 0;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		synchronized (mDataset) {
			AChartRes res = AChartRes.getInstance();
			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(mRenderer.getMarginsColor());
			canvas.drawRect(x, y, x + width, y + height, paint);
			int top = y + drawTitles(canvas, x, y, width, paint);
			int bottom = y + height - drawLegend(canvas, x, y + height, width, paint);
			calcRanges();

			int label = res.mLabelsTextSize;
			paint.setTextSize(label);
			top += label * 2;
			bottom -= label * 3;

			// Labels of each scale, and the width of its column.
			int scales = mYMin.length;
			double[][] ticks = new double[scales][];
			String[][] texts = new String[scales][];
			String[] titles = new String[scales];
			float[] colWidth = new float[scales];
			float leftWidth = 0;
			float rightWidth = 0;
			for (int s = 0; s < scales; s++) {
				double step = niceStep(mYMax[s] - mYMin[s], mRenderer.getYLabels());
				ticks[s] = ticks(mYMin[s], mYMax[s], step);
				int digits = Math.max(tickDecimals(step), Math.min(getYDigits(s), 6));
				texts[s] = new String[ticks[s].length];
				titles[s] = getScaleTitle(s);
				float w = Math.min(paint.measureText(titles[s]), width / 4f);
				for (int t = 0; t < ticks[s].length; t++) {
					texts[s][t] = getLabelY(ticks[s][t], digits);
					w = Math.max(w, paint.measureText(texts[s][t]));
				}
				colWidth[s] = w + label * 0.6f;
				if (s % 2 == 0) {
					leftWidth += colWidth[s];
				} else {
					rightWidth += colWidth[s];
				}
			}
			mPlotRect.set(Math.round(x + label / 2f + leftWidth), top,
					Math.round(x + width - label / 2f - rightWidth), bottom);
			if (mPlotRect.width() < 2 || mPlotRect.height() < 2) {
				mPlotRect.setEmpty();
				return;
			}
			if (mRenderer.isApplyBackgroundColor()) {
				paint.setColor(mRenderer.getBackgroundColor());
				canvas.drawRect(mPlotRect, paint);
			}

			double xStep = niceStep(mXMax - mXMin, Math.max(2, mPlotRect.width() / (label * 4)));
			double[] xTicks = ticks(mXMin, mXMax, xStep);
			int xDigits = Math.max(tickDecimals(xStep), getXDigits());

			if (mRenderer.isShowGrid()) {
				paint.setColor(mRenderer.getGridColor());
				paint.setStrokeWidth(1);
				for (double t : xTicks) {
					float px = toScreenX(t);
					canvas.drawLine(px, mPlotRect.top, px, mPlotRect.bottom, paint);
				}
				for (double t : ticks[0]) {
					float py = toScreenY(t, 0);
					canvas.drawLine(mPlotRect.left, py, mPlotRect.right, py, paint);
				}
			}

			// y labels, their unit over the column
			float leftEdge = mPlotRect.left;
			float rightEdge = mPlotRect.right;
			for (int s = 0; s < scales; s++) {
				float colLeft;
				Paint.Align align;
				float tx;
				if (s % 2 == 0) {
					leftEdge -= colWidth[s];
					colLeft = leftEdge;
					align = mRenderer.getYLabelsAlign();
				} else {
					colLeft = rightEdge;
					rightEdge += colWidth[s];
					align = Paint.Align.LEFT;
				}
				if (align == Paint.Align.LEFT) {
					tx = colLeft + label * 0.3f;
				} else if (align == Paint.Align.RIGHT) {
					tx = colLeft + colWidth[s] - label * 0.3f;
				} else {
					tx = colLeft + colWidth[s] / 2;
				}
				paint.setTextAlign(align);
				paint.setColor(getScaleColor(s, scales));
				for (int t = 0; t < ticks[s].length; t++) {
					canvas.drawText(texts[s][t], tx, toScreenY(ticks[s][t], s) + label / 3f, paint);
				}
				canvas.drawText(fit(titles[s], colWidth[s] + label, paint), tx, top - label / 3f, paint);
			}

			paint.setColor(TEXT_COLOR);
			paint.setTextAlign(Paint.Align.CENTER);
			int textSeries = getXTextSeries();
			if (textSeries < 0) {
				for (double t : xTicks) {
					canvas.drawText(getLabelX(t, xDigits), toScreenX(t), bottom + label * 1.2f, paint);
				}
			} else {
				// The x texts of the points in view, each whole, in the first row where it does not
				// overlap the one before (the title's row too when there is no title), else left out.
				XYSeries series = mDataset.getSeriesAt(textSeries);
				float[] end = { x, (getXTitle() == null || getXTitle().length() == 0) ? x : Float.MAX_VALUE };
				for (int k = 0; k < getPlotCount(textSeries, series); k++) {
					double vx = getPlotX(textSeries, series, k);
					String text = TableChart.getXText(series, k);
					float w = paint.measureText(text);
					float cx = Math.max(x + w / 2, Math.min(toScreenX(vx), x + width - w / 2));
					for (int row = 0; row < 2 && vx >= mXMin && vx <= mXMax; row++) {
						if (cx - w / 2 >= end[row]) {
							canvas.drawText(text, cx, bottom + label * (1.2f + 1.4f * row), paint);
							end[row] = cx + w / 2 + label / 4f;
							break;
						}
					}
				}
			}
			canvas.drawText(fit(getXTitle(), mPlotRect.width(), paint), mPlotRect.centerX(),
					bottom + label * 2.6f, paint);

			if (mRenderer.isShowAxes()) {
				paint.setStrokeWidth(2);
				canvas.drawLine(mPlotRect.left, mPlotRect.top, mPlotRect.left, mPlotRect.bottom, paint);
				canvas.drawLine(mPlotRect.left, mPlotRect.bottom, mPlotRect.right, mPlotRect.bottom, paint);
				if (scales > 1) {
					canvas.drawLine(mPlotRect.right, mPlotRect.top, mPlotRect.right, mPlotRect.bottom, paint);
				}
			}

			canvas.save();
			canvas.clipRect(mPlotRect);
			mValueBoxes.clear();
			int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
			for (int i = 0; i < count; i++) {
				if (isPlotted(i)) {
					int scale = Math.min(getScaleOf(i), scales - 1);
					drawSeries(canvas, paint, i, mDataset.getSeriesAt(i),
							(XYSeriesRenderer) mRenderer.getSeriesRendererAt(i), scale);
				}
			}
			canvas.restore();
		}
	}

	/**
	 * Sets the ranges of this draw: those the renderer holds, or else the data's own (y with 5%
	 * room at both ends), or 0 to 1 when there is no data.
	 */
	private void calcRanges() {
		int scales = mRenderer.getScalesCount();
		if (mYMin.length != scales) {
			mYMin = new double[scales];
			mYMax = new double[scales];
		}
		double dxMin = Double.POSITIVE_INFINITY;
		double dxMax = Double.NEGATIVE_INFINITY;
		double[] dyMin = new double[scales];
		double[] dyMax = new double[scales];
		java.util.Arrays.fill(dyMin, Double.POSITIVE_INFINITY);
		java.util.Arrays.fill(dyMax, Double.NEGATIVE_INFINITY);
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			if (!isPlotted(i)) {
				continue;
			}
			XYSeries series = mDataset.getSeriesAt(i);
			int scale = Math.min(getScaleOf(i), scales - 1);
			int n = getPlotCount(i, series);
			for (int k = 0; k < n; k++) {
				double vx = getPlotX(i, series, k);
				double vy = series.getY(k);
				if (Double.isNaN(vx) || Double.isInfinite(vx) || Double.isNaN(vy) || Double.isInfinite(vy)) {
					continue;
				}
				dxMin = Math.min(dxMin, vx);
				dxMax = Math.max(dxMax, vx);
				dyMin[scale] = Math.min(dyMin[scale], vy);
				dyMax[scale] = Math.max(dyMax[scale], vy);
			}
		}
		mDataXMax = (dxMax >= dxMin) ? dxMax : Double.NaN;

		double rxMin = mRenderer.getXMin();
		double rxMax = mRenderer.getXMax();
		if (mUpdateAllways || Double.isNaN(rxMin) || Double.isNaN(rxMax) || rxMax <= rxMin) {
			if (dxMax >= dxMin) {
				double pad = getXPadding(dxMin, dxMax);
				rxMin = dxMin - pad;
				rxMax = dxMax + pad;
			} else {
				rxMin = 0;
				rxMax = 1;
			}
			if (rxMax <= rxMin) {
				rxMin -= 1;
				rxMax += 1;
			}
		}
		mXMin = rxMin;
		mXMax = rxMax;

		for (int s = 0; s < scales; s++) {
			double ryMin = mRenderer.getYMin(s);
			double ryMax = mRenderer.getYMax(s);
			if (mUpdateAllways || Double.isNaN(ryMin) || Double.isNaN(ryMax) || ryMax <= ryMin) {
				if (dyMax[s] >= dyMin[s]) {
					double pad = (dyMax[s] - dyMin[s]) * 0.05;
					ryMin = dyMin[s] - pad;
					ryMax = dyMax[s] + pad;
				} else {
					ryMin = 0;
					ryMax = 1;
				}
				if (ryMax <= ryMin) {
					ryMin -= 1;
					ryMax += 1;
				}
			}
			mYMin[s] = ryMin;
			mYMax[s] = ryMax;
		}
	}

	/** The first drawn series when it has x texts, else -1. */
	private int getXTextSeries() {
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			if (isPlotted(i)) {
				return mDataset.getSeriesAt(i).isXTextvalue ? i : -1;
			}
		}
		return -1;
	}

	/** Decimals of the y values on a scale: those of its first series. */
	private int getYDigits(int scale) {
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			if (isPlotted(i) && getScaleOf(i) == scale) {
				return mDataset.getSeriesAt(i).getYdigit();
			}
		}
		return 0;
	}

	/** The unit of the first series on a scale; for scale 0 without unit, the renderer's y title. */
	private String getScaleTitle(int scale) {
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			if (isPlotted(i) && getScaleOf(i) == scale) {
				String unit = mDataset.getSeriesAt(i).getYunitdispstring();
				if (unit != null && unit.length() > 0) {
					return unit;
				}
			}
		}
		return (scale == 0) ? mRenderer.getYTitle() : "";
	}

	/** With several scales, each takes the colour of its first series, so they can be told apart. */
	private int getScaleColor(int scale, int scales) {
		if (scales > 1) {
			int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
			for (int i = 0; i < count; i++) {
				if (isPlotted(i) && getScaleOf(i) == scale) {
					return mRenderer.getSeriesRendererAt(i).getColor();
				}
			}
		}
		return TEXT_COLOR;
	}

	/** A step of 1, 2 or 5 times a power of ten giving about count steps over span. */
	private static double niceStep(double span, int count) {
		double raw = span / Math.max(1, count);
		if (!(raw > 0) || Double.isInfinite(raw)) {
			return 1;
		}
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double n = raw / mag;
		return ((n < 1.5) ? 1 : (n < 3) ? 2 : (n < 7) ? 5 : 10) * mag;
	}

	private static double[] ticks(double min, double max, double step) {
		double first = Math.ceil(min / step) * step;
		int n = (int) Math.floor((max - first) / step + 1e-9) + 1;
		n = Math.max(0, Math.min(n, 100));
		double[] t = new double[n];
		for (int i = 0; i < n; i++) {
			t[i] = first + i * step;
			if (Math.abs(t[i]) < step * 1e-9) {
				t[i] = 0;
			}
		}
		return t;
	}

	private static int tickDecimals(double step) {
		return (step >= 1) ? 0 : (int) Math.ceil(-Math.log10(step) - 1e-9);
	}

	/**
	 * Draws the series as a line; points in one pixel column become one vertical stroke, so long
	 * series stay quick. Markers and values are added when the visible points are far enough
	 * apart.
	 */
	protected void drawLines(Canvas canvas, Paint paint, int seriesIndex, XYSeries series,
			XYSeriesRenderer renderer, int scale) {
		int[] range = getVisibleRange(seriesIndex, series);
		if (range[0] > range[1]) {
			return;
		}
		paint.setColor(renderer.getColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(renderer.getLineWidth());
		Path path = new Path();
		boolean started = false;
		int col = Integer.MIN_VALUE;
		float colX = 0, first = 0, min = 0, max = 0, last = 0;
		for (int k = range[0]; k <= range[1]; k++) {
			double vx = getPlotX(seriesIndex, series, k);
			double vy = series.getY(k);
			if (Double.isNaN(vx) || Double.isNaN(vy)) {
				if (col != Integer.MIN_VALUE) {
					addColumn(path, started, colX, first, min, max, last);
				}
				started = false;
				col = Integer.MIN_VALUE;
				continue;
			}
			float px = toScreenX(vx);
			float py = toScreenY(vy, scale);
			if ((int) px == col) {
				min = Math.min(min, py);
				max = Math.max(max, py);
				last = py;
				continue;
			}
			if (col != Integer.MIN_VALUE) {
				started = addColumn(path, started, colX, first, min, max, last);
			}
			col = (int) px;
			colX = px;
			first = min = max = last = py;
		}
		if (col != Integer.MIN_VALUE) {
			addColumn(path, started, colX, first, min, max, last);
		}
		canvas.drawPath(path, paint);
		paint.setStyle(Paint.Style.FILL);

		int visible = range[1] - range[0] + 1;
		AChartRes res = AChartRes.getInstance();
		float size = mRenderer.getPointSize();
		boolean points = visible <= mPlotRect.width() / Math.max(size * 3, 1);
		boolean values = renderer.isDisplayChartValues()
				&& visible <= mPlotRect.width() / (res.mChartValuesTextSize * 3);
		if (!points && !values) {
			return;
		}
		paint.setTextSize(res.mChartValuesTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int k = range[0]; k <= range[1]; k++) {
			double vx = getPlotX(seriesIndex, series, k);
			double vy = series.getY(k);
			if (Double.isNaN(vx) || Double.isNaN(vy)) {
				continue;
			}
			float px = toScreenX(vx);
			float py = toScreenY(vy, scale);
			if (points) {
				paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
				canvas.drawRect(px - size, py - size, px + size, py + size, paint);
				paint.setStyle(Paint.Style.FILL);
			}
			if (values) {
				// Inside the plot, and left out where it would cover a value drawn before.
				String text = getLabelY(vy, series.getYdigit());
				float w = paint.measureText(text);
				float tx = Math.max(mPlotRect.left + 2 + w / 2, Math.min(px, mPlotRect.right - 2 - w / 2));
				float ty = Math.max(py - size - 4, mPlotRect.top + res.mChartValuesTextSize);
				RectF box = new RectF(tx - w / 2, ty - res.mChartValuesTextSize, tx + w / 2, ty);
				boolean free = true;
				for (RectF drawn : mValueBoxes) {
					free &= !RectF.intersects(drawn, box);
				}
				if (free) {
					canvas.drawText(text, tx, ty, paint);
					mValueBoxes.add(box);
				}
			}
		}
	}

	private static boolean addColumn(Path path, boolean started, float x, float first, float min,
			float max, float last) {
		if (started) {
			path.lineTo(x, first);
		} else {
			path.moveTo(x, first);
		}
		if (min != max) {
			path.lineTo(x, min);
			path.lineTo(x, max);
			path.lineTo(x, last);
		}
		return true;
	}

	/**
	 * First and last index worth drawing: for x sorted series the points inside the x range and
	 * one beyond each end, otherwise all.
	 */
	protected int[] getVisibleRange(int seriesIndex, XYSeries series) {
		int n = getPlotCount(seriesIndex, series);
		if (!isPlotXSorted(seriesIndex, series)) {
			return new int[] { 0, n - 1 };
		}
		int first = Math.max(0, series.lowerIndexOfX(mXMin) - 1);
		int last = Math.min(n - 1, series.lowerIndexOfX(mXMax));
		return new int[] { first, last };
	}

	public Rect getPlotRect() {
		return mPlotRect;
	}

	public double getXMin() {
		return mXMin;
	}

	public double getXMax() {
		return mXMax;
	}

	public int getScalesDrawn() {
		return mYMin.length;
	}

	public double getYMin(int scale) {
		return (scale < mYMin.length) ? mYMin[scale] : 0;
	}

	public double getYMax(int scale) {
		return (scale < mYMax.length) ? mYMax[scale] : 1;
	}

	/** Largest x drawn at the last draw, NaN without data. */
	public double getDataXMax() {
		return mDataXMax;
	}

	public float toScreenX(double x) {
		return (float) (mPlotRect.left + (x - mXMin) * mPlotRect.width() / (mXMax - mXMin));
	}

	public float toScreenY(double y, int scale) {
		return (float) (mPlotRect.bottom - (y - getYMin(scale)) * mPlotRect.height()
				/ (getYMax(scale) - getYMin(scale)));
	}

	public double toRealX(float x) {
		return mXMin + (x - mPlotRect.left) * (mXMax - mXMin) / mPlotRect.width();
	}

	public double toRealY(float y, int scale) {
		return getYMin(scale) + (mPlotRect.bottom - y) * (getYMax(scale) - getYMin(scale)) / mPlotRect.height();
	}

	public int getPlotCountAt(int seriesIndex) {
		return getPlotCount(seriesIndex, mDataset.getSeriesAt(seriesIndex));
	}

	public double getPlotXAt(int seriesIndex, int index) {
		return getPlotX(seriesIndex, mDataset.getSeriesAt(seriesIndex), index);
	}

	/** Index of the drawn point of the series nearest to x, -1 without points. */
	public int nearestIndex(int seriesIndex, double x) {
		XYSeries series = mDataset.getSeriesAt(seriesIndex);
		int n = getPlotCount(seriesIndex, series);
		if (n == 0) {
			return -1;
		}
		if (isPlotXSorted(seriesIndex, series)) {
			int k = Math.min(series.lowerIndexOfX(x), n - 1);
			if (k > 0 && Math.abs(series.getX(k - 1) - x) <= Math.abs(series.getX(k) - x)) {
				k--;
			}
			return k;
		}
		int best = 0;
		double dist = Double.POSITIVE_INFINITY;
		for (int k = 0; k < n; k++) {
			double d = Math.abs(getPlotX(seriesIndex, series, k) - x);
			if (d < dist) {
				dist = d;
				best = k;
			}
		}
		return best;
	}

	/**
	 * Deletes the points of the drawn series whose x lies between min and max. Returns how many
	 * were deleted.
	 */
	public int deleteXRange(double min, double max) {
		int deleted = 0;
		synchronized (mDataset) {
			int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
			for (int i = 0; i < count; i++) {
				if (!isPlotted(i)) {
					continue;
				}
				XYSeries series = mDataset.getSeriesAt(i);
				for (int k = getPlotCount(i, series) - 1; k >= 0; k--) {
					double vx = getPlotX(i, series, k);
					if (vx >= min && vx <= max) {
						series.remove(k);
						deleted++;
					}
				}
			}
		}
		return deleted;
	}
}
