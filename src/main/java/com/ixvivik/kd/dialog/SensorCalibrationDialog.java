/*
 * Runs a dialog for calibrating one sensor channel by pairing reference values that the user
 * confirms or types with the latest live reading. The host calls init with the SDK, sensor info,
 * name and channel before the dialog is shown. onCreateView then wires the views and fills either
 * the barometer panel or up to three calibration point rows. While the dialog is open,
 * updateSnapshotValue keeps supplying the current text, data array and ADC reading, and a point
 * press turns these into a calibration call that depends on the sensor kind. The matrix
 * mCalSetValues is shared: stored coefficients are loaded into it, and point presses overwrite its
 * rows before it goes to the SDK.
 */
package com.ixvivik.kd.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.main.kdtesla.R;
import com.welsano.SMBLInterface;
import com.welsano.WELSANO;
import com.welsano.data.CalibrationFunction;
import com.welsano.data.ScSensorInfo;
import com.welsano.enums.SENSOR_ID_CODE;
import com.ixvivik.kd.Misc;

public class SensorCalibrationDialog extends DialogFragment
{
	private static final String TAG = "CalibDlg";
	private static final int MAX_CALIBRATION_POINTS = 3;
	/**
	 * Chosen once in init; the set and reset methods and updateSnapshotValue branch on it.
	 */
	enum SensorType { OTHERS, WIRELESS,INTERNAL };

	private View myView;
	
	private LinearLayout mLayout_Common;
	private TextView mTextView_SensorValue;      // 센서 현재값 표시 (이름, 값, 단위)
	/**
	 * One entry per calibration row; onCreateView builds all three, so later loops can index 0 to
	 * 2 without null checks.
	 */
	private CalibPointCtrl[] mControls = new CalibPointCtrl[MAX_CALIBRATION_POINTS];
	private CheckBox mCheckbox_Edit;              // 교정 포인트 값 수정 여부


	private LinearLayout mLayout_Barometer;
	private EditText mEditText_Barometer_Value;

	private ImageButton mButton_Exit;
	
	private WELSANO mSdk;
	public int mTargetChannel;                   // 채널 번호
	private ScSensorInfo mSensor;
	private String mSensorname;

	private SensorType mSensorType = SensorType.OTHERS;
	/**
	 * Replaced by the array passed to updateSnapshotValue. Until the first snapshot it holds eight
	 * zeros, so a point set before any reading records 0 as the measured value.
	 */
	private double[] mSensorCurValues = new double[8];    // 해당센서의 현재 데이터 값
	private double mSensorCurADCValue;
	
	/**
	 * Set by every accepted point press and cleared by controlInit, exitCalibration and
	 * resetCalibrationData; onDestroy reads it to decide whether to undo the calibration.
	 */
	private boolean mModified;
	
	/**
	 * Must run before the view is created, because onCreateView and updateUI read the sensor and
	 * name stored here. The INTERNAL test runs second, so a sensor that matches both tests ends up
	 * INTERNAL.
	 */
	public void init(WELSANO sdk, ScSensorInfo sensor, String sensorname, int targetChannel)
	{
		mSdk = sdk;
		mSensor = sensor;
		mSensorname = sensorname;
		mTargetChannel = targetChannel;

		if(true == mSensor.uid.contains("WIRELESS"))
		{
			mSensorType = SensorType.WIRELESS;
		}
		if (mSensor.uid_code == SENSOR_ID_CODE.MBL_ELECTORDE_AMPLIFIER_061)
		{
			mSensorType = SensorType.INTERNAL;
		}
	}

	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		myView = inflater.inflate(R.layout.sensorcalibrationdialog , container, false);
		
		// Touching outside cannot close the dialog, so it leaves through the exit button or a
		// dismissal by the host.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mLayout_Common = (LinearLayout) myView.findViewById(R.id.layout_sensor_calibration);
		mLayout_Barometer = (LinearLayout) myView.findViewById(R.id.layout_barometer_calibration);
		mLayout_Common.setVisibility(View.GONE);
		mLayout_Barometer.setVisibility(View.GONE);
	
