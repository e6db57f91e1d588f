/*
 * Stand-in for the chart library's XxYyChart: a small replacement written from the app's callers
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
 * Line chart of one series against another. In XxYy mode the y values of the dataset's x axis
 * series (getXAxisIndex()) give the x of every other series, point by point at the same index;
 * that series itself is not drawn. Otherwise it draws each series over its own x values.
 */
public class XxYyChart extends XYChart {
	private boolean mXxYychart = false;

	public XxYyChart(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context, dataset, renderer);
	}

	public void setXxYychart(boolean xxyy) {
		mXxYychart = xxyy;
	}

	/** The x axis series, or null when not in XxYy mode or the index names no series. */
	private XYSeries getSource() {
		int index = mDataset.getXAxisIndex();
		if (!mXxYychart || index < 0 || index >= mDataset.getSeriesCount()) {
			return null;
		}
		return mDataset.getSeriesAt(index);
	}

	@Override
	public boolean isPlotted(int seriesIndex) {
		return super.isPlotted(seriesIndex) && !(getSource() != null && seriesIndex == mDataset.getXAxisIndex());
	}

	@Override
	protected int getPlotCount(int seriesIndex, XYSeries series) {
		XYSeries source = getSource();
		return (source == null) ? series.getItemCount() : Math.min(series.getItemCount(), source.getItemCount());
	}

	@Override
	protected double getPlotX(int seriesIndex, XYSeries series, int index) {
		XYSeries source = getSource();
		return (source == null) ? series.getX(index) : source.getY(index);
	}

	@Override
	protected boolean isPlotXSorted(int seriesIndex, XYSeries series) {
		return getSource() == null && series.isXSorted();
	}

	@Override
	public String getXTitle() {
		XYSeries source = getSource();
		return (source == null) ? super.getXTitle() : getSeriesLabel(source);
	}

	@Override
	public int getXDigits() {
		XYSeries source = getSource();
		return (source == null) ? super.getXDigits() : source.getYdigit();
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, int seriesIndex, XYSeries series,
			XYSeriesRenderer renderer, int scale) {
		drawLines(canvas, paint, seriesIndex, series, renderer, scale);
	}

	/**
	 * In XxYy mode a point is one index across all series, so the indices whose x lies in the
	 * range are deleted from every series.
	 */
	@Override
	public int deleteXRange(double min, double max) {
		XYSeries source = getSource();
		if (source == null) {
			return super.deleteXRange(min, max);
		}
		int deleted = 0;
		synchronized (mDataset) {
			for (int k = source.getItemCount() - 1; k >= 0; k--) {
				double vx = source.getY(k);
				if (vx < min || vx > max) {
					continue;
				}
				for (int i = 0; i < mDataset.getSeriesCount(); i++) {
					XYSeries series = mDataset.getSeriesAt(i);
					if (k < series.getItemCount()) {
						series.remove(k);
					}
				}
				deleted++;
			}
		}
		return deleted;
	}
}
