/*
 * Coordinates the experiment screen, which has a snapshot strip on top in either a large or a
 * small form and a chart fragment below. A double tap on either snapshot toggles the form, tells
 * the listener, and gives the chart the height that remains. Sensor changes that arrive before
 * onCreateView are stored in the init fields and replayed once the views exist. Chart operations
 * are forwarded to ChartViewFragment, which is set in onCreateView; calling them before then
 * throws.
 */
package com.ixvivik.kd;

import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.main.kdtesla.R;
import com.welsano.WELSANO;
import com.welsano.data.ScSensorInfo;
import com.ixvivik.kd.dialog.MeasureRunSetupDialog;

public class ExperimentFragment extends Fragment {



	public static final String FRAGMENT_ID = "experiment_frag";

	/**
	 * Its full_screen_height is written by updateGraphHeight and onAndroidDeviceRotated right
	 * before resizeView.
	 */
	public ChartViewFragment mChartFragment;

	private SnapshotLargeFragment mLargeFragment;
	private SnapshotSmallFragment mSmallFragment;

	private View mView;
	private LinearLayout mSmallLayout;
	private LinearLayout mLargeLayout;

	/**
	 * Decides which snapshot fragment is visible and which one updateSnapshotValue writes to.
	 */
	private boolean mLargeViewShow = false;
	/**
	 * The last nonzero measured heights. They serve as fallbacks when a layout reports 0 because
	 * it is GONE or not yet laid out.
	 */
	private int mSmallLayoutHeight;
	private int mLargeLayoutHeight;

	/**
	 * Notified on every showSnapShotFragment call, including the one at view creation, if a
	 * listener is already set by then.
	 */
	private ExperimentFragmentSnapshotDoubleTapListener mDoubleTapListener;

	/**
	 * Contract for the large and small snapshot fragments that this fragment forwards sensor
	 * changes, progress state and values to.
	 */
	public interface SnapshotView {
		public void setGestureListener(final GestureDetector.SimpleOnGestureListener listener);

		public void onChangeSensor(ScSensorInfo[] deviceSensors, boolean withInterface, boolean isSL2InnerSensorShow, final WELSANO sdk);

		public void setProgressBarVisibility(int visibility);

		public void updateSnapshotValue(int idx, String value);
	}

	public static interface ExperimentFragmentSnapshotDoubleTapListener {
		public void onSnapshotDoubleTap(boolean isLargeViewShow);
	}

	public void setSnapshotDoubleTapListener(ExperimentFragmentSnapshotDoubleTapListener listener) {
		mDoubleTapListener = listener;
	}

	public MeasureSetting.ChartType getCurrentChartType() {
		return mChartFragment.getCurrentChartType();
	}

	public void deleteLastChart() {
		mChartFragment.deleteLastChart();
	}