		// 센서 정보 표시 관련
		((TextView)myView.findViewById(R.id.textView_calibrations_sensorname)).setText(mSensorname);
		mTextView_SensorValue = (TextView) myView.findViewById(R.id.textView_calibrations_sensorvalue);
		
		// 센서 교정 메뉴들(LinearLayout) 및 데이터(TextView, EditText, 버튼) 설정
		mControls[0] = new CalibPointCtrl(myView, R.id.layout_calibration_point1, R.id.textView_calibration_value_point1, R.id.editText_calibration_point1, R.id.btn_calibration_point1);
		mControls[1] = new CalibPointCtrl(myView, R.id.layout_calibration_point2, R.id.textView_calibration_value_point2, R.id.editText_calibration_point2, R.id.btn_calibration_point2);
		mControls[2] = new CalibPointCtrl(myView, R.id.layout_calibration_point3, R.id.textView_calibration_value_point3, R.id.editText_calibration_point3, R.id.btn_calibration_point3);

		mEditText_Barometer_Value = (EditText) myView.findViewById(R.id.editText_barometer_sea_level_pressure);
		
		mButton_Exit = (ImageButton) myView.findViewById(R.id.btn_calibration_exit);
		
		mCheckbox_Edit = (CheckBox) myView.findViewById(R.id.checkBox_edit_calibration_point_value);

