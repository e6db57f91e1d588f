/*
 * Shows up to four sensor channels, A to D, along with shared panels for interface status and
 * guidance messages. Each channel has a title, up to four unit value rows with their own enable
 * checkboxes, and its own action buttons. onCreateView inflates the layout and binds every view,
 * so it has to run before the other methods. onChangeSensor then decides, from the sensor info and
 * connection flags, which channels, buttons and messages are visible and which unit checkboxes
 * start checked. updateSnapshotValue fills a channel's unit rows from newline-separated text, and
 * getVisibledMeasureByUnit reports the checkbox states back.
 */
package com.ixvivik.kd;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.main.kdtesla.R;
import com.welsano.WELSANO;
import com.welsano.WirelessDevice;
import com.welsano.data.ScSensorInfo;
import com.welsano.enums.InterfaceType;

public class SnapshotLargeFragment extends Fragment implements ExperimentFragment.SnapshotView {
	MainActivity main = new MainActivity();

	/**
	 * These are parallel id tables in which index 0 to 3 is channel A to D. onCreateView uses the
	 * same index into each table to build one SnapshotLargeView.
	 */
	private static final int[] textViewTitleIds = {
		R.id.textView_A_title,
		R.id.textView_B_title,
		R.id.textView_C_title,
		R.id.textView_D_title,
	};
	private static final int[] textViewNameIds = {
		R.id.textView_A_name,
		R.id.textView_B_name,
		R.id.textView_C_name,
		R.id.textView_D_name,
	};
	private static final int[] linearLayoutIds = {
		R.id.layout_channel_A,
		R.id.layout_channel_B,
		R.id.layout_channel_C,
		R.id.layout_channel_D,
	};
	private static final int[] calibrationButtonIds = {
		R.id.snapshot_btn_calibration_a,
		R.id.snapshot_btn_calibration_b,
		R.id.snapshot_btn_calibration_c,
		R.id.snapshot_btn_calibration_d,
	};
	private static final int[] zeroSetButtonIds = {
		R.id.snapshot_btn_zeroset_a,
		R.id.snapshot_btn_zeroset_b,
		R.id.snapshot_btn_zeroset_c,
		R.id.snapshot_btn_zeroset_d,
	};
	private static final int[] manualButtonIds = {
		R.id.snapshot_btn_manual_a,
		R.id.snapshot_btn_manual_b,
		R.id.snapshot_btn_manual_c,
		R.id.snapshot_btn_manual_d,
	};
	private static final int[] sensorSetButtonIds = {
		R.id.snapshot_btn_setting_a,
		R.id.snapshot_btn_setting_b,
		R.id.snapshot_btn_setting_c,
		R.id.snapshot_btn_setting_d,
	};
	private static final int[] gageViewButtonIds = {
		R.id.snapshot_btn_gauge_a,
		R.id.snapshot_btn_gauge_b,
		R.id.snapshot_btn_gauge_c,
		R.id.snapshot_btn_gauge_d,
	};
	private static final int[] changeSensorCBIds = {
		R.id.cb_change_sensor_A,
		R.id.cb_change_sensor_B,
		R.id.cb_change_sensor_C,
		R.id.cb_change_sensor_D,
	};
	private static final int[] btnSensorIndividualDisconnectIds = {
		R.id.btn_disconnect_A,
		R.id.btn_disconnect_B,
		R.id.btn_disconnect_C,
		R.id.btn_disconnect_D,
	};

	private static final int[] btnDevelopModeIds = {
			R.id.snapshot_btn_develop_a,
			R.id.snapshot_btn_develop_b,
			R.id.snapshot_btn_develop_c,
			R.id.snapshot_btn_develop_d,
	};

    // 채널별-단위별 글씨뷰 아이디
	private static final int[][] unitViewIds = {
		{
			R.id.view_channel_A_unit1,
			R.id.view_channel_A_unit2,
			R.id.view_channel_A_unit3,
			R.id.view_channel_A_unit4,
		},
		{
			R.id.view_channel_B_unit1,
			R.id.view_channel_B_unit2,
			R.id.view_channel_B_unit3,
			R.id.view_channel_B_unit4,
		},
		{
			R.id.view_channel_C_unit1,
			R.id.view_channel_C_unit2,
			R.id.view_channel_C_unit3,
			R.id.view_channel_C_unit4,
		},
		{
			R.id.view_channel_D_unit1,
			R.id.view_channel_D_unit2,
			R.id.view_channel_D_unit3,
			R.id.view_channel_D_unit4,
		},
	};

