/*
 * Stand-in for the chart library's TimeChart: a small replacement written from the app's callers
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
 * Line chart over time: x is the measuring time in seconds.
 */
public class TimeChart extends XYChart {

	public TimeChart(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context, dataset, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, int seriesIndex, XYSeries series,
			XYSeriesRenderer renderer, int scale) {
		drawLines(canvas, paint, seriesIndex, series, renderer, scale);
	}
}