		// Checking the box switches all three rows from the read-only value to an editable field;
		// getPointValue reads whichever of the two is visible.
		mCheckbox_Edit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 체크박스 동작에 따라 값 설정 TextView, EditText 보이기/안보이기 설정
				for(int i=0 ;i<mControls.length;i++)
				{
					if (isChecked)
					{
						mControls[i].mTextView_Value.setVisibility(View.GONE);
						mControls[i].mEditText_Value.setVisibility(View.VISIBLE);
					} else
					{
						mControls[i].mTextView_Value.setVisibility(View.VISIBLE);
						mControls[i].mEditText_Value.setVisibility(View.GONE);
					}
				}
			}
		});
		
		// Button 리스너 설정
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				switch(view.getId())
				{
					case R.id.btn_calibration_point1: setCalibrationData(0);  break;
					case R.id.btn_calibration_point2: setCalibrationData(1);  break;
					case R.id.btn_calibration_point3: setCalibrationData(2);  break;

					case R.id.btn_calibration_factory_reset: resetCalibrationData(true); break;

					case R.id.btn_calibration_exit: exitCalibration();        break;

					case R.id.btn_barometer_calibration: setCalibrationData_Barometer(true); break;
					case R.id.btn_barometer_reset: setCalibrationData_Barometer(false); break;

				}

				// Runs after every click, whatever the button, so the keyboard closes after an
				// entry has been read.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken() , 0);
			}
		};

		// 기타 버튼 설정
		Button btn;
		btn = (Button) myView.findViewById(R.id.btn_calibration_factory_reset);
		btn.setOnClickListener(listener);

		for(int i=0 ;i<mControls.length;i++)
		{
			mControls[i].mButton_DoCalibration.setOnClickListener(listener);
		}
		
		mButton_Exit.setOnClickListener(listener);

		btn = (Button) myView.findViewById(R.id.btn_barometer_calibration);
		btn.setOnClickListener(listener);
		btn = (Button) myView.findViewById(R.id.btn_barometer_reset);
		btn.setOnClickListener(listener);

		// controlInit makes every row visible first; updateUI then hides the rows beyond the
		// sensor's point count, so this order matters.
		controlInit();
		updateUI();
			
		return myView;
	}


	@Override
	public void onDestroy()
	{
		// With pending changes on a non-SMBL sensor, the reset path runs without redrawing. For an
		// INTERNAL sensor it returns early, so nothing is undone there.
		if( (true == mModified ) && ( false == mSensor.isSMBLSensor() ) )
		{
			// MBL 센서 중 사용자 교정 가능한 센서의 경우 교정 리셋
			// 교정이 완료되었으면 다시 복원해야 한다.
			resetCalibrationData(false);
		}
		super.onDestroy();
	}

	private void controlInit()
	{
		mModified = false;
		// If the box was checked, this fires the listener and puts every row back into read-only
		// mode.
		mCheckbox_Edit.setChecked(false);
		
		// SMBL 센서나 내부 센서의 경우에만 값 수정 체크박스 표시
		if( (mSensor.isSMBLSensor()) || (mSensorType == SensorType.INTERNAL) )
		{
			mCheckbox_Edit.setVisibility(View.VISIBLE);
		}
		else
		{
			mCheckbox_Edit.setVisibility(View.GONE);
		}
		
		for(int i=0 ;i<mControls.length;i++)
		{
			mControls[i].init();
		}
	}
	
	private void updateUI()
	{
		if (null == mSensor)
		{
			Log.e("Critical", "센서 정보가 존재하지 않습니다.!!!!");
			return;
		}

		// Barometers use their own panel; every other sensor gets the point rows.
		if (SENSOR_ID_CODE.SMBL_BAROMETER == mSensor.uid_code)
			updateUI_Barometer();
		else
			updateUI_Common();

	}

	private void updateUI_Common()
	{
		mLayout_Common.setVisibility(View.VISIBLE);

		int nCalPoint = 0;
		// Sensor Calibration Info 의 형식이 다르다.
		// SMBL 표준 센서 형식 : Calibrable
		// MBL 기존 센서 형식 : User Calibrable
		double[][] sensor_cal_param = mCalSetValues;
		if (this.mSensor.isSMBLSensor())
		{
			Log.d(TAG, "SMBL Sensor Calibration Mode");

			// 이전에 사용자 교정 되어있으면 그 데이터를, 사용자 교정이 안되었으면 공장 교정 데이터를 사용
			if (mSensor.CalibrationInfo.calFuncList.get(0).issetuser)
			{
				// Only the first seven rows of the 8x8 matrix are filled from the first
				// calibration function.
				for (int i = 0; i < 7; i++)
				{
					sensor_cal_param[i][0] = mSensor.CalibrationInfo.calFuncList.get(0).ktype_coefficients_user[i][0];
					sensor_cal_param[i][1] = mSensor.CalibrationInfo.calFuncList.get(0).ktype_coefficients_user[i][0];
					sensor_cal_param[i][2] = mSensor.CalibrationInfo.calFuncList.get(0).ktype_coefficients_user[i][1];
				}
			} else
			{
				for (int i = 0; i < 7; i++)
				{
					sensor_cal_param[i][0] = mSensor.CalibrationInfo.calFuncList.get(0).ktype_coefficients_factory[i][0];
					sensor_cal_param[i][1] = mSensor.CalibrationInfo.calFuncList.get(0).ktype_coefficients_factory[i][0];
					sensor_cal_param[i][2] = mSensor.CalibrationInfo.calFuncList.get(0).ktype_coefficients_factory[i][1];
				}
			}

			nCalPoint = mSensor.CalibrationInfo.calFuncList.get(0).ncalpoint;
		} else
		{
			// MBL 사용자 교정 가능 센서의 경우
			// 센서 정보에 저장된 교정 정보를 이용한다.
			Log.d(TAG, "MBL Sensor Calibration Mode");
			// An MBL sensor supplies one value per point, and the array length becomes the point
			// count.
			double[] sensor_cal_param_mbl = mSensor.getUserCalibrableMBLSensorParams();
			for (int i = 0; i < sensor_cal_param_mbl.length; i++)
			{
				sensor_cal_param[i][0] = sensor_cal_param_mbl[i];
				sensor_cal_param[i][1] = sensor_cal_param_mbl[i];
				sensor_cal_param[i][2] = sensor_cal_param_mbl[i];
			}
			nCalPoint = sensor_cal_param_mbl.length;
		}

		// The decimal places for the displayed values come from the first range of the first unit.
		int digit = mSensor.BasicInfo.UnitList.get(0).Ranges.get(0).digit;
		Log.d(TAG, "Sensor Calc Point = " + nCalPoint);

		for (int i = 0; i < mControls.length; i++)
		{
			if (i < nCalPoint)
			{
				mControls[i].setVisibility(View.VISIBLE);

				String valueStr = Misc.toFixedFloatPointString(sensor_cal_param[i][0], digit);
				mControls[i].setPointValue(valueStr);
				// Buttons start enabled only for SMBL sensors; for others, updateSnapshotValue
				// enables them once a reading arrives.
				mControls[i].setBtnEnable(mSensor.isSMBLSensor());
			} else
			{
				mControls[i].setVisibility(View.GONE);
			}
		}
	}

	private void updateUI_Barometer()
	{
		mLayout_Barometer.setVisibility(View.VISIBLE);

		// Parameter 15 of the first calibration function is the value shown, with two decimals,
		// both as text and as hint.
		String valueStr = Misc.toFixedFloatPointString(mSensor.CalibrationInfo.calFuncList.get(0).FunctionParams[15], 2);
		mEditText_Barometer_Value.setText(valueStr);
		mEditText_Barometer_Value.setHint(valueStr);

	}

	private void exitCalibration()
	{
		// Clearing the flag before dismissing keeps onDestroy from undoing the calibration just
		// made.
		mModified = false;
		dismiss();
	}
	
	private void resetCalibrationData(boolean bApplyToDevice)
	{
		// With bApplyToDevice false, the OTHERS and WIRELESS branches still call the SDK; the flag
		// only controls the redraw and whether INTERNAL resets.
		switch(mSensorType)
		{
		case OTHERS:
			if(this.mSensor.isSMBLSensor())
			{
				if( this.mSensor.CalibrationInfo.calFuncList.get(0).issetuser == true)
					this.mSdk.SMTSetCalibration(mTargetChannel, null, 0);// 사용자 교정값 리셋하려면 인자값에 0을 설정
			}
			else
			{
				this.mSdk.SMTSetCalibration(mTargetChannel, null, 0);// 사용자 교정값 리셋하려면 인자값에 0을 설정
			}
			
			break;
		case WIRELESS:
			// Wireless sensors are reset with an empty matrix and a count of 0 instead of null.
			this.mSdk.SMTSetCalibration(mTargetChannel, new double[0][], 0);
			break;
		case INTERNAL:
			if( !bApplyToDevice )
			{
				// 장치에 적용하지 않는 경우 리셋 안함
				return;
			}

			// 내부 센서의 교정 데이터 초기화
			if (mSensor == null)
			{
				Misc.showToastMsg(getContext(), R.string.snapshot_infinite_text);
				return;
			}
			else
			{
				mSensor.resetInternalCalibration();
			}
		}

		// A user-requested reset redraws the rows from the now-restored calibration.
		if( bApplyToDevice )
		{
			controlInit();
			updateUI();
		}

		mModified = false;
	}
	
	/**
	 * Row n holds point n: the entered value, the snapshot value and the ADC reading; the SMBL
	 * load fills rows 0 to 6 from stored coefficients.
	 */
	public double[][] mCalSetValues = new double[8][8];
	private void setCalibrationData(int point)
	{
		// A point value that is no number, such as an empty edit field, marks and sets nothing.
		double fPointVal;
		try {
			fPointVal = mControls[point].getPointValue();
		} catch (NumberFormatException e) {
			Misc.showToastMsg(getContext(), R.string.input_dialog_invalid_format_float);
			return;
		}
		// The button is marked and mModified set before the SDK call, whatever that call returns.
		mControls[point].check();

		mModified = true;

		switch(mSensorType)
		{
		case OTHERS:		
			// 교정값 정보 설정
			if(mSensor.isSMBLSensor())
			{
				mCalSetValues[point][0] = fPointVal; // 실제 값
				mCalSetValues[point][1] = this.mSensorCurValues[0]; // ADC 값
				mCalSetValues[point][2] = this.mSensorCurADCValue;
				Log.d(TAG, "setCalibrationData adc= "+this.mSensorCurValues[0]+",float ="+fPointVal+" ,adc="+mCalSetValues[point][2]);

				// 교정값 설정
				mSdk.SMTSetCalibration(mTargetChannel, mCalSetValues, (point+1));		
			}
			else
			{
				mSdk.SMTSetCalibration(mTargetChannel, null, (point+1));
			}
			break;
		case WIRELESS:
			mCalSetValues[point][0] = fPointVal; // 실제 값
			mCalSetValues[point][1] = this.mSensorCurValues[0]; // ADC 값
			mCalSetValues[point][2] = this.mSensorCurADCValue; 
			
			// Wireless devices receive only the entered value in a 1x1 matrix, although the full
			// row is still recorded in mCalSetValues.
			double[][] val = new double[1][1];
			val[0][0] = fPointVal;
			
			mSdk.SMTSetCalibration(mTargetChannel, val, (point+1));
			break;

		case INTERNAL:
			// Internal sensors are calibrated through the sensor object, pairing the entered value
			// with the first snapshot value.
			mSensor.setInternalCalibration( point, fPointVal, this.mSensorCurValues[0] );
			break;
		}
	}
	
	
	private void setCalibrationData_Barometer(boolean apply)
	{
		// Reset (apply false) keeps this default; apply replaces it with the parsed entry.
		double val = SMBLInterface.BAROMETER_DEFAULT_AP;
		boolean error = false;
		if( apply )
		{
			try
			{
				val = Double.parseDouble(mEditText_Barometer_Value.getText().toString());
				if (val < SMBLInterface.BAROMETER_MIN_AP)
				{
					error = true;
					// An out-of-range entry is clamped to the nearest limit and still flagged, so
					// the toast appears while the clamped value is applied.
					val = SMBLInterface.BAROMETER_MIN_AP;
				} else if (SMBLInterface.BAROMETER_MAX_AP < val)
				{
					error = true;
					val = SMBLInterface.BAROMETER_MAX_AP;
				}
			} catch (Exception e)
			{
				// A parse failure leaves val at the default, so bad text applies the default
				// pressure.
				error = true;
			}

			if (error)
			{
				String msg = String.format(getString(R.string.input_dialog_invalid_format_number_range), 800, 1200);
				Misc.showToastMsg(getActivity(), msg);
			}
		}

		// 값 설정 및 확인용 UI 업데이트
		for (CalibrationFunction cal : mSensor.CalibrationInfo.calFuncList)
		{
			cal.FunctionParams[15] = val;
		}

		updateUI_Barometer();

	}


	/**
	 * Reads mControls and the value view, so it must be called only after onCreateView. It also
	 * stores the values and ADC reading that the next point press uses.
	 */
	public void updateSnapshotValue(String valueText, double[] values, double adcValue)
	{
		if ((this.mSensor != null) && this.mSensor.isUserCalibrableMBLSensor())
		{
			double[] cal_params = this.mSensor.getUserCalibrableMBLSensorParams();

			// 스냅샷한 데이터의 값과 교정 설정 가능 값들이 어떤 교정 설정 값과 가장 가까운지 찾아본다.
			int find_cal_point = 0;
			if (1 == cal_params.length)
			{
				// 교정 파라미터가 1개만 제공된다면 그 값을 선택한다.
				find_cal_point = 0;
			} else
			{
				// 2, 3 개의 교정 파라미터가 제공될 때
				// 스냅샷 데이터와 가장 가까운 교정 설정 파라미터 (예: ZERO, SPAN, HALF-SPAN) 를 선택한다.
				double min_mag = Double.MAX_VALUE;
				// Picks the stored point closest to the first snapshot value; with points {0, 50,
				// 100} and a reading of 42 the distances are 42, 8 and 58, so point 1 wins. Ties
				// keep the lower index.
				for (int i = 0; i < cal_params.length; i++)
				{
					double mag = Math.abs(cal_params[i] - values[0]);
					if (mag < min_mag)
					{
						find_cal_point = i;
						min_mag = mag;
					}
				}
			}

			switch (mSensorType)
			{
				case WIRELESS:
				case INTERNAL:
					// 무선 센서나 내부 센서의 경우 다중 교정 설정 기능 활성화
					for (CalibPointCtrl setter : mControls)
					{
						setter.setBtnEnable(true);
					}
					break;

				case OTHERS:
				default:
					// 여기서 찾아낸 교정 설정 값만 버튼 활성화
					for (int i = 0; i < mControls.length; i++)
					{
						// Only the nearest point stays enabled, so a sensor of the OTHERS kind can
						// be set only at the point it currently reads near.
						mControls[i].setBtnEnable(find_cal_point == i);
					}
					break;
			}
		}

		mTextView_SensorValue.setText(valueText);
		// The array is kept by reference, not copied.
		mSensorCurValues = values;
		mSensorCurADCValue = adcValue;
	}

	/**
	 * Groups the layout, value text, edit field and button of one calibration row, looked up by
	 * the ids passed in.
	 */
	private class CalibPointCtrl
	{
		public final LinearLayout mLayout;            // 센서 교정 값 포인트 및 버튼
		public final TextView     mTextView_Value;
		public final EditText     mEditText_Value;
		public final Button       mButton_DoCalibration;
		public boolean mIsButtonChecked;

		public CalibPointCtrl(View root, int layout, int textview, int edittext, int button)
		{
			mLayout = (LinearLayout) root.findViewById(layout);
			mTextView_Value = (TextView) root.findViewById(textview);
			mEditText_Value = (EditText) root.findViewById(edittext);
			mButton_DoCalibration = (Button) root.findViewById(button);
		}

		public void init()
		{
			mLayout.setVisibility(View.VISIBLE);
			mTextView_Value.setVisibility(View.VISIBLE);
			mEditText_Value.setVisibility(View.GONE);
			// Copying the shown text into the edit field means switching to edit mode starts from
			// the current value.
			mEditText_Value.setText(mTextView_Value.getText());
			mButton_DoCalibration.setVisibility(View.VISIBLE);
			mButton_DoCalibration.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tesla_snapshot_set_user_small, 0);
		}

		public void check()
		{
			mButton_DoCalibration.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.tesla_snapshot_set_user_checked_small, 0);
			mIsButtonChecked = true;
		}

		public void setVisibility(int visible)
		{
			mLayout.setVisibility(visible);
		}

		public void setBtnEnable(boolean enable)
		{
			mButton_DoCalibration.setEnabled(enable);
		}

		/**
		 * Double.valueOf throws NumberFormatException for text such as an empty field;
		 * setCalibrationData catches it and shows a toast.
		 */
		public double getPointValue()
		{
			// 현재 체크박스가 체크되어 있으면 텍스트에디터로 입력한 값을 반환
			if (mEditText_Value.getVisibility() == View.VISIBLE)
			{
				return Double.valueOf(mEditText_Value.getText().toString());
			} else
			{
				// 현재 체크박스가 해제되어 있으면 텍스트뷰화면에 표시중인 값을 반환
				return Double.valueOf(mTextView_Value.getText().toString());
			}
		}

		public void setPointValue(String valueStr)
		{
			mTextView_Value.setText(valueStr);
			mEditText_Value.setText(valueStr);
		}
	}


}