	private View mView;
	/**
	 * Holds one entry per channel, A to D. All entries are null until onCreateView fills them, and
	 * every per-channel method indexes this array.
	 */
	private SnapshotLargeView[] mSnapshotLargeViews = new SnapshotLargeView[4];
	private GestureDetector mGestureDetector;
	private LinearLayout mLinearLayoutDeviceDisconnect,mLinearLayoutSL2InnerPanel;
	private TextView mdeviceinfoTextView,mdeviceinfoTextView2;
	private Button mdevicedisconnectbutton,mBtnAddWirelessSensor;

	private FrameLayout mLinearLayoutLargeMsg;
	private ImageView mLargeImageView;
	private TextView mLargeTextView;
	private LinearLayout mLinearLayoutDevice;

	private ProgressBar mProgressBar;

	/**
	 * Holds the views for one channel, with its unit rows in the order of that channel's row in
	 * unitViewIds.
	 */
	class SnapshotLargeView {
		private TextView mTextTitleView, mTextNameView;
		private ImageButton mCalibrationButton, mZeroSetButton, mSensorSetButton, mGageViewButton, mManualButton, mSensorIndividualDisconnectButton, mDevelopModeButton;
		private UnitView[] mUnitViews; // 단위별 글씨뷰
        private CheckBox mSensorChangeCheckBox;
		private LinearLayout mLinearLayout;

		SnapshotLargeView(
			TextView titleView,
			TextView nameView,
			LinearLayout[] unitViews,
			LinearLayout linearLayout,
			CheckBox sensorChangeCheckBox,
			ImageButton manualButton,
			ImageButton calibrationButton,
			ImageButton zeroSetButton,
			ImageButton sensorSetButton,
			ImageButton gageViewButton,
			ImageButton sensorIndividualDisconnectButton,
			ImageButton developModeButton

			) {
			mTextTitleView = titleView;
			mTextNameView = nameView;
			// Each unit row layout must contain unit_text_view and unit_enabled_checkbox children,
			// which are looked up inside that row.
			mUnitViews = new UnitView[unitViews.length];
			for (int i = 0; i < unitViews.length; i++) {
				mUnitViews[i] = new UnitView(
					unitViews[i],
					(TextView) unitViews[i].findViewById(R.id.unit_text_view),
					(CheckBox) unitViews[i].findViewById(R.id.unit_enabled_checkbox));
			}
			mLinearLayout = linearLayout;
			mSensorChangeCheckBox = sensorChangeCheckBox;
			mCalibrationButton = calibrationButton;
			mManualButton = manualButton;
			mZeroSetButton = zeroSetButton;
			mSensorSetButton = sensorSetButton;
			mGageViewButton = gageViewButton;
			mSensorIndividualDisconnectButton = sensorIndividualDisconnectButton;
			mDevelopModeButton = developModeButton;
		}

		/**
		 * Line k of the text goes to unit row k and makes it visible. Rows past the last line
		 * become INVISIBLE and keep their space, and lines beyond the number of rows are dropped.
		 * For "1.2 N\n0.12 kgf", rows 0 and 1 show and rows 2 and 3 hide. An empty text still
		 * splits into one empty string, so row 0 stays visible and blank.
		 */
		public void setUnitText(String text) {
			String[] unitTexts = text.split("\n");

			for (int i = 0; i < mUnitViews.length; i++) {
				if (i < unitTexts.length) {
					mUnitViews[i].mView.setVisibility(View.VISIBLE);
					mUnitViews[i].mUnitTextView.setText(unitTexts[i]);
				} else {
					mUnitViews[i].mView.setVisibility(View.INVISIBLE);
				}
			}
		}

		// 채널에 대해서, 단위별 얼마나 보여야하는지의 여부 검사
		public boolean[] getVisibledMeasureByUnit() {
			// Entry k is true when unit row k's checkbox is checked, whether or not the row itself
			// is visible.
			boolean[] enabledMeasureUnits = new boolean[mUnitViews.length];
			for (int i = 0; i < enabledMeasureUnits.length; i++) {
				enabledMeasureUnits[i] = mUnitViews[i].mEnabledMeasureCheckBox.isChecked();
			}
			return enabledMeasureUnits;
		}

