package com.koreadigital.soundwave;

import org.achartengine.model.XYSeries;

/**
 * A pool of count series with the same title, shared by a producer and the view that draws them.
 * The drawer holds a read lock on one series while it draws; releaseReadLock frees it and may be
 * called when no lock is held.
 */
public class CircularSeriesArray {
	private final XYSeries[] mSeries;
	/** Index of the series held by the drawer, or -1. */
	private int mReadIndex = -1;

	public CircularSeriesArray(int count, String title) {
		mSeries = new XYSeries[count];
		for (int i = 0; i < count; i++) {
			mSeries[i] = new XYSeries(title);
		}
	}

	public synchronized void releaseReadLock() {
		mReadIndex = -1;
	}
}
