/*
 * Stand-in for the chart library's TimeSeries: a small replacement written from the app's callers
 * (ChartViewFragment), not taken from any published library source.
 */
package org.achartengine.model;

/**
 * A series whose x values are times in seconds.
 */
public class TimeSeries extends XYSeries {
	private static final long serialVersionUID = -4383206711416306839L;

	public TimeSeries(String title) {
		super(title);
	}
}
