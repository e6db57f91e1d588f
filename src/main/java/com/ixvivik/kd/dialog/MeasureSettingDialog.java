/*
 * Edits a measurement setting in a dialog: event type (touch or time-based, with the choice hidden
 * for photogate), chart type, touch event option, x-axis title, sampling rate and measurement
 * time, each with a unit. Every widget listener writes straight into mSettingResult. The text
 * watchers and the shared spinner listener go through setSamplingRate or setTotalTime and then
 * call updateMeasureTimeAndCount. That method writes the values back into the widgets and
 * recomputes the data count, which decides whether OK is enabled. init must run before
 * onCreateView, which reads mSettingResult. OK, the cancel button and a dialog cancel all end in
 * onDialogClose, which passes the result, or null, to the host activity.
 */
package com.ixvivik.kd.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.main.kdtesla.R;
import com.ixvivik.kd.MainActivity;
import com.ixvivik.kd.MeasureSetting;
import com.ixvivik.kd.Misc;

public class MeasureSettingDialog extends DialogFragment {

	/**
	 * The host activity must implement this, because onDialogClose casts getActivity() to it
	 * without checking; cancelling delivers null instead of a setting.
	 */
	public interface MeasureSettingDialogListener {
		void MeasureSettingDialogResult(MeasureSetting measuresetting);
	}

	/**
	 * Working setting that every listener edits and that OK hands back; init loads it through
	 * setValues.
	 */
	private MeasureSetting mSettingResult = new MeasureSetting();

	private Button mButton_OK;
	private RadioGroup mRadioGroup_EventType;
	private RadioGroup mRgChartType;
	private RadioGroup mRadioGroup_EventOption;
	private EditText mEditText_xtitle;
	private EditText mEditText_SamplingRate;
	private Spinner mSpinner_SamplingRateUnit;
	private EditText mEditText_ExperimentPeriod;
	private Spinner mSpinner_ExperimentPeriodUnit;
	private TextView mTextView_DataCount; // 총 측정수
	private AdapterView.OnItemSelectedListener mMeasureTimeChangeListener;
	private TextWatcher mTextWatcher_SamplingRate;
	private TextWatcher mTextWatcher_ExperimentPeriod;
	/**
	 * Field that currently has focus, kept by the focus listener so an event-type change can clear
	 * it and so only this field hides the keyboard on blur.
	 */
	private EditText mFocusedEditText;

	MainActivity main = new MainActivity();

	/**
	 * Spinner positions are used as SAMPLING_RATE_UNIT ordinals in both directions
	 * (values()[position] and setSelection(ordinal())), so this order must match the enum order.
	 */
	public static int SamplingRateUnitText[] = { R.string.measuresetting_unit_hz, R.string.measuresetting_unit_second, R.string.measuresetting_unit_minute, R.string.measuresetting_unit_hour };
	/**
	 * Likewise, this order must match EXPERIMENT_TIME_UNIT ordinals, because positions and
	 * ordinals are swapped directly.
	 */
	public static int ExperimentPeriodUnitText[] = { R.string.measuresetting_unit_second, R.string.measuresetting_unit_minute, R.string.measuresetting_unit_hour, R.string.measuresetting_unit_day };

	private View myview;