		/**
		 * Resets every unit row to checked. onChangeSensor calls this first, so the per-sensor
		 * unchecking always starts from all checked.
		 */
		public void clearCheckBoxs() {
			for (int i = 0; i < mUnitViews.length; i++) {
				mUnitViews[i].mEnabledMeasureCheckBox.setChecked(true);
			}
		}

		class UnitView {
			private View mView;
			private TextView mUnitTextView;
			private CheckBox mEnabledMeasureCheckBox;

			UnitView(View view, TextView unitTextView, CheckBox enabledMeasureCheckBox) {
				mView = view;
				mUnitTextView = unitTextView;
				mEnabledMeasureCheckBox = enabledMeasureCheckBox;
			}
		}
	}

	public final String FRAGMENT_ID = "shapshot_large";

	/**
	 * Returns a four-by-four array for this layout, indexed as result[channel][unit] with channel
	 * 0 being A. onCreateView must have run first.
	 */
	public boolean[][] getVisibledMeasureByUnit() {
		boolean[][] result = new boolean[mSnapshotLargeViews.length][];
		for (int i = 0; i < result.length; i++) {
			result[i] = mSnapshotLargeViews[i].getVisibledMeasureByUnit();
		}
		return result;
	}

	public void setCheckBoxEnabled(boolean enabled) {
		// The catch covers calls made before onCreateView, when channel 0 is still null, so in
		// that case nothing is changed.
		try {
			for (int i = 0; i < mSnapshotLargeViews.length; i++) {
				mSnapshotLargeViews[i].mSensorChangeCheckBox.setEnabled(enabled);
			}
		} catch (NullPointerException e) {
			Log.e("SnapshotLargeFragment", "NullPointerException");
		}
	}
	// 추가 센서 버튼 활성화 / 비활성화
	public void setAddSensorButtonEnabled(boolean enabled) {
		for (int i = 0; i < mSnapshotLargeViews.length; i++) {
			// Disabling hides the per-channel disconnect buttons with GONE but the add-sensor
			// button with INVISIBLE, so only the add-sensor button keeps its space.
			mSnapshotLargeViews[i].mSensorIndividualDisconnectButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
		}
		mBtnAddWirelessSensor.setVisibility(!enabled ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void setGestureListener(GestureDetector.SimpleOnGestureListener listener) {
		// Only the first call installs a detector on the root view. Later calls are logged and
		// keep the first listener. mView must already exist.
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(getActivity(), listener);
			mView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return mGestureDetector.onTouchEvent(event);
				}
			});
		} else {
			Log.e("Critical", "setGestureListener 가 두번 호출 되었다! 버그일 가능성이 높다!");
		}
	}

	@Override
	public void setProgressBarVisibility(int visibility) {
		switch (visibility) {
		case View.VISIBLE:
			mProgressBar.setVisibility(View.VISIBLE);
			// VISIBLE shows the bar for about one second: a background thread sleeps 1000 ms, then
			// hides the bar on the UI thread. Any exception there is caught and ignored, including
			// one from getActivity() returning null after detach, and the bar is left as it is.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000); // 1초 쉼
						getActivity().runOnUiThread(new Runnable() {
							@Override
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
		// GONE and INVISIBLE both end as GONE, and any other value throws.
		case View.INVISIBLE:
			mProgressBar.setVisibility(View.GONE);
			break;
		default:
			throw new IllegalArgumentException("잘못된 값이 들어왔습니다.");
		}
	}

	@Override
	public void updateSnapshotValue(int channel_index, String unit_merger) {
		// Indices outside 0 to 3 are ignored. Trimming drops leading and trailing newlines, so no
		// blank row appears at either end.
		if (channel_index >= 0 && channel_index < mSnapshotLargeViews.length) {
			mSnapshotLargeViews[channel_index].setUnitText(unit_merger.trim());
		}
	}
	@Override
    public void onChangeSensor(ScSensorInfo[] sensorInfo, boolean isDeviceConnected, boolean isSensorConnected, WELSANO sdk) {
        // If this is called before onCreateView, it only logs and returns, and that state change
        // is never shown.
        if (mView == null) {
            Log.e("kbm",
                    "아직 View 가 만들어지지 않았는데, 이 함수부터 호출되었다!");
            return;
        }
		for(int i=0; i < mSnapshotLargeViews.length; i++) {
			mSnapshotLargeViews[i].clearCheckBoxs();
		}

		// When the interface is connected, exactly one of the sensor panel and the disconnect
		// panel shows, chosen by isSensorConnected. When it is not connected, both are hidden.
		if (isDeviceConnected == true) {
			mLinearLayoutSL2InnerPanel.setVisibility(isSensorConnected ? View.VISIBLE : View.GONE);
			mLinearLayoutDeviceDisconnect.setVisibility( isSensorConnected ? View.GONE : View.VISIBLE);
		} else {
			mLinearLayoutSL2InnerPanel.setVisibility(View.GONE);
			mLinearLayoutDeviceDisconnect.setVisibility(View.GONE);
		}

		if (sdk != null) {
			String devicesimpleinfo = sdk.mInterfacesimpleinfo;
			// An interface description containing "USB" hides the interface disconnect button, and
			// any other description shows it. Both device info views get the same text.
			if (devicesimpleinfo.contains("USB")) {
				mdevicedisconnectbutton.setVisibility(View.GONE);
			}
			else {
				mdevicedisconnectbutton.setVisibility(View.VISIBLE);
			}
			mdeviceinfoTextView.setText(devicesimpleinfo);
			mdeviceinfoTextView2.setText(devicesimpleinfo);
		}

        boolean isAnyConnected = false;

        // A null array hides all four channels and leaves isAnyConnected false, which selects the
        // connect-sensor message below.
        if (sensorInfo == null) { // 센서 정보가 없음
		for(int i = 0; i < 4; i++) {
			LinearLayout linearLayout = mSnapshotLargeViews[i].mLinearLayout;
			linearLayout.setVisibility(View.GONE);
		}
        } else { //센서 정보가 있음
		// The array must hold at least four entries. sdk must be non-null whenever an entry is,
		// because the interface type is read from it for each present sensor.
		for(int i = 0; i < 4; i++) {
			LinearLayout linearLayout = mSnapshotLargeViews[i].mLinearLayout;
			TextView textTitleView = mSnapshotLargeViews[i].mTextTitleView;
			ImageButton manualButton = mSnapshotLargeViews[i].mManualButton;
			ImageButton calibrationButton = mSnapshotLargeViews[i].mCalibrationButton;
			ImageButton zeroSetButton = mSnapshotLargeViews[i].mZeroSetButton;
			ImageButton sensorSetButton = mSnapshotLargeViews[i].mSensorSetButton;
			ImageButton gageViewButton = mSnapshotLargeViews[i].mGageViewButton;
			ImageButton developSetButton = mSnapshotLargeViews[i].mDevelopModeButton;

			if (sensorInfo[i] == null) { // 센서 정보가 없음
				linearLayout.setVisibility(View.GONE);
			} else { // 센서 정보가 있음
				// One present sensor is enough to switch the guidance message to the double-click
				// one.
				isAnyConnected = true;
				linearLayout.setVisibility(View.VISIBLE);
				String name = sensorInfo[i].BasicInfo.fullname;

				//각각의 채널의 디바이스 명을 알아내려 한다
				InterfaceType DeviceType = sdk.mInterface.InterfaceDevice.getDeviceType();
				// For a wireless interface, the second part of this channel's device name, split
				// on '-', is appended to the sensor name. Fullname "Force" with device name "A-7"
				// gives "Force-7"; a device name without '-' adds nothing. The name view is cleared
				// in both branches.
				if (DeviceType == InterfaceType.WIRELESSSENSOR) {
					WirelessDevice wirelessDevice = (WirelessDevice) sdk.mInterface.InterfaceDevice;

					// The wireless connection list is indexed by channel, so it needs an entry for
					// every channel that has sensor info.
					String DeviceName = wirelessDevice.getWirelessConnections()[i].getDevicename();
					String[] splitinfo = DeviceName.split("-");
					if (splitinfo.length > 1) {
						mSnapshotLargeViews[i].mTextNameView.setText("");
						name += "-" + splitinfo[1];
					}
				} else {
					mSnapshotLargeViews[i].mTextNameView.setText("");
				}
				textTitleView.setText(name);

				// The manual button hides when manual_file is null or contains the text "null",
				// and shows otherwise.
				if(sensorInfo[i].BasicInfo.manual_file == null || sensorInfo[i].BasicInfo.manual_file.contains("null")) {
					manualButton.setVisibility(View.GONE);
				} else {
					manualButton.setVisibility(View.VISIBLE);
				}

				// Each calibration flag shows its button when it is greater than zero; zero or a
				// negative value hides the button.
				if(sensorInfo[i].CalibrationInfo.isUserCalibration > 0) {
					calibrationButton.setVisibility(View.VISIBLE);
				} else {
					calibrationButton.setVisibility(View.GONE);
				}

				if(sensorInfo[i].CalibrationInfo.isZeroSet > 0) {
					zeroSetButton.setVisibility(View.VISIBLE);
				} else {
					zeroSetButton.setVisibility(View.GONE);
				}

				// The setting button shows when either isSetting or isSpecialFucntion is above
				// zero.
				if(sensorInfo[i].CalibrationInfo.isSetting > 0) {
					sensorSetButton.setVisibility(View.VISIBLE);
				} else {
					if(sensorInfo[i].CalibrationInfo.isSpecialFucntion > 0) {
						sensorSetButton.setVisibility(View.VISIBLE);
					} else {
						sensorSetButton.setVisibility(View.GONE);
					}
				}

				if(sensorInfo[i].CalibrationInfo.isGaugeView > 0) {
					gageViewButton.setVisibility(View.VISIBLE);
				} else {
					gageViewButton.setVisibility(View.GONE);
				}
				// The develop button needs both the global developer flag and a wireless
				// interface.
				if(AppGlobalVar.isCheckDeveloper && sdk.mInterface.InterfaceDevice.getDeviceType() == InterfaceType.WIRELESSSENSOR) { //Develop Setting mode change
					developSetButton.setVisibility(View.VISIBLE);
				} else {
					developSetButton.setVisibility(View.GONE);
				}

				// 센서 종류에 따른 Checkbox 가시성 및 단위별 체크 상태 설정
                this.mSnapshotLargeViews[i].mSensorChangeCheckBox.setVisibility(View.GONE);
                // The sensor change checkbox is hidden just above, so only the two pressure codes
                // show it: 099 checked and 032 unchecked. The wireless codes instead uncheck unit
                // rows after clearCheckBoxs has reset them. This leaves only row 0 checked for
                // force, and rows 0 and 3 for motion and magnetic field.
                switch (sensorInfo[i].uid_code) {
					case MBL_PRESSURE_099: {
						this.mSnapshotLargeViews[i].mSensorChangeCheckBox.setVisibility(View.VISIBLE);
						this.mSnapshotLargeViews[i].mSensorChangeCheckBox.setChecked(true);
						break;
					}
					case MBL_PRESSURE_032: {
						this.mSnapshotLargeViews[i].mSensorChangeCheckBox.setVisibility(View.VISIBLE);
						this.mSnapshotLargeViews[i].mSensorChangeCheckBox.setChecked(false);
						break;
					}
					case WIRELESS_FORCE_105: { // 무선센서-force - 2~4번째 단위 체크제외
						this.mSnapshotLargeViews[i].mUnitViews[1].mEnabledMeasureCheckBox.setChecked(false);
						this.mSnapshotLargeViews[i].mUnitViews[2].mEnabledMeasureCheckBox.setChecked(false);
						this.mSnapshotLargeViews[i].mUnitViews[3].mEnabledMeasureCheckBox.setChecked(false);
						break;
					}
					case WIRELESS_MOTION_106: { // 무선센서-motion - 2~3번째 단위 체크제외
						this.mSnapshotLargeViews[i].mUnitViews[1].mEnabledMeasureCheckBox.setChecked(false);
						this.mSnapshotLargeViews[i].mUnitViews[2].mEnabledMeasureCheckBox.setChecked(false);
						break;
					}
					case WIRELESS_MAGNETIC_FIELD_108:
					case WIRELESS_MAGNETIC_FIELD_108_50: { // 무선센서-magnetic Field - 2~3번째 단위 체크제외
						this.mSnapshotLargeViews[i].mUnitViews[1].mEnabledMeasureCheckBox.setChecked(false);
						this.mSnapshotLargeViews[i].mUnitViews[2].mEnabledMeasureCheckBox.setChecked(false);
						break;
					}
					default: {
						// Repeats the hide from before the switch, and other codes keep all unit
						// rows checked.
						this.mSnapshotLargeViews[i].mSensorChangeCheckBox.setVisibility(View.GONE);
						break;
					}
				}
			}
		}
        }

		/*	디바이스 연결시의 Message 처리
		*	1. 공유모드(main_master_slave_check == 2)이면 Sharing 메시지를 보여준다.
		*	2. 인터페이스가 연결되어 있으면 센서 연결 여부에 따라
		*	   message_change_doubleclick 또는 message_connect_sensor 를 보여준다.
		*	3. 인터페이스가 연결되어 있지 않으면 message_connect_interface 를 보여준다.
		*/
		if (MainActivity.main_master_slave_check == 2) {
			// In sharing mode the message panel's visibility is not touched; only its text and
			// image are set, and the device panel hides.
			mLargeTextView.setText(this.getText(R.string.experiment_Sharing));
			mLinearLayoutDevice.setVisibility(View.GONE);
			mLargeImageView.setImageResource(R.drawable.doubleclick);
		} else {
			if (isDeviceConnected == true) {
				mLinearLayoutDevice.setVisibility(View.GONE);
				mLinearLayoutLargeMsg.setVisibility(View.VISIBLE);
				// isAnyConnected comes from sensorInfo, not from isSensorConnected, so it reflects
				// whether any channel actually received sensor info.
				if (isAnyConnected == true) {
					mLargeImageView.setImageResource(R.drawable.doubleclick);
					mLargeTextView.setText(this.getText(R.string.message_change_doubleclick));
				} else {
					mLargeImageView.setImageResource(R.drawable.sensor_connect);
					mLargeTextView.setText(this.getText(R.string.message_connect_sensor));
				}
			} else {
				mLinearLayoutDevice.setVisibility(View.VISIBLE);
				mLinearLayoutLargeMsg.setVisibility(View.VISIBLE);
				mLargeImageView.setImageResource(R.drawable.interface_connect);
				mLargeTextView.setText(this.getText(R.string.message_connect_interface));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		mView = inflater.inflate(R.layout.snapshotlargefragment, container, false);
        
        // Builds channel i from entry i of every id table, so all the tables must stay in the same
        // A to D order.
        for (int i = 0; i < mSnapshotLargeViews.length; i++) {
		
			LinearLayout[] unitViewArr = new LinearLayout[unitViewIds[i].length];
			
			for(int j = 0; j < unitViewArr.length; ++j) {
				unitViewArr[j] = (LinearLayout) mView.findViewById(unitViewIds[i][j]);
			}
			
			mSnapshotLargeViews[i] = new SnapshotLargeView(
				(TextView) mView.findViewById(textViewTitleIds[i]),
				(TextView) mView.findViewById(textViewNameIds[i]),
				unitViewArr,
				(LinearLayout)mView.findViewById(linearLayoutIds[i]),
				(CheckBox) mView.findViewById(changeSensorCBIds[i]),
				(ImageButton) mView.findViewById(manualButtonIds[i]),
				(ImageButton) mView.findViewById(calibrationButtonIds[i]),
				(ImageButton) mView.findViewById(zeroSetButtonIds[i]),
				(ImageButton) mView.findViewById(sensorSetButtonIds[i]),
				(ImageButton) mView.findViewById(gageViewButtonIds[i]),
				(ImageButton) mView.findViewById(btnSensorIndividualDisconnectIds[i]),
				(ImageButton) mView.findViewById(btnDevelopModeIds[i])
			);
		}
        // These are the shared panels and controls used by onChangeSensor and
        // setAddSensorButtonEnabled, bound once the channels exist.
        mLinearLayoutDevice 			= (LinearLayout) 	mView.findViewById(R.id.layout_snapshot_device);
        mLinearLayoutSL2InnerPanel 		= (LinearLayout) 	mView.findViewById(R.id.layout_snapshot_sl2_inner);
		mLinearLayoutDeviceDisconnect 	= (LinearLayout) 	mView.findViewById(R.id.layout_device_disconnect);
		mdeviceinfoTextView				= (TextView) 		mView.findViewById(R.id.layout_device_info_text);
		mdeviceinfoTextView2			= (TextView) 		mView.findViewById(R.id.layout_device_info_text2);
		mdevicedisconnectbutton			= (Button) 			mView.findViewById(R.id.button_interface_disconnect);
		mBtnAddWirelessSensor			= (Button)			mView.findViewById(R.id.button_add_wireless_sensor_large_snapshot);
		mLinearLayoutLargeMsg			= (FrameLayout) 	mView.findViewById(R.id.layout_snapshot_lmsg);
        mLargeTextView        		 	= (TextView) 		mView.findViewById(R.id.textView_snapshot_large_msg);
        mLargeImageView        		 	= (ImageView) 		mView.findViewById(R.id.imageView_snapshot_large_msg);

		// setProgressBarVisibility uses this bar, so it depends on this binding too.
		mProgressBar = (ProgressBar) mView.findViewById(R.id.progressbar_snapshot_large);

		return mView;
	}
}
