/*
 * Stand-in for the chart library's XYSeries: a small replacement written from the app's callers
 * (ChartViewFragment, TeslaProject), not taken from any published library source.
 */
package org.achartengine.model;

import android.graphics.Color;

import java.io.Serializable;

import org.achartengine.chart.PointStyle;

/**
 * One series of (x, y) points plus the sensor information the app keeps with it. Project files
 * serialize it. Points are only appended by add(); the arrays grow by doubling and never shrink,
 * so a drawing thread that read an older count still reads valid values.
 */
public class XYSeries implements Serializable {
	private static final long serialVersionUID = 5361547182733810243L;

	private String mTitle;
	private double[] mX = new double[16];
	private double[] mY = new double[16];
	private int mCount = 0;
	/** False once a point was added with an x smaller than the one before it. */
	private boolean mXSorted = true;

	/**
	 * Text shown instead of the x value of a point, or null. Kept at least as long as the point
	 * count, so it can be indexed for every point.
	 */
	public String[] mXvalueText = new String[16];
	/** True when the points carry x text values. */
	public boolean isXTextvalue = false;
	/** Input channel of the sensor, 0 to 3 for A to D. */
	public int mSensorChannel = -1;
	/** True for a series computed by analysis rather than measured. */
	public boolean IsAnalyze = false;
	/** Shown in the chart; copied into the series renderer when a chart is built. */
	public boolean IsShow = true;

	private int mScaleNumber = 0;
	private int mDependecyScaleNumber = -1;
	private String mXAxisTitle = "";
	private String mLegendTitle;
	private String mYunitdispstring = "";
	private String mYunitUID = "";
	private int mXdigit = 2;
	private int mYdigit = 2;
	private float mLineWidth = 3f;
	private int mLineColor = Color.BLUE;
	private PointStyle mPointStyle = PointStyle.SQUARE;

	public XYSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public synchronized void add(double x, double y) {
		if (mCount == mX.length) {
			int size = mX.length * 2;
			double[] nx = new double[size];
			double[] ny = new double[size];
			String[] nt = new String[size];
			System.arraycopy(mX, 0, nx, 0, mCount);
			System.arraycopy(mY, 0, ny, 0, mCount);
			System.arraycopy(mXvalueText, 0, nt, 0, Math.min(mCount, mXvalueText.length));
			mX = nx;
			mY = ny;
			mXvalueText = nt;
		}
		if (mCount > 0 && x < mX[mCount - 1]) {
			mXSorted = false;
		}
		mX[mCount] = x;
		mY[mCount] = y;
		mXvalueText[mCount] = null;
		mCount++;
	}

	/**
	 * Removes the point at index; later points move down by one.
	 */
	public synchronized void remove(int index) {
		System.arraycopy(mX, index + 1, mX, index, mCount - index - 1);
		System.arraycopy(mY, index + 1, mY, index, mCount - index - 1);
		System.arraycopy(mXvalueText, index + 1, mXvalueText, index, mCount - index - 1);
		mCount--;
		mXvalueText[mCount] = null;
	}

	public synchronized void clear() {
		mCount = 0;
		mXSorted = true;
		java.util.Arrays.fill(mXvalueText, null);
	}

	public synchronized int getItemCount() {
		return mCount;
	}

	public synchronized double getX(int index) {
		return mX[index];
	}

	public synchronized double getY(int index) {
		return mY[index];
	}

	public synchronized boolean isXSorted() {
		return mXSorted;
	}

	/**
	 * Index of the first point whose x is not below x (getItemCount() when there is none). Only
	 * meaningful when isXSorted().
	 */
	public synchronized int lowerIndexOfX(double x) {
		int lo = 0;
		int hi = mCount;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (mX[mid] < x) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	public int getScaleNumber() {
		return mScaleNumber;
	}

	public void setScaleNumber(int scale) {
		mScaleNumber = scale;
	}

	/**
	 * The scale the series is drawn on: an analysis series follows the scale it depends on, when
	 * it has one; every other series uses its own scale.
	 */
	public int getRealScaleNumber() {
		if (IsAnalyze && mDependecyScaleNumber >= 0) {
			return mDependecyScaleNumber;
		}
		return mScaleNumber;
	}

	public int getDependecyScaleNumber() {
		return mDependecyScaleNumber;
	}

	public void setDependecyScaleNumber(int scale) {
		mDependecyScaleNumber = scale;
	}

	public String getXAxisTitle() {
		return mXAxisTitle;
	}

	public void setXAxisTitle(String title) {
		mXAxisTitle = (title == null) ? "" : title;
	}

	/** The series title unless a separate legend title was given. */
	public String getLegendTitle() {
		return (mLegendTitle == null) ? mTitle : mLegendTitle;
	}

	public String getYunitdispstring() {
		return mYunitdispstring;
	}

	public void setYunitdispstring(String unit) {
		mYunitdispstring = unit;
	}

	public String getYunitUID() {
		return mYunitUID;
	}

	/** Series whose unit UID starts with another's share that series' Y scale. */
	public void setYunitUID(String uid) {
		mYunitUID = uid;
	}

	public int getXdigit() {
		return mXdigit;
	}

	public int getYdigit() {
		return mYdigit;
	}

	public void setYdigit(int digit) {
		mYdigit = digit;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public int getLineColor() {
		return mLineColor;
	}

	public void setLineColor(int color) {
		mLineColor = color;
	}

	public PointStyle getPointStyle() {
		return mPointStyle;
	}
}
