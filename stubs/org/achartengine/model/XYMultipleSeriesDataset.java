/*
 * Stand-in for the chart library's XYMultipleSeriesDataset: a small replacement written from the
 * app's callers (ChartViewFragment, SoundWaveChartDraw), not taken from any published library
 * source.
 */
package org.achartengine.model;

import java.util.ArrayList;

/**
 * The series of one chart. Charts lock on the dataset while they draw, so code that replaces
 * series can do it as one step by locking on it too.
 */
public class XYMultipleSeriesDataset {
	private final ArrayList<XYSeries> mSeries = new ArrayList<XYSeries>();
	/** Index of the series whose y values give the x axis of an XxYy chart. */
	private int mXAxisIndex = 0;
	/** True while the chart holds only the blank placeholder series. */
	public boolean IsEmpty = false;

	public synchronized void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public synchronized void addSeries(int index, XYSeries series) {
		mSeries.add(index, series);
	}

	public synchronized void removeSeries(int index) {
		mSeries.remove(index);
	}

	public synchronized int getSeriesCount() {
		return mSeries.size();
	}

	public synchronized XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}

	/** Compares by identity. */
	public synchronized boolean contains(XYSeries series) {
		for (XYSeries s : mSeries) {
			if (s == series) {
				return true;
			}
		}
		return false;
	}

	public int getXAxisIndex() {
		return mXAxisIndex;
	}
}
