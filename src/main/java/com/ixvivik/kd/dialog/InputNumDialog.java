/*
 * Prompts for a whole number and reports it through OnMyDialogResult.finish, sending -1 when the
 * user cancels. OK parses the field as an int and ignores the click if parsing fails. The dialog
 * closes only when a listener is present; otherwise the press is just logged. The listener is set
 * with setDialogResult and is kept only in a field.
 */
package com.ixvivik.kd.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.main.kdtesla.R;

public class InputNumDialog extends DialogFragment {
    private EditText et_input_number;
    private OnMyDialogResult mDialogResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("sjh","InputDialog create");
        View v = inflater.inflate(R.layout.input_dialog, container, false);

        et_input_number = (EditText)v.findViewById(R.id.et_input_number);
        Button okBtn = (Button)v.findViewById(R.id.bt_ok);
        Button cancelBtn = (Button) v.findViewById(R.id.bt_cancle);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputNumber = et_input_number.getText().toString();
                if(inputNumber == null)
                    return;
                int number;
                try {
                    // Throws for an empty field, non-digits or a value outside the int range, e.g.
                    // "3000000000"; such clicks leave the dialog open with its text.
                    number = Integer.parseInt(et_input_number.getText().toString());
                } catch (NumberFormatException e) {
                    // empty or non-numeric input: ignore the click
                    return;
                }

                if(mDialogResult != null) {
                    mDialogResult.finish(number);
                    dismiss();
                } else
                    Log.d("sjh","mDialogResult null");
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDialogResult != null) {
                    // -1 is what the caller receives for a cancel.
                    mDialogResult.finish(-1);
                    dismiss();
                } else
                    Log.d("sjh","cancle mDialogResult null");
            }
        });


        return v;
    }

    public void setDialogResult(OnMyDialogResult dialogResult){
        mDialogResult = dialogResult;
    }

    public interface OnMyDialogResult{
        void finish(int result);
    }
}
