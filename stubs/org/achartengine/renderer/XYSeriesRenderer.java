/*
 * Stand-in for the chart library's XYSeriesRenderer: a small replacement written from the app's
 * callers (ChartViewFragment), not taken from any published library source.
 */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/**
 * How one line, XY or bar series is drawn.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
	private boolean mFillPoints = false;
	private float mLineWidth = 1f;
	private boolean mDisplayChartValues = false;
	private PointStyle mPointStyle = PointStyle.SQUARE;
	/** The y scale the series is drawn against. */
	private int mScalenum = 0;
	/** False hides the series in the chart, the table and the legend. */
	public boolean IsShow = true;

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public boolean isFillPoints() {
		return mFillPoints;
	}

	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	/** Values are written next to the points when they are far enough apart to be read. */
	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}

	public boolean isDisplayChartValues() {
		return mDisplayChartValues;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setScalenum(int scale) {
		mScalenum = scale;
	}

	public int getScalenum() {
		return mScalenum;
	}
}
