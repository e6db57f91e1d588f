/*
 * Edits an HTML fragment in a multi-line field, with buttons that splice a fixed tag snippet in at
 * the cursor and move the cursor to a spot inside it. The caller seeds the text and two
 * pass-through values with init. On OK, it gets those values back with the edited text through
 * HtmltagInputDialogListener, while Cancel closes without a callback. Each insertion rebuilds the
 * whole string from the text before and after the cursor and writes it back to the field, and only
 * then sets the selection, so setSelection runs against the new text. Both closing buttons hide
 * the soft keyboard first.
 */
package com.ixvivik.kd.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.main.kdtesla.R;

// Html 태그입력 다이얼로그
public class HtmltagInputDialog extends DialogFragment {

    private EditText mEditText_UserInput;   //유저인풋값
    private HtmltagInputDialogListener mCallbackHandler;
    private boolean mEditEnable;    //초기값으로 편집가능했는지. 리스너 결과콜백에 결과값으로 리턴해줌.
    private int mEditIndex;         //초기값 리스너 결과콜백에 결과값으로 리턴해줌.
    /**
     * Working copy of the text: it starts as the value from init and is overwritten from the field
     * on each button press.
     */
    private String mTagString;
    /**
     * Obtained in onCreate so the two closing buttons can hide the keyboard using the field's
     * window token.
     */
    private InputMethodManager mInputManager;
    private View myView;                    //myView의 OnClickListener 사용을 위해


    /**
     * Call this before showing the dialog; a dialog re-created without it answers no one on OK.
     * bEditEnable and editIndex are handed back unchanged in the result.
     */
    public void init(boolean bEditEnable, int editIndex, String sTagString, HtmltagInputDialogListener callbackHandler){
        mTagString = sTagString;
        mEditEnable = bEditEnable;
        mEditIndex = editIndex;
        mCallbackHandler = callbackHandler;
    }

    //다이얼로그 클릭, 결과콜백 할때 데이터를 전해주기 위한 리스너
    public interface HtmltagInputDialogListener{
        void HtmltagInputDialogResult(boolean bEditEnable, int editIndex, String inputText);     //결과 콜백함수. 인터페이스 구현하는 곳에서 이 함수도 구현해줘야 함.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is available here because onCreate runs after the fragment is attached.
        mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        myView = inflater.inflate(R.layout.htmltaginputdialog,   //inflate 되어진 레이아웃. 다이얼로그 레이아웃 만들어야함.
                container, false);

        mEditText_UserInput = (EditText) myView.findViewById(R.id.editText_html_input);
        // The multi-line flag lets the user type line breaks between the inserted tags.
        mEditText_UserInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mEditText_UserInput.setText(mTagString);


