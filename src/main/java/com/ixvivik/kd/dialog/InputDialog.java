/*
 * Asks for a line of text or a number under a title and hint supplied by the caller, and hands the
 * typed string to an InputDialogResult. OK passes the field's text and Cancel passes null, and
 * each then dismisses the dialog. With no listener set, both buttons do nothing and the dialog
 * stays open. The type picks only the keyboard's input class, so the result is always a string for
 * the caller to parse.
 */
package com.ixvivik.kd.dialog;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.main.kdtesla.R;

public class InputDialog extends DialogFragment {
    private EditText et_input_value;
    private InputDialogResult mDialogResult;
    private String mTitleText, mHintText;
    private InputDialogType mDialogType;

    //onCreateView 전에 DialogFragment 생성자를 호출하기 때문에 이렇게 import할 데이터가 존재한다면 초기화 할수있음
    public InputDialog(String titleText, String hintText, InputDialogType type) {
        mTitleText = titleText;
        mHintText = hintText;
        mDialogType = type;
    }

    // The platform re-creates a dialog it showed through this constructor, as after the process
    // ended in the background. Its caller's data and listener are gone, so it closes at once.
    public InputDialog() {
        this(null, null, InputDialogType.TEXT);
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

        View v = inflater.inflate(R.layout.input_value_dialog, container, false);


        TextView tv_title = (TextView)v.findViewById(R.id.tv_title);
        et_input_value = (EditText)v.findViewById(R.id.et_input_value);
        Button okBtn = (Button)v.findViewById(R.id.bt_dialog_ok);
        Button cancelBtn = (Button) v.findViewById(R.id.bt_dialog_cancel);

        //데이터 세팅
        tv_title.setText(mTitleText);
        et_input_value.setHint(mHintText);
        // NUMBER sets TYPE_CLASS_NUMBER with no signed or decimal flag, so the keyboard is asked
        // for plain digits only.
        switch (mDialogType){
            case TEXT:
                et_input_value.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case NUMBER:
                et_input_value.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            default: break;
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDialogResult==null)
                    return;
                // An empty field sends "" here, which the caller can tell apart from the null sent
                // on Cancel.
                mDialogResult.dialogResult(et_input_value.getText().toString());
                dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDialogResult==null)
                    return;
                mDialogResult.dialogResult(null);
                dismiss();
            }
        });


        return v;
    }





    /**
     * Must be set before the user presses a button; it is kept only in a field and is not restored
     * when the platform re-creates the dialog.
     */
    public void setInputDialogResult(InputDialogResult result){ mDialogResult = result;}

    public interface InputDialogResult{
        void dialogResult(String value);
    }

    public enum InputDialogType
    {
        TEXT,
        NUMBER
    }
}