	// if view doesn't perform createView, this fields will be used.
	ScSensorInfo[] initSensors = null;
	boolean initInterfaceConnected = false;
	boolean initIsSL2InnerSensorShow = false;
	WELSANO initSDK = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.experimentfragment, container, false);

		// One listener is shared by both snapshot fragments, so a double tap on either one flips
		// the current form.
		GestureDetector.SimpleOnGestureListener gl = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				showSnapShotFragment(!mLargeViewShow);
				return true;
			}
		};

		mLargeLayout = (LinearLayout) mView.findViewById(R.id.layout_top_snapshot_large);
		mLargeFragment = ((SnapshotLargeFragment) getChildFragmentManager().findFragmentById(R.id.expfrag_top_snapshot_large));
		mLargeFragment.setGestureListener(gl);

		mSmallLayout = (LinearLayout) mView.findViewById(R.id.layout_top_snapshot_small);
		mSmallFragment = ((SnapshotSmallFragment) getChildFragmentManager().findFragmentById(R.id.expfrag_top_snapshot_small));
		mSmallFragment.setGestureListener(gl);

		mChartFragment = (ChartViewFragment) getChildFragmentManager().findFragmentById(R.id.expfrag_bottom_chart);

		// Starts in the small form, which also sets the initial chart height.
		showSnapShotFragment(false);

		// Replays any sensors buffered while mView was null. With nothing buffered it forwards
		// nulls and false.
		onSensorChanged(initSensors, initInterfaceConnected, initIsSL2InnerSensorShow, initSDK);

		return mView;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// These listeners are added on every resume. Each one waits until its layout has a nonzero
		// height, caches that height, recalculates the chart and then removes itself.
		mLargeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						mLargeLayoutHeight = mLargeLayout.getHeight() != 0 ? mLargeLayout.getHeight() : mLargeLayoutHeight;
						if (mLargeLayoutHeight != 0) {
							updateGraphHeight();
							mLargeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});

		mSmallLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						mSmallLayoutHeight = mSmallLayout.getHeight() != 0 ? mSmallLayout.getHeight() : mSmallLayoutHeight;
						if (mSmallLayoutHeight != 0) {
							updateGraphHeight();
							mSmallLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
	}

	private void showSnapShotFragment(boolean largeViewShow) {
		mLargeViewShow = largeViewShow;

		// Exactly one of the two layouts is visible at any time.
		mLargeLayout.setVisibility(mLargeViewShow ? View.VISIBLE : View.GONE);
		mSmallLayout.setVisibility(mLargeViewShow ? View.GONE : View.VISIBLE);

		if (mDoubleTapListener != null) {
			mDoubleTapListener.onSnapshotDoubleTap(largeViewShow);
		}
		updateGraphHeight();
	}

	private void updateGraphHeight() {
		// A layout that was just made VISIBLE may still report 0, so the cached height from a
		// previous layout pass is used instead.
		int snapshotHeight = (mLargeViewShow ? mLargeLayout.getHeight() : mSmallLayout.getHeight());
		if (snapshotHeight == 0) {
			snapshotHeight = mLargeViewShow ? mLargeLayoutHeight : mSmallLayoutHeight;
		}
		int fragmentHeight = mView.getHeight();

		// Example: fragment 1200, snapshot 300 and navigation bar 48 leave 852 for the chart.
		mChartFragment.full_screen_height = fragmentHeight - snapshotHeight - AppGlobalVar.getNavigationBarSize(getActivity());
		mChartFragment.resizeView(mChartFragment.full_screen_height);
	}

	/**
	 * On rotation the height comes from the display height minus the action bar and the snapshot,
	 * not from the fragment height. No cached fallback is used.
	 */
	public void onAndroidDeviceRotated() {
		if (mLargeLayout != null && mSmallLayout != null) {
			int snapshotHeight = mLargeViewShow ? mLargeLayout.getHeight() : mSmallLayout.getHeight();

			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			int actionBarSize = getActivity().getActionBar().getHeight();

			mChartFragment.full_screen_height = size.y - (actionBarSize + snapshotHeight);
			mChartFragment.resizeView(mChartFragment.full_screen_height);
		}
	}

	public boolean isSnapshotSizeLarge() {
		return mLargeViewShow;
	}

	/**
	 * Always read from the large fragment, whichever form is currently shown.
	 */
	public boolean[][] getVisibledMeasureByUnit() {
		return mLargeFragment.getVisibledMeasureByUnit();
	}

	public void setSnapshotCheckBoxEnabled(boolean enable) {
		if (mLargeFragment != null) {
			mLargeFragment.setCheckBoxEnabled(enable);
		}
	}

	public void setAddSensorButtonEnabled(boolean enable) {
		if (mLargeFragment != null) {
			mLargeFragment.setAddSensorButtonEnabled(enable);
		}
		if (mSmallFragment != null) {
			mSmallFragment.setAddSensorButtonEnabled(enable);
		}
	}

	/**
	 * If the view does not exist yet, only the latest arguments are kept; they overwrite any
	 * earlier buffered call.
	 */
	public void onSensorChanged(ScSensorInfo[] deviceSensors, boolean withInterface,
								boolean isSL2InnerSensorShow, final WELSANO sdk) {
		if (mView == null) {
			Log.e("kbm", "View 가 초기화 되지 않았는데 change_sensors 가 호출되었다!");
			initSensors = deviceSensors;
			initInterfaceConnected = withInterface;
			initIsSL2InnerSensorShow = isSL2InnerSensorShow;
			initSDK = sdk;
			return;
		}

		if (mLargeFragment != null) {
			mLargeFragment.onChangeSensor(deviceSensors, withInterface, isSL2InnerSensorShow, sdk);
		}
		if (mSmallFragment != null) {
			mSmallFragment.onChangeSensor(deviceSensors, withInterface, isSL2InnerSensorShow, sdk);
		}

		// mView is non-null here, so the buffer is always cleared after a delivered change. This
		// stops a later onCreateView from replaying stale sensors.
		if (mView != null) {
			initSensors = null;
			initInterfaceConnected = false;
			initIsSL2InnerSensorShow = false;
			initSDK = null;
		}
	}

	public void setProgressBarVisibility(int visibility) {
		if (mLargeFragment != null) {
			mLargeFragment.setProgressBarVisibility(visibility);
		}
		if (mSmallFragment != null) {
			mSmallFragment.setProgressBarVisibility(visibility);
		}
	}

	public void updateSnapshotValue(int idx, String smallSnapshotValue, String largeSnapshotValue) {
		if (mView == null) {
			Log.e("Critical", "View 가 초기화 되지 않았는데 change_sensors 가 호출되었다!");
			return;
		}

		// Only the visible fragment is updated. The hidden one keeps its last value until it
		// receives a later update.
		if (mLargeViewShow) {
			mLargeFragment.updateSnapshotValue(idx, largeSnapshotValue);
		} else {
			mSmallFragment.updateSnapshotValue(idx, smallSnapshotValue);
		}
	}

	public boolean loadChart(TeslaProject proj) {
		return mChartFragment.LoadChartviewFromProject(proj);
	}

	public boolean saveChart(TeslaProject proj) {
		return mChartFragment.GetChartViewinfomation(proj);
	}

	public void invalidateChart() {
		mChartFragment.Invalidatechart(true);
	}

	public void createChart(int chartCount) {
		mChartFragment.createChartView(chartCount);
	}

	public void onUpdateFinished() {
		mChartFragment.Updatafinish();
	}

	public boolean initChart(TeslaProject project, MeasureRunSetupDialog.MeasureChartSet chartSet, boolean measuring, MeasureSetting measureSetting) {
		return mChartFragment.updatechartByActivity(project, chartSet, measuring, measureSetting);
	}

	/**
	 * Forwards the check to the chart fragment.
	 */
	public boolean isBlankChartExistOrNoChart() {
		return mChartFragment.isBlankChartExistOrNochart();
	}
}
