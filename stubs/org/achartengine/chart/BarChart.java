/*
 * Stand-in for the chart library's BarChart: a small replacement written from the app's callers
 * (ChartViewFragment), not taken from any published library source.
 */
package org.achartengine.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Bar chart: a bar from 0 to y at each x, the bars of the drawn series side by side.
 */
public class BarChart extends XYChart {
	public enum Type {
		DEFAULT
	}

	private final Type mType;
	/** x distance between neighbouring points, measured at each draw. */
	private double mSpacing = 1;

	public BarChart(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(context, dataset, renderer);
		mType = type;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		synchronized (mDataset) {
			mSpacing = measureSpacing();
			super.draw(canvas, x, y, width, height, paint);
		}
	}

	/** The x span of the longest drawn series divided by its number of gaps, 1 for one point. */
	private double measureSpacing() {
		int count = Math.min(mDataset.getSeriesCount(), mRenderer.getSeriesRendererCount());
		double spacing = 1;
		int most = 1;
		for (int i = 0; i < count; i++) {
			XYSeries series = mDataset.getSeriesAt(i);
			int n = series.getItemCount();
			if (isPlotted(i) && n > most) {
				double span = Math.abs(series.getX(n - 1) - series.getX(0));
				if (span > 0) {
					most = n;
					spacing = span / (n - 1);
				}
			}
		}
		return spacing;
	}

	@Override
	protected double getXPadding(double min, double max) {
		return mSpacing / 2;
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, int seriesIndex, XYSeries series,
			XYSeriesRenderer renderer, int scale) {
		int bars = 0;
		int rank = 0;
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			if (isPlotted(i)) {
				if (i == seriesIndex) {
					rank = bars;
				}
				bars++;
			}
		}
		float width = (float) (mSpacing * getPlotRect().width() / (getXMax() - getXMin()) * 0.8 / bars);
		width = Math.max(width, 1);
		float base = toScreenY(Math.max(getYMin(scale), Math.min(0, getYMax(scale))), scale);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(renderer.getColor());
		int[] range = getVisibleRange(seriesIndex, series);
		for (int k = range[0]; k <= range[1]; k++) {
			double vy = series.getY(k);
			if (Double.isNaN(vy)) {
				continue;
			}
			float left = toScreenX(series.getX(k)) - width * bars / 2 + rank * width;
			float top = toScreenY(vy, scale);
			canvas.drawRect(left, Math.min(top, base), left + width, Math.max(top, base), paint);
		}
	}
}
