/*
 * Shows a compact snapshot panel with four sensor slots, A to D. onCreateView inflates the layout
 * and caches the slot layouts, value text views, message text, progress bar and add-sensor button,
 * and every later call uses these. onChangeSensor shows or hides each slot from the sensor array
 * and picks a status message; updateSnapshotValue then writes a value into one slot's text.
 * setGestureListener, setProgressBarVisibility and setAddSensorButtonEnabled need onCreateView to
 * have run first, while updateSnapshotValue and onChangeSensor log and return if the view is not
 * yet inflated.
 */
package com.ixvivik.kd;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.main.kdtesla.R;
import com.welsano.WELSANO;
import com.welsano.data.ScSensorInfo;

public class SnapshotSmallFragment extends Fragment implements ExperimentFragment.SnapshotView {
	/** snapshotsmallfragment 의 ui 중에 센서 갯수와 일치하는 TextView/LinearLayout 의 ID 만 담은 배열 */
	private static final int[] linearLayoutIds = { R.id.layout_snapshot_sa, R.id.layout_snapshot_sb, R.id.layout_snapshot_sc, R.id.layout_snapshot_sd };
	/** snapshotsmallfragment 의 ui 중에 센서 갯수와 일치하는 TextView/LinearLayout 의 ID 만 담은 배열 */
	private static final int[] textViewValueIds = { R.id.textView_snapshot_values_sa, R.id.textView_snapshot_values_sb, R.id.textView_snapshot_values_sc, R.id.textView_snapshot_values_sd };

	private View mView; // inflate 된 루트 View
	private GestureDetector mGestureDetector; // mView 에 터치이벤트 감지를 위한 리스너
	private LinearLayout[] mLinearLayouts;
	private TextView[] mTextViews;
	private TextView mTextViewMsg;
	private ProgressBar mProgressBar;
	private ImageButton mBtnAddWirelessSensor;

	public final String FRAGMENT_ID = "shapshot_small";
	MainActivity main = new MainActivity();

	public SnapshotSmallFragment() {

		// The arrays are sized here so they exist before onCreateView fills them; each new
		// inflation overwrites their entries.
		mLinearLayouts = new LinearLayout[linearLayoutIds.length];
		mTextViews = new TextView[textViewValueIds.length];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.snapshotsmallfragment, container, false);

		for (int i = 0; i < linearLayoutIds.length; i++)
			mLinearLayouts[i] = (LinearLayout) mView.findViewById(linearLayoutIds[i]);

		for (int i = 0; i < textViewValueIds.length; i++)
			mTextViews[i] = (TextView) mView.findViewById(textViewValueIds[i]);

		mTextViewMsg = (TextView) mView.findViewById(R.id.textView_snapshot_small_msg);
		mProgressBar = (ProgressBar) mView.findViewById(R.id.progressbar_snapshot_small);
		mBtnAddWirelessSensor = (ImageButton) mView.findViewById(R.id.button_add_wireless_sensor_small_snapshot);
		// The button starts hidden, and setAddSensorButtonEnabled is the only method shown that
		// reveals it.
		mBtnAddWirelessSensor.setVisibility(View.GONE);

		return mView;
	}

	@Override
	public void setGestureListener(GestureDetector.SimpleOnGestureListener listener) {
		// Only the first listener is installed; a later call keeps the existing detector and only
		// logs.
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(getActivity(), listener);

			mView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					Log.d("devA", "터치이벤트 ");
					// The touch counts as consumed only when the detector reports it handled the
					// event.
					return mGestureDetector.onTouchEvent(event);
				}
			});
		} else {
			Log.e("Critical", "SnapshotSmallFragment.setGestureListener // 가 두번 호출 되었다! 버그일 가능성이 높다!");
		}
	}

	@Override
	public void setProgressBarVisibility(int visibility) {
		// VISIBLE shows the bar and a background thread hides it again after about one second;
		// GONE and INVISIBLE both hide it with GONE; any other value throws.
		switch (visibility) {
		case View.VISIBLE:
			mProgressBar.setVisibility(View.VISIBLE);
			// 1초 후에 다시 숨긴다
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000);
						// View changes are posted to the UI thread; any exception from the sleep
						// or the hand-off is caught and ignored, and the bar then stays as it was.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								mProgressBar.setVisibility(View.GONE);
							}
						});
					} catch (Exception e) {
					}
				}
			}).start();

			break;

		case View.GONE:
		case View.INVISIBLE:
			mProgressBar.setVisibility(View.GONE);
			break;

		default:
			throw new IllegalArgumentException("잘못된 값이 들어왔습니다.");
		}

	}

	public void setAddSensorButtonEnabled(boolean enabled) {
		mBtnAddWirelessSensor.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	@Override
	public void updateSnapshotValue(int index, String value) {
		if (mView == null) {
			Log.e("Critical", "SnapshotSmallFragment.updateSnapshotValue // 아직 View 가 만들어지지 않았는데, 이 함수부터 호출되었다!");
			return;
		}
		// index must be 0 to 3, and the value replaces whatever the slot showed, including a
		// sensor name set by onChangeSensor.
		mTextViews[index].setText(value);
	}

	@Override
	public void onChangeSensor(ScSensorInfo[] infos, boolean isInterfaceConnected, boolean isSensorConnected, WELSANO sdk) {
		if (mView == null) {
			Log.e("Critical", "SnapshotSmallFragment.onChangeSensor // 아직 View 가 만들어지지 않았는데, 이 함수부터 호출되었다!");
			return;
		}

		boolean isAtLeast1Sensor = false;

		// A null array hides all four slots and leaves isAtLeast1Sensor false.
		if (infos == null) {
			for (int i = 0; i < 4; i++)
				mLinearLayouts[i].setVisibility(View.GONE);
		} else {
			// Four entries are read, so a non-null infos needs a length of at least four; each
			// non-null entry shows its slot and puts its sensor name into the value view.
			for (int i = 0; i < 4; i++) {
				LinearLayout layout = mLinearLayouts[i];
				TextView view = mTextViews[i];

				if (infos[i] == null) {
					layout.setVisibility(View.GONE);
				} else {
					layout.setVisibility(View.VISIBLE);
					view.setText(infos[i].BasicInfo.name);
					isAtLeast1Sensor = true;
				}
			}
		}

		// Message priority: the sharing text when main_master_slave_check is 2, then the interface
		// prompt, then the double-click hint when any slot is shown, else the connect-sensor
		// prompt; for example, a connected interface with four null entries gives the
		// connect-sensor prompt.
		if (main.main_master_slave_check == 2) {
			mTextViewMsg.setText(getText(R.string.experiment_Sharing));
		} else if (!isInterfaceConnected) {
			// 인터페이스를 연결하세요.
			mTextViewMsg.setText(getText(R.string.message_connect_interface));
		} else if (isAtLeast1Sensor) {
			// 더블클릭하세요.
			mTextViewMsg.setText(getText(R.string.message_change_doubleclick));
		} else {
			// 센서를 연결해주세요.
			mTextViewMsg.setText(getText(R.string.message_connect_sensor));
		}
	}
}
