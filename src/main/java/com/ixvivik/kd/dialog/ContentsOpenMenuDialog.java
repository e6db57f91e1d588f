/*
 * A menu dialog whose four content-source buttons all share the single click listener passed to
 * init, plus a cancel button that dismisses it. init must be called before the view is created;
 * otherwise only an error is logged and the four buttons do nothing.
 */
package com.ixvivik.kd.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.main.kdtesla.R;

public class ContentsOpenMenuDialog extends DialogFragment {

    /**
     * One listener serves all four buttons; it receives the clicked view, so it can tell them
     * apart by id.
     */
    private View.OnClickListener _clickHandler = null;


    public void init(View.OnClickListener _clickHandler) {
        this._clickHandler = _clickHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contentsopenmenudialog, container, false);
        v.findViewById(R.id.btn_content_library_cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The handler is read once, here, so calling init after the view exists does not affect
        // the buttons already built.
        if (_clickHandler == null) {
            Log.e("Critical", "ButtonClickHandler 가 지정되지 않고, Dialog 가 호출되었다!!!!");
        } else {
            ((Button) v.findViewById(R.id.btn_content_menu_local)).setOnClickListener(_clickHandler);
            ((Button) v.findViewById(R.id.btn_content_menu_web)).setOnClickListener(_clickHandler);
            ((Button) v.findViewById(R.id.btn_content_menu_web_url)).setOnClickListener(_clickHandler);
            ((Button) v.findViewById(R.id.btn_content_menu_local_file)).setOnClickListener(_clickHandler);
        }

        return v;
    }
}
