/*
 * Stand-in for the chart library's SimpleSeriesRenderer: a small replacement written from the
 * app's callers (ChartViewFragment), not taken from any published library source.
 */
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * How one series is drawn: its colour.
 */
public class SimpleSeriesRenderer {
	private int mColor = Color.BLUE;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
}
