package com.ixvivik.kd.dialog;

/**
 * Asks, before a measurement run, where its data goes on the charts.
 */
public class MeasureRunSetupDialog {
	/**
	 * NEW_CHART: refill the blank charts or add a new one. OVERWRITE: add the new series to the
	 * current chart. CONTINUE: keep the current chart (a new chart only when the run starts a new
	 * activity).
	 */
	public enum MeasureChartSet {
		NEW_CHART,
		OVERWRITE,
		CONTINUE,
	}
}
