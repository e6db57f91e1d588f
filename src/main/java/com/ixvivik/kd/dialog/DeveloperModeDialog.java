/*
 * Shows a developer panel for one sensor channel, where a number typed in the field is sent to the
 * SDK as a 1x1 user calibration value. The value goes to the target channel or, with the checkbox
 * ticked, to channel -1, which the code labels as all sensors. Reset clears that channel's
 * calibration through the SDK and puts 0 back in the field. The SDK, sensor and channel arrive
 * through the constructor and are kept only in fields, which is why a re-created instance
 * dismisses itself in onCreate.
 */
package com.ixvivik.kd.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.main.kdtesla.R;
import com.welsano.WELSANO;
import com.welsano.data.ScSensorInfo;

public class DeveloperModeDialog extends DialogFragment {
    private EditText et_input_number;
    private WELSANO mSdk;
    private ScSensorInfo mSensor;
    private String mSensorName;
    /**
     * Zero-based channel; passed to the SDK unchanged and shown to the user as channel+1.
     */
    private int mTargetChannel;
    private CheckBox cb_apply_all_sensors;


    public DeveloperModeDialog(WELSANO sdk, ScSensorInfo sensor, String sensorName, int targetChannel) {
        mSdk = sdk;
        mSensor = sensor;
        mSensorName = sensorName;
        mTargetChannel = targetChannel;
    }

    // The platform re-creates a dialog it showed through this constructor, as after the process
    // ended in the background. Its SDK and sensor are gone, so it closes at once.
    public DeveloperModeDialog() {
        this(null, null, null, -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("sjh","InputDialog create");

        View v = inflater.inflate(R.layout.develop_dialog, container, false);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String numText;
                switch (v.getId()) {
                    case R.id.bt_value_setting:
                        numText = et_input_number.getText().toString();
                        // Accepts digits with at most one dot, e.g. "12", "12." or ".5"; letters,
                        // signs and a second dot are rejected, and the click then does nothing.
                        if(!numText.isEmpty() && numText.matches("[0-9]*\\.?[0-9]*")) {
                            // A lone dot passes the pattern but Double.valueOf cannot parse it, so
                            // it is screened out here.
                            if(!numText.equals(".")) {
                                setCalibrationData(mTargetChannel, Double.valueOf(numText));
                            }
                        }
                        break;
                    case R.id.bt_value_reset:
                        resetCalibrationData();
                        break;
                    case R.id.bt_exit:
                        dismiss();
                        break;
                    default:
                        break;
                }
            }
        };


        TextView tv_sensorName = (TextView) v.findViewById(R.id.tv_sensorName);
        et_input_number = (EditText)v.findViewById(R.id.et_input_number);
        Button btSetting = (Button)v.findViewById(R.id.bt_value_setting);
        Button btReset = (Button)v.findViewById(R.id.bt_value_reset);
        Button btExit = (Button)v.findViewById(R.id.bt_exit);


        tv_sensorName.setText(mSensorName);

        btSetting.setOnClickListener(clickListener);
        btReset.setOnClickListener(clickListener);
        btExit.setOnClickListener(clickListener);
        // Looked up after the listener is built, but the listener reads it only on a click, after
        // onCreateView has returned.
        cb_apply_all_sensors = (CheckBox)v.findViewById(R.id.cb_apply_all_sensors);

        return v;
    }

    private void setCalibrationData(int channel, double value)
    {
        // The SDK takes a matrix, so a single value travels as its only cell.
        double[][] matrix = new double[1][1];


        matrix[0][0] = value;
        // A ticked checkbox replaces the channel argument with -1; the SDK call is otherwise the
        // same.
        if(this.cb_apply_all_sensors.isChecked()) { //channel == -1 : 모두 적용
            mSdk.mInterface.InterfaceDevice.userCalibrationInfo(null, -1, matrix, true);
            Toast.makeText(getContext(), "모든 센서 " + et_input_number.getText().toString(), Toast.LENGTH_SHORT).show();
        } else {
            mSdk.mInterface.InterfaceDevice.userCalibrationInfo(null, channel, matrix, true);
            // channel+1 is added as ints before the string concatenation, so channel 0 shows as
            // sensor 1.
            Toast.makeText(getContext(), channel+1+" 번 센서 "+et_input_number.getText().toString(), Toast.LENGTH_SHORT).show();
        }

    }
    private void resetCalibrationData() {
        // Clears the channel's calibration with an empty matrix and 0, before and regardless of
        // the mSensor check below.
        mSdk.SMTSetCalibration(mTargetChannel, new double[0][], 0);
        Toast.makeText(getContext(), "0", Toast.LENGTH_SHORT).show();
        // Only the field reset depends on sensor info; when it is missing, the user gets a warning
        // and the field keeps its text.
        if(mSensor == null){
            Toast.makeText(getContext(), "센서정보가 없습니다", Toast.LENGTH_LONG).show();
            return;

        }
        et_input_number.setText("0");


    }

}