	/**
	 * Must be called before the view is built; max_hz is kept so the Hz rejection toast can show
	 * the limit.
	 */
	public void init(MeasureSetting measuresetting, float max_hz) {
		mSettingResult.setValues(measuresetting);
		mSettingResult.max_hz = max_hz;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myview = inflater.inflate(R.layout.measuresettingdialog, container, false);
		// Taps outside the dialog do not close it, and the keyboard stays hidden when the dialog
		// opens.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mButton_OK = (Button) myview.findViewById(R.id.btn_measuredlg_ok);
		mButton_OK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In touch mode the title text is taken as typed; in time mode the fields and
				// count are refreshed from mSettingResult before the result is sent.
				if (mRadioGroup_EventType.getCheckedRadioButtonId() == R.id.radiobtn_measuredlg_event) {
					// 터치 이벤트 사용: 제목 변경
					mSettingResult.touch_event_xtitle = mEditText_xtitle.getText().toString();
				} else {
					// 측정시간 사용(이벤트 없음)
					updateMeasureTimeAndCount();
				}

				onDialogClose(mSettingResult);
			}
		});
		myview.findViewById(R.id.btn_measuredlg_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDialogClose(null);
			}
		});
		Log.i("devA", "mSettingResult.event_type =" + mSettingResult.event_type);

		// For photogate the event type group is hidden and left unchecked below, so its listener
		// does not change event_type.
		if (mSettingResult.event_type == MeasureSetting.MEASURE_EVENT_TYPE.PHOTOGATE_EVENTDRIVEN) {
			// 포토게이트 측정에선 측정시간만 사용합니다
			myview.findViewById(R.id.radiobtngruop_measuredlg_event_type).setVisibility(View.GONE);
			myview.findViewById(R.id.layout_measuresetting_touchevent).setVisibility(View.GONE);
		} else {
			// Outside photogate mode the photogate section is hidden; the event-type group and the
			// touch layout remain, and their visibility is set by the check() calls further down.
			myview.findViewById(R.id.layout_photogate_event).setVisibility(View.GONE);
		}

		mRadioGroup_EventType = (RadioGroup) myview.findViewById(R.id.radiobtngruop_measuredlg_event_type);
		// Attached before the check() calls near the end of onCreateView, so the initial selection
		// runs this handler and shows the matching layout.
		mRadioGroup_EventType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radiobtn_measuredlg_event:
					mSettingResult.event_type = MeasureSetting.MEASURE_EVENT_TYPE.TOUCH;
					myview.findViewById(R.id.layout_measuresetting_touchevent).setVisibility(View.VISIBLE);
					myview.findViewById(R.id.layout_measuresetting_timebased).setVisibility(View.GONE);

					//터지 이벤트를 사용할경우  XY 꺽은선 비활성화한다
					myview.findViewById(R.id.rb_chart_type_line_xy).setEnabled(false);

					// Re-enables OK, which the count check in updateMeasureTimeAndCount may have
					// disabled.
					mButton_OK.setEnabled(true);
					break;
				case R.id.radiobtn_measuredlg_time:
					mSettingResult.event_type = MeasureSetting.MEASURE_EVENT_TYPE.TIMEBASED;
					myview.findViewById(R.id.layout_measuresetting_touchevent).setVisibility(View.GONE);
					myview.findViewById(R.id.layout_measuresetting_timebased).setVisibility(View.VISIBLE);

					//터지 이벤트를 사용하지 않을경우  XY 꺽은선 사용가능하다
					myview.findViewById(R.id.rb_chart_type_line_xy).setEnabled(true);

					// Re-runs the count check so OK reflects the current rate and time in time
					// mode.
					updateMeasureTimeAndCount();
					break;
				}
				// Clearing focus runs the focus listener, which refills a blank field from its
				// hint and hides the keyboard.
				if (mFocusedEditText != null)
					mFocusedEditText.clearFocus();

				Log.i("devA", "setOnCheckedChangeListener mSettingResult.event_type =" + mSettingResult.event_type);

			}
		});

		// 차트 출력 방식 라디오 버튼
		mRgChartType = myview.findViewById(R.id.rg_chart_type);
		mRgChartType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_chart_type_line_timebased:
					mSettingResult.ExperimentChartType = MeasureSetting.ChartType.LINE_TIMEBASED;
					break;
				case R.id.rb_chart_type_line_xy:
					mSettingResult.ExperimentChartType = MeasureSetting.ChartType.LINE_XY;
					break;
				case R.id.rb_chart_type_bar:
					mSettingResult.ExperimentChartType = MeasureSetting.ChartType.BAR_XY;
					break;

				default:
					break;
				}
			}
		});

		mRadioGroup_EventOption = myview.findViewById(R.id.radiobtngruop_measuredlg_event_options);
		// Stores the chosen touch option; the initial check() further down fires this as well, so
		// the stored option always matches a checked button.
		mRadioGroup_EventOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radiobtn_event_options_count:
					mSettingResult.touch_event_options = MeasureSetting.MEASURE_TOUCH_EVENT_OPTION.COUNT;
					break;
				case R.id.radiobtn_event_options_number:
					mSettingResult.touch_event_options = MeasureSetting.MEASURE_TOUCH_EVENT_OPTION.NUMBER;
					break;
				case R.id.radiobtn_event_options_text:
					mSettingResult.touch_event_options = MeasureSetting.MEASURE_TOUCH_EVENT_OPTION.TEXT;
					break;
				}
			}
		});

		mMeasureTimeChangeListener = new AdapterView.OnItemSelectedListener() {
			@Override public void onNothingSelected(AdapterView<?> parent) { }
			// Both spinners share this listener and are told apart by the parent id; on a rejected
			// unit a toast is shown, and the Hz message shows max_hz truncated, e.g. 100.7 shows
			// 100.
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (R.id.spinner_sampling_rate_unit == parent.getId()) {
					MeasureSetting.SAMPLING_RATE_UNIT srun = MeasureSetting.SAMPLING_RATE_UNIT.values()[mSpinner_SamplingRateUnit.getSelectedItemPosition()];
					if (!mSettingResult.setSamplingRate(mSettingResult.sampling_rate, srun)) {
						if (MeasureSetting.SAMPLING_RATE_UNIT.Hz == srun) {
							Misc.showToastMsg(getActivity(), String.format(getString(R.string.measuresetting_sampling_max_hz_msg), (int) mSettingResult.max_hz));
						} else {
							Misc.showToastMsg(getActivity(), R.string.measuresetting_sampling_max_value_msg);
						}
					}
					// Rewrites the field and sets the spinner back to the unit that mSettingResult
					// holds after the setter call.
					updateMeasureTimeAndCount();
				} else if (R.id.spinner_experiment_time_unit == parent.getId()) {
					MeasureSetting.EXPERIMENT_TIME_UNIT etu = MeasureSetting.EXPERIMENT_TIME_UNIT.values()[mSpinner_ExperimentPeriodUnit.getSelectedItemPosition()];
					if (!mSettingResult.setTotalTime(mSettingResult.total_time, etu))
						Misc.showToastMsg(getActivity(), R.string.measuresetting_measure_time_max_value_msg);
					updateMeasureTimeAndCount();
				}
			}
		};
		mTextWatcher_SamplingRate = new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				// Starting from the stored rate means text that does not parse leaves sr unchanged
				// and nothing happens; decimals are truncated by the cast, e.g. "2.9" becomes 2.
				int sr = mSettingResult.sampling_rate;
				try {
					sr = (int)Float.parseFloat(mEditText_SamplingRate.getText().toString());
				} catch (Exception e) {
				}
				// Acts only on a real change; rejected values trigger a toast, and the update then
				// rewrites the field from mSettingResult.
				if (sr != mSettingResult.sampling_rate) {
					if (!mSettingResult.setSamplingRate(sr, mSettingResult.sampling_rate_unit)) {
						if (MeasureSetting.SAMPLING_RATE_UNIT.Hz == mSettingResult.sampling_rate_unit) {
							Misc.showToastMsg(getActivity(), String.format(getString(R.string.measuresetting_sampling_max_hz_msg), (int) mSettingResult.max_hz));
						} else {
							Misc.showToastMsg(getActivity(), R.string.measuresetting_sampling_max_value_msg);
						}
					}
					updateMeasureTimeAndCount();
				}
			}
		};
		mTextWatcher_ExperimentPeriod = new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				// Same parsing as the sampling rate: unparsable text keeps the stored time, and
				// "7.5" becomes 7.
				int ept = mSettingResult.total_time;
				try {
					ept = (int)Float.parseFloat(mEditText_ExperimentPeriod.getText().toString());
				} catch (Exception e) {
				}
				if (ept != mSettingResult.total_time) {
					if (!mSettingResult.setTotalTime(ept, mSettingResult.total_time_unit))
						Misc.showToastMsg(getActivity(), R.string.measuresetting_measure_time_max_value_msg);
					updateMeasureTimeAndCount();
				}
			}
		};

		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Shared by all three fields; on blur a blank field gets its hint as text. The
				// rate and time hints hold the values from when the dialog opened, so blanking one
				// restores that value through its text watcher.
				EditText et = (EditText)v;
				if (!hasFocus) {
					if (et.getText().toString().trim().length() == 0) {
						et.setText(et.getHint());
					}
					// Only the tracked field hides the keyboard and clears the tracking, so a blur
					// from some other field leaves mFocusedEditText alone.
					if (mFocusedEditText == et) {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
						mFocusedEditText = null;
					}
				} else {
					mFocusedEditText = et;
				}
			}
		};

		// Falls back to the default number title when the setting has none.
		if( mSettingResult.touch_event_xtitle == null )
			mSettingResult.touch_event_xtitle = getString(R.string.measuresetting_number );


		// Any chart type without a case here throws, so a new ChartType needs a branch added.
		switch (mSettingResult.ExperimentChartType) {
		case LINE_TIMEBASED:
			mRgChartType.check(R.id.rb_chart_type_line_timebased);
			break;
		case BAR_XY:
			mRgChartType.check(R.id.rb_chart_type_bar);
			break;
		case LINE_XY:
			mRgChartType.check(R.id.rb_chart_type_line_xy);
			break;
		default:
			throw new IllegalArgumentException("그래프 타입이 추가되어야 합니다.");
		}

		mEditText_xtitle = (EditText) myview.findViewById(R.id.editText_xtitle);
		mEditText_xtitle.setText(mSettingResult.touch_event_xtitle);
		// The hint is the starting title, so a field emptied and left is refilled with it.
		mEditText_xtitle.setHint(mSettingResult.touch_event_xtitle);
		mEditText_xtitle.setOnFocusChangeListener(focusChangeListener);

		mEditText_SamplingRate = (EditText)myview.findViewById(R.id.editText_sampling_rate);
		mEditText_SamplingRate.setOnFocusChangeListener(focusChangeListener);
		// The hint is the opening rate, which the focus listener restores if the field is left
		// blank.
		mEditText_SamplingRate.setHint(Integer.toString(mSettingResult.sampling_rate));
		mEditText_SamplingRate.addTextChangedListener(mTextWatcher_SamplingRate);

		mSpinner_SamplingRateUnit = (Spinner)myview.findViewById(R.id.spinner_sampling_rate_unit);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_SamplingRateUnit.setAdapter(adapter);
		// Items are added in array order, so spinner position i is the string from
		// SamplingRateUnitText[i].
		for (int resId : SamplingRateUnitText)
			adapter.add(getString(resId));
		mSpinner_SamplingRateUnit.setOnItemSelectedListener(mMeasureTimeChangeListener);

		mEditText_ExperimentPeriod = (EditText)myview.findViewById(R.id.editText_experiment_time);
		mEditText_ExperimentPeriod.setOnFocusChangeListener(focusChangeListener);
		mEditText_ExperimentPeriod.setHint(Integer.toString(mSettingResult.total_time));
		mEditText_ExperimentPeriod.addTextChangedListener(mTextWatcher_ExperimentPeriod);

		mSpinner_ExperimentPeriodUnit = (Spinner)myview.findViewById(R.id.spinner_experiment_time_unit);
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner_ExperimentPeriodUnit.setAdapter(adapter);
		for (int resId : ExperimentPeriodUnitText)
			adapter.add(getString(resId));
		mSpinner_ExperimentPeriodUnit.setOnItemSelectedListener(mMeasureTimeChangeListener);

		mTextView_DataCount = (TextView)myview.findViewById(R.id.textView_measuredlg_datacount);

		// For photogate neither button is checked, so event_type stays PHOTOGATE_EVENTDRIVEN and
		// the event-type handler never runs.
		if( mSettingResult.event_type == MeasureSetting.MEASURE_EVENT_TYPE.TOUCH)
			mRadioGroup_EventType.check(R.id.radiobtn_measuredlg_event);
		else if( mSettingResult.event_type != MeasureSetting.MEASURE_EVENT_TYPE.PHOTOGATE_EVENTDRIVEN)
			mRadioGroup_EventType.check(R.id.radiobtn_measuredlg_time);

		// Any option other than COUNT or NUMBER checks TEXT, and the option handler then stores
		// TEXT.
		if( mSettingResult.touch_event_options == MeasureSetting.MEASURE_TOUCH_EVENT_OPTION.COUNT )
			mRadioGroup_EventOption.check(R.id.radiobtn_event_options_count );
		else if( mSettingResult.touch_event_options == MeasureSetting.MEASURE_TOUCH_EVENT_OPTION.NUMBER )
			mRadioGroup_EventOption.check(R.id.radiobtn_event_options_number );
		else
			mRadioGroup_EventOption.check(R.id.radiobtn_event_options_text );

		// Fills the rate and time fields and spinners, and sets the initial count text and OK
		// state.
		updateMeasureTimeAndCount();

		return myview;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A back press or other dialog cancel reports null, the same as the cancel button.
		onDialogClose(null);
		super.onCancel(dialog);
	}

	private void onDialogClose(MeasureSetting setting) {
		// When main_master_slave_check is 1 the setting, possibly null, is passed to share_send
		// with code 9 before the host is told; any exception there is only logged, so the host
		// still gets the result and the dialog closes.
		if(MainActivity.main_master_slave_check==1){
			try{
				main.share_send(setting, 9);
			}catch (Exception e){
				Log.d("devB","Object object_setting = setting : error");
			}
		}
		MeasureSettingDialogListener activity = (MeasureSettingDialogListener)getActivity();
		activity.MeasureSettingDialogResult(setting);
		getDialog().dismiss();
	}

	private void updateMeasureTimeAndCount() {
		// Each watcher and spinner listener is detached while its widget is written and reattached
		// afterwards, so these programmatic changes do not re-enter the handlers and call this
		// method again.
		mEditText_SamplingRate.removeTextChangedListener(mTextWatcher_SamplingRate);
		String text = Integer.toString(mSettingResult.sampling_rate);
		mEditText_SamplingRate.setText(text);
		// Puts the cursor at the end of the rewritten number.
		mEditText_SamplingRate.setSelection(mEditText_SamplingRate.getText().length());
		mEditText_SamplingRate.addTextChangedListener(mTextWatcher_SamplingRate);
		mSpinner_SamplingRateUnit.setOnItemSelectedListener(null);
		mSpinner_SamplingRateUnit.setSelection(mSettingResult.sampling_rate_unit.ordinal());
		mSpinner_SamplingRateUnit.setOnItemSelectedListener(mMeasureTimeChangeListener);

		mEditText_ExperimentPeriod.removeTextChangedListener(mTextWatcher_ExperimentPeriod);
		text = Integer.toString(mSettingResult.total_time);
		mEditText_ExperimentPeriod.setText(text);
		mEditText_ExperimentPeriod.setSelection(mEditText_ExperimentPeriod.getText().length());
		mEditText_ExperimentPeriod.addTextChangedListener(mTextWatcher_ExperimentPeriod);
		mSpinner_ExperimentPeriodUnit.setOnItemSelectedListener(null);
		mSpinner_ExperimentPeriodUnit.setSelection(mSettingResult.total_time_unit.ordinal());
		mSpinner_ExperimentPeriodUnit.setOnItemSelectedListener(mMeasureTimeChangeListener);

		// The count is rate in Hz times time in seconds, truncated toward zero: 10 Hz for 60 s
		// gives 600, and 0.5 Hz for 3 s gives 1.5, which becomes 1.
		double hz = mSettingResult.getSamplingRateInHz();
		double seconds = mSettingResult.getTotalTimeInSec();

		long count = (long)(hz * seconds);

		mTextView_DataCount.setText(getString(R.string.measuresetting_measurecount) + " : " + count);

		// Allowed counts are 1 to MAX_DATA_COUNT inclusive; 0.2 Hz for 4 s gives 0.8, truncated to
		// 0, so the text turns red and OK is disabled.
		if (count <= MeasureSetting.MAX_DATA_COUNT && 1 <= count) {
			mTextView_DataCount.setTextColor(0xFF000000);
			mButton_OK.setEnabled(true);
		} else {
			mTextView_DataCount.setTextColor(0xFFFF0000);
			mButton_OK.setEnabled(false);
		}
	}
}
