/*
 * Stand-in for the chart library's AbstractChart: a small replacement written from the app's
 * callers (ChartViewFragment, GraphicalView), not taken from any published library source.
 */
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;

import org.achartengine.AChartRes;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Base of every chart: it draws into a rectangle of a Canvas, and it draws the title, the
 * explanation and the legend, whose places it keeps for hit tests.
 */
public abstract class AbstractChart {
	protected static final int TEXT_COLOR = 0xFF333333;

	protected final XYMultipleSeriesDataset mDataset;
	protected final XYMultipleSeriesRenderer mRenderer;
	private final Rect mTitleRect = new Rect();
	private final Rect mExplainRect = new Rect();

	protected AbstractChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		mDataset = dataset;
		mRenderer = renderer;
	}

	public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

	public XYMultipleSeriesDataset getDataset() {
		return mDataset;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return mRenderer;
	}

	public boolean isTitleHit(float x, float y) {
		return mTitleRect.contains((int) x, (int) y);
	}

	public boolean isExplanationHit(float x, float y) {
		return mExplainRect.contains((int) x, (int) y);
	}

	/**
	 * True when series index has a renderer that shows it.
	 */
	protected boolean isShown(int index) {
		if (index >= mRenderer.getSeriesRendererCount()) {
			return false;
		}
		SimpleSeriesRenderer r = mRenderer.getSeriesRendererAt(index);
		return !(r instanceof XYSeriesRenderer) || ((XYSeriesRenderer) r).IsShow;
	}

	/** True when series index has an entry in the legend. */
	protected boolean isLegendItem(int index) {
		return isShown(index);
	}

	/** "legend title (unit)", or the legend title alone when the series has no unit. */
	public static String getSeriesLabel(XYSeries series) {
		String unit = series.getYunitdispstring();
		String title = series.getLegendTitle();
		if (title == null) {
			title = "";
		}
		return (unit == null || unit.length() == 0) ? title : title + " (" + unit + ")";
	}

	/**
	 * Draws the title band and under it the explanation band across the top of the area. Both
	 * bands keep their height when empty, so they can be tapped to enter a text. Returns their
	 * height.
	 */
	protected int drawTitles(Canvas canvas, int x, int y, int width, Paint paint) {
		AChartRes res = AChartRes.getInstance();
		int titleHeight = res.mChartTitleTextSize * 4 / 3;
		int explainHeight = res.mChartExplanationTextSize * 3 / 2;
		mTitleRect.set(x, y, x + width, y + titleHeight);
		mExplainRect.set(x, y + titleHeight, x + width, y + titleHeight + explainHeight);

		paint.setColor(TEXT_COLOR);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(res.mChartTitleTextSize);
		canvas.drawText(fit(mRenderer.getChartTitle(), width, paint), x + width / 2f,
				y + res.mChartTitleTextSize, paint);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(res.mChartExplanationTextSize);
		canvas.drawText(fit(mRenderer.getChartExplanation(), width, paint), x + width / 2f,
				y + titleHeight + res.mChartExplanationTextSize, paint);
		return titleHeight + explainHeight;
	}

	/**
	 * Draws the legend as rows ending at bottom: a colour mark and the series label per entry.
	 * Returns the height used, 0 when the legend is hidden.
	 */
	protected int drawLegend(Canvas canvas, int x, int bottom, int width, Paint paint) {
		if (!mRenderer.isShowLegend()) {
			return 0;
		}
		AChartRes res = AChartRes.getInstance();
		int size = res.mLegendTextSize;
		int rowHeight = size * 5 / 4;
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.LEFT);

		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<Integer> colors = new ArrayList<Integer>();
		int count = mDataset.getSeriesCount();
		for (int i = 0; i < count; i++) {
			if (isLegendItem(i)) {
				labels.add(fit(getSeriesLabel(mDataset.getSeriesAt(i)), width - size * 2, paint));
				colors.add(mRenderer.getSeriesRendererAt(i).getColor());
			}
		}
		if (labels.isEmpty()) {
			return 0;
		}
		// Place the entries in rows first, to know how many rows there are.
		float[] px = new float[labels.size()];
		int[] row = new int[labels.size()];
		float cx = 0;
		int rows = 1;
		for (int i = 0; i < labels.size(); i++) {
			float w = size * 1.5f + paint.measureText(labels.get(i)) + size;
			if (cx > 0 && cx + w > width) {
				cx = 0;
				rows++;
			}
			px[i] = cx;
			row[i] = rows - 1;
			cx += w;
		}
		int height = rows * rowHeight + size / 4;
		int top = bottom - height;
		for (int i = 0; i < labels.size(); i++) {
			float lx = x + size / 2f + px[i];
			float ly = top + row[i] * rowHeight + size;
			paint.setColor(colors.get(i));
			canvas.drawRect(lx, ly - size * 0.6f, lx + size, ly - size * 0.2f, paint);
			paint.setColor(TEXT_COLOR);
			canvas.drawText(labels.get(i), lx + size * 1.5f, ly, paint);
		}
		return height;
	}

	/** The text cut to fit width, with "..." when cut. */
	protected static String fit(String text, float width, Paint paint) {
		if (text == null) {
			return "";
		}
		if (paint.measureText(text) <= width) {
			return text;
		}
		int n = paint.breakText(text, true, Math.max(0, width - paint.measureText("...")), null);
		return text.substring(0, n) + "...";
	}
}
