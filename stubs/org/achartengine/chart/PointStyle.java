/*
 * Stand-in for the chart library's PointStyle: a small replacement written from the app's callers
 * (ChartViewFragment), not taken from any published library source.
 */
package org.achartengine.chart;

/**
 * Marker drawn at each point of a line series.
 */
public enum PointStyle {
	SQUARE
}