        // Watch for button clicks.
        View.OnClickListener multiListener = new View.OnClickListener() {
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.button_htmlinput_tag:

                        int selectionStart;
                        // The cursor position, or the start of any selection, splits the text; the
                        // snippet goes there, and selected text is kept rather than replaced.
                        selectionStart = mEditText_UserInput.getSelectionStart();

                        mTagString = mEditText_UserInput.getText().toString();
                        String front; //선택글자이전
                        String rear; //선택 글자 이후

                        front = mTagString.substring(0,selectionStart);
                        rear = mTagString.substring(selectionStart);
                        // Example: text "ab" with the cursor at 1 becomes "a<>b".
                        mTagString = front + "<>" + rear; //전체 글자 재조합??? 배열로 하면 다이렉트로 되던가???

                        mEditText_UserInput.setText(mTagString);
                        // +1 puts the cursor between < and > so the tag name can be typed; in the
                        // example it lands at 2.
                        mEditText_UserInput.setSelection(selectionStart+1);

                        break;

                    case R.id.button_htmlinput_br:

                        selectionStart = mEditText_UserInput.getSelectionStart();
                        mTagString = mEditText_UserInput.getText().toString();
                        front = mTagString.substring(0,selectionStart);
                        rear = mTagString.substring(selectionStart);
                        mTagString = front + "<br>" + rear; //전체 글자 재조합??? 배열로 하면 다이렉트로 되던가???

                        mEditText_UserInput.setText(mTagString);
                        // +4 is the length of <br>, so typing continues right after it.
                        mEditText_UserInput.setSelection(selectionStart+4);
                        break;

                    case R.id.button_htmlinput_link:
                        selectionStart = mEditText_UserInput.getSelectionStart();
                        mTagString = mEditText_UserInput.getText().toString();
                        front = mTagString.substring(0,selectionStart);
                        rear = mTagString.substring(selectionStart);
                        mTagString = front + "<a href=\" \" >  </a>" + rear; //전체 글자 재조합??? 배열로 하면 다이렉트로 되던가???

                        mEditText_UserInput.setText(mTagString);
                        // +13 lands just after the opening tag's >, where the link text goes; the
                        // href quotes sit at offsets 8 to 10.
                        mEditText_UserInput.setSelection(selectionStart+13);
                        break;

                    case R.id.button_htmlinput_iframe:
                        selectionStart = mEditText_UserInput.getSelectionStart();
                        mTagString = mEditText_UserInput.getText().toString();
                        front = mTagString.substring(0,selectionStart);
                        rear = mTagString.substring(selectionStart);
                        mTagString = front + "<br> <iframe width=\"640\" height=\"360\" src=   ></iframe>" + rear; //전체 글자 재조합??? 배열로 하면 다이렉트로 되던가???

                        mEditText_UserInput.setText(mTagString);
                        // +38 counts through the leading <br>, the space and the width and height
                        // attributes, stopping just before src=.
                        mEditText_UserInput.setSelection(selectionStart+38);
                        break;

                    case R.id.button_htmlinput_cancle:
                        // Hides the keyboard and closes without calling the listener, so any edits
                        // are discarded.
                        mInputManager.hideSoftInputFromWindow(mEditText_UserInput.getWindowToken(), 0);
                        getDialog().dismiss(); //다이얼로그 닫기
                        break;

                    case R.id.button_htmlinput_ok:
                        mInputManager.hideSoftInputFromWindow(mEditText_UserInput.getWindowToken(), 0);
                        // Reads the field again, because text typed after the last button press
                        // exists only in the EditText.
                        mTagString = mEditText_UserInput.getText().toString();
                        if (mCallbackHandler != null) // none in a dialog the platform re-created
                            mCallbackHandler.HtmltagInputDialogResult(mEditEnable, mEditIndex, mTagString);  //인터페이스 함수 실행, 매개변수로(현재수정필드위치, 수정텍스트)
                        getDialog().dismiss(); //다이얼로그 닫기
                        break;

                    default:
                        // Reached only if this listener is attached to a view not handled above;
                        // all six buttons wired below have their own cases.
                        Log.e("Critical","HtmltagInputDialog // 동작을 정하지 않은 버튼에 대해, OnClickListener 가 지정되었습니다. 처리 코드를 추가해야 합니다.!");
                        break;
                }

            }
        };


        // 각 버튼에 대한 OnClickListener 지정.
        myView.findViewById(R.id.button_htmlinput_cancle).setOnClickListener(multiListener);
        ((Button) myView.findViewById(R.id.button_htmlinput_ok)).setOnClickListener(multiListener);

        ((Button) myView.findViewById(R.id.button_htmlinput_tag)).setOnClickListener(multiListener);
        ((Button) myView.findViewById(R.id.button_htmlinput_br)).setOnClickListener(multiListener);
        ((Button) myView.findViewById(R.id.button_htmlinput_link)).setOnClickListener(multiListener);
        ((Button) myView.findViewById(R.id.button_htmlinput_iframe)).setOnClickListener(multiListener);


        return myView;
    }
}
