/*
 * Stand-in for the chart library's XYMultipleSeriesRenderer: a small replacement written from the
 * app's callers (ChartViewFragment, GraphicalView), not taken from any published library source.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Settings of one chart: titles, colours, what is shown and which gestures act, plus the axis
 * ranges. The series renderers are kept in the same order as the dataset's series. A range that
 * is NaN is fitted to the data when the chart is drawn; zooming and moving set it.
 */
public class XYMultipleSeriesRenderer {
	private final ArrayList<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();

	private String mChartTitle = "";
	private String mChartExplanation = "";
	private String mXasixTitle = "";
	private String mYTitle = "";
	private boolean mClickEnabled = false;
	private boolean mInScroll = false;
	private int mGridColor = Color.LTGRAY;
	private int mYLabels = 5;
	private boolean mShowGrid = false;
	private Paint.Align mYLabelsAlign = Paint.Align.RIGHT;
	private boolean mZoomButtonsVisible = false;
	private float mPointSize = 3f;
	private int mBackgroundColor = Color.WHITE;
	private boolean mApplyBackgroundColor = false;
	private int mMarginsColor = Color.rgb(240, 240, 240);
	private boolean mShowLegend = true;
	private boolean mShowAxes = true;
	private boolean mPanEnabled = true;
	private boolean mZoomXEnabled = true;
	private boolean mZoomYEnabled = true;

	private double mXMin = Double.NaN;
	private double mXMax = Double.NaN;
	private double[] mYMin = new double[0];
	private double[] mYMax = new double[0];

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public void removeSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.remove(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	/**
	 * One more than the highest scale number of the series renderers, at least 1.
	 */
	public int getScalesCount() {
		int count = 1;
		for (SimpleSeriesRenderer r : mRenderers) {
			if (r instanceof XYSeriesRenderer) {
				count = Math.max(count, ((XYSeriesRenderer) r).getScalenum() + 1);
			}
		}
		return count;
	}

	/**
	 * Fits the x range and the y ranges of scales 0 to scales-1 to the data again.
	 */
	public void initAxesRange(int scales) {
		mXMin = Double.NaN;
		mXMax = Double.NaN;
		ensureScales(scales);
		for (int i = 0; i < scales; i++) {
			mYMin[i] = Double.NaN;
			mYMax[i] = Double.NaN;
		}
	}

	/**
	 * Fits the y range of this scale to the data again.
	 */
	public void initAxesRangeForScale(int scale) {
		ensureScales(scale + 1);
		mYMin[scale] = Double.NaN;
		mYMax[scale] = Double.NaN;
	}

	private void ensureScales(int scales) {
		if (mYMin.length < scales) {
			int old = mYMin.length;
			mYMin = Arrays.copyOf(mYMin, scales);
			mYMax = Arrays.copyOf(mYMax, scales);
			for (int i = old; i < scales; i++) {
				mYMin[i] = Double.NaN;
				mYMax[i] = Double.NaN;
			}
		}
	}

	public void setXRange(double min, double max) {
		mXMin = min;
		mXMax = max;
	}

	public double getXMin() {
		return mXMin;
	}

	public double getXMax() {
		return mXMax;
	}

	public void setYRange(int scale, double min, double max) {
		ensureScales(scale + 1);
		mYMin[scale] = min;
		mYMax[scale] = max;
	}

	public double getYMin(int scale) {
		return (scale < mYMin.length) ? mYMin[scale] : Double.NaN;
	}

	public double getYMax(int scale) {
		return (scale < mYMax.length) ? mYMax[scale] : Double.NaN;
	}

	public void setChartTitle(String title) {
		mChartTitle = (title == null) ? "" : title;
	}

	public String getChartTitle() {
		return mChartTitle;
	}

	public void setChartExplanation(String explanation) {
		mChartExplanation = (explanation == null) ? "" : explanation;
	}

	public String getChartExplanation() {
		return mChartExplanation;
	}

	public void setXasixTitle(String title) {
		mXasixTitle = (title == null) ? "" : title;
	}

	public String getXasixTitle() {
		return mXasixTitle;
	}

	/** Drawn over the first scale when none of its series has a unit. */
	public void setYTitle(String title) {
		mYTitle = (title == null) ? "" : title;
	}

	public String getYTitle() {
		return mYTitle;
	}

	/** Taps show values and open the title, explanation and note editors. */
	public void setClickEnabled(boolean enabled) {
		mClickEnabled = enabled;
	}

	public boolean isClickEnabled() {
		return mClickEnabled;
	}

	/** The chart sits in a scrolling parent, which must not take over the chart's own gestures. */
	public void setInScroll(boolean inScroll) {
		mInScroll = inScroll;
	}

	public boolean isInScroll() {
		return mInScroll;
	}

	public void setGridColor(int color) {
		mGridColor = color;
	}

	public int getGridColor() {
		return mGridColor;
	}

	/** About how many labels each y scale gets. */
	public void setYLabels(int count) {
		mYLabels = count;
	}

	public int getYLabels() {
		return mYLabels;
	}

	public void setShowGrid(boolean show) {
		mShowGrid = show;
	}

	public boolean isShowGrid() {
		return mShowGrid;
	}

	public void setYLabelsAlign(Paint.Align align) {
		mYLabelsAlign = align;
	}

	public Paint.Align getYLabelsAlign() {
		return mYLabelsAlign;
	}

	/** Kept for the caller; the toolbar decides which zoom buttons exist. */
	public void setZoomButtonsVisible(boolean visible) {
		mZoomButtonsVisible = visible;
	}

	public void setPointSize(float size) {
		mPointSize = size;
	}

	public float getPointSize() {
		return mPointSize;
	}

	/** Colour of the plot area, used when setApplyBackgroundColor(true). */
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	/** Colour around the plot area. */
	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public int getMarginsColor() {
		return mMarginsColor;
	}

	public void setShowLegend(boolean show) {
		mShowLegend = show;
	}

	public boolean isShowLegend() {
		return mShowLegend;
	}

	public void setShowAxes(boolean show) {
		mShowAxes = show;
	}

	public boolean isShowAxes() {
		return mShowAxes;
	}

	/** True lets a drag in point mode move the chart; the move button moves it in any case. */
	public void setPanEnabled(boolean enabled) {
		mPanEnabled = enabled;
	}

	public boolean isPanEnabled() {
		return mPanEnabled;
	}

	/** Which axes a pinch zooms. */
	public void setZoomEnabled(boolean x, boolean y) {
		mZoomXEnabled = x;
		mZoomYEnabled = y;
	}

	public boolean isZoomXEnabled() {
		return mZoomXEnabled;
	}

	public boolean isZoomYEnabled() {
		return mZoomYEnabled;
	}
}
