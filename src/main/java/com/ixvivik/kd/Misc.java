/*
 * Collects UI and utility helpers: toast display (optionally posted to the UI thread), a
 * validating input dialog, number and duration formatting, lookup of an HTML file's resource
 * folder, and scraping a version string from an app store page. For the input dialog,
 * showInputDialog builds and shows an AlertDialog. It then attaches one OnClickCancelListener as
 * the text watcher and as the click handler of both buttons. That listener parses the text by
 * InputDialogType on every edit to enable or disable OK. On OK it hands the typed value to the
 * caller's InputDialogResultListener, which decides whether the dialog closes.
 */
package com.ixvivik.kd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.kd.util.FileUtil;
import com.kd.util.WebUtil;
import com.main.kdtesla.R;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Misc
{
    /**
     * UI 쓰레드에서 Toast 메세지 보여주기
     */
    public static void showToastMsgOnUiThread(final Activity activity, final int id) {
        // Toasts must be shown from the UI thread, so the work is posted through runOnUiThread;
        // the resource id is resolved inside the Runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToastMsg(activity, id);
            }
        });
    }

    public static void showToastMsgOnUiThread(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToastMsg(activity, msg);
            }
        });
    }

    /**
     * Resolves the string resource through the context and delegates to the String overload; every
     * toast here uses the long duration.
     */
    public static void showToastMsg(Context context, int stringTextId) {
        showToastMsg(context, (String) context.getText(stringTextId));
    }

    public static void showToastMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 입력타입
     */
    public enum InputDialogType {
        /**
         * Each constant carries the string resource id of the error toast shown when its input
         * fails parsing or is rejected by the caller.
         */
        NUMBER_POSITIVE_INTEGER_EXCEPT_ZERO(R.string.input_dialog_invalid_format_integer_except_zero),
        NUMBER_POSITIVE_INTEGER(R.string.input_dialog_invalid_format_positive_integer),
        NUMBER_INTEGER(R.string.input_dialog_invalid_format_integer),
        NUMBER_FLOAT(R.string.input_dialog_invalid_format_float),
        TEXT_EXCEPT_EMPTY(R.string.input_dialog_invalid_format_text_except_empty),
        /**
         * Zero means no error message; onClick checks for it before showing a toast after a
         * rejection.
         */
        TEXT(0); // Text는 모든 값이 유효함.

        private final int mErrMsg;

        private InputDialogType(int errMsg) {
            this.mErrMsg = errMsg;
        }
    }

    public interface InputDialogResultListener {
        /**
         * 긍정 버튼 클릭 리스너.
         * input의 값이 type과 일치하지 않는다면, 유효하지 않다고 판단하고 입력받지 않음.
         *
         * @param type  input의 타입 ( 값의 범위 )
         * @param value 입력받은 값. type이 지정하는 자료형의 instance를 참조함.
         * @return 입력 값이 유효할 경우 true, 유효하지 않을 경우 false.
         */
        boolean onPositiveButtonClick(InputDialogType type, Object value);

        /**
         * 부정 버튼 클릭 리스너.
         */
        void onNegativeButtonClick();
    }

    /**
     * OK, Cancel Event 처리와 TextChangedEvent 처리를 담당.
     */
    static class OnClickCancelListener implements android.view.View.OnClickListener,
            android.text.TextWatcher {
        /**
         * All state is fixed at construction; one instance serves a single dialog.
         */
        private final InputDialogType mDialogType;
        private final Object mDefaultValue;
        private final InputDialogResultListener mResultListener;
        private final EditText mInputBox;
        private final AlertDialog mDialog;
        private final Button mPositiveBtn;
        private final Button mNegativeBtn;

        public OnClickCancelListener(InputDialogType dialogType, Object defaultValue,
                                     InputDialogResultListener resultLisntener,
                                     EditText inputBox, AlertDialog dialog) {
            mDialogType = dialogType;
            mDefaultValue = defaultValue;
            mResultListener = resultLisntener;
            mInputBox = inputBox;
            mDialog = dialog;

            // Buttons are read from the dialog here, which works only after the dialog has been
            // shown, because AlertDialog creates its buttons at that point; showInputDialog calls
            // show() first for this reason.
            mPositiveBtn = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            mNegativeBtn = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        }

        @Override
        public void onClick(View v) {
            // Both buttons share this handler, so the clicked button is identified by comparing
            // view ids.
            int id = v.getId();

            // Cancel Button을 누른 경우
            if (mNegativeBtn.getId() == id) {
                mResultListener.onNegativeButtonClick();
                mDialog.dismiss();
                return;
            }

            // OK Button을 누른 경우
            if (mPositiveBtn.getId() == id) {
                final String inputValue = mInputBox.getText().toString();

                // A non-null result already has the type's Java class: String for the text types,
                // Integer for the integer types, Float for NUMBER_FLOAT.
                final Object typedValue = parse(inputValue);

                // Parse의 결과가 잘못나올 경우, 위험한 에러이다. (input type= Number로 하여, 기본적으로 걸려져야 한다)
                if (typedValue == null) {
                    // Reachable when OK is pressed while the text does not parse, for instance an
                    // initial default that was set before the watcher was attached, so OK started
                    // enabled; the box is then refilled with the default, which fires
                    // afterTextChanged.
                    Log.e("Critical", "Input 의 값이 변할때마다 확인했는데!!, Parse 결과가 잘못 나오면 안된다!");

                    // Toast 메시지 보여주기
                    showToastMsg(mDialog.getContext(), mDialogType.mErrMsg);

                    // 입력값에 기본값 표시
                    mInputBox.setText(mDefaultValue.toString());
                } else {
                    // The caller's return value decides the outcome: true closes the dialog; false
                    // keeps it open with OK disabled until the next edit, when afterTextChanged
                    // re-enables it if the text parses.
                    if (mResultListener.onPositiveButtonClick(mDialogType, typedValue))
                        mDialog.dismiss();
                    else {
                        mPositiveBtn.setEnabled(false);

                        // Toast 메시지 보여주기 (TEXT has no message of its own)
                        if (mDialogType.mErrMsg != 0)
                            showToastMsg(mDialog.getContext(), mDialogType.mErrMsg);
                    }
                }
            }

        }

        /**
         * Runs after every edit, including programmatic setText, and enables OK exactly when the
         * current text parses for the dialog's type.
         */
        @Override
        public void afterTextChanged(Editable s) {
            Object typedValue = parse(s.toString());
            mPositiveBtn.setEnabled(typedValue != null);
        }


        /**
         * 사용자가 입력한 값을 Type에 따라서, Parse를 한다. Parse에 실패하는 경우, null을 반환.
         *
         * @param value 사용자의 입력값
         * @return parse 결과, 실패할경우 null.
         */
        private Object parse(String value) {
            try {
                // No constant reaches the default branch, since every InputDialogType has its own
                // case; it would yield null.
                switch (mDialogType) {
                    default:
                        break;

                    case TEXT:
                        // TEXT accepts anything, so it never fails; null becomes an empty string.
                        return (value == null) ? "" : value;
                    case TEXT_EXCEPT_EMPTY:
                        if (value != null) {
                            // Whitespace-only text is rejected, and a valid entry is returned
                            // trimmed, so "  ab " yields "ab".
                            value = value.trim();
                            if (!value.isEmpty())
                                return value;
                        }
                        break;

                    case NUMBER_INTEGER:
                    case NUMBER_POSITIVE_INTEGER_EXCEPT_ZERO   :
                    case NUMBER_POSITIVE_INTEGER: {
                        // parseInt throws on empty or non-numeric text and on values outside int
                        // range, and the catch below turns that into null. "-3" passes
                        // NUMBER_INTEGER but fails NUMBER_POSITIVE_INTEGER; "0" passes
                        // NUMBER_POSITIVE_INTEGER but fails the EXCEPT_ZERO variant.
                        Integer result = Integer.parseInt(value);

                        if (InputDialogType.NUMBER_POSITIVE_INTEGER_EXCEPT_ZERO == mDialogType
                                && result <= 0)
                            return null;

                        if (InputDialogType.NUMBER_POSITIVE_INTEGER == mDialogType
                                && result < 0)
                            return null;

                        return result;
                    }

                    case NUMBER_FLOAT:
                        // parseFloat also accepts surrounding whitespace and forms such as "1e3"
                        // or "NaN", and all of these become Float values.
                        return Float.parseFloat(value);
                }
            } catch (Exception ignored) {
            }
            return null;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

    }


    /**
     * 범위가 지정된 텍스트 / 숫자를 입력받는 창.
     *
     * @param context     dialog의 context
     * @param title       제목, null일 경우 빈문자열.
     * @param type        input type, null일 경우 TEXT (모든 값을 받음)
     * @param cancelable  dialog를 취소할 수 있는지 여부.
     * @param description 부가설명 텍스트, null일 경우 text label을 표시하지 않음.
     * @param defaultValue 기본값 ( 입력창에 표시, 값이 수정되지 않았을 경우 기본값 반환 )
     * @param listener    사용자가 OK 버튼을 누를경우 입력값을 전달한다.
     */
    public static void showInputDialog(Context context, String title, InputDialogType type, boolean cancelable,
                                       String description, Object defaultValue,
                                       final InputDialogResultListener listener) {
        // Null safe
        title = (title == null) ? "" : title;
        // A null type falls back to TEXT, so the dialog accepts any input; a null default becomes
        // empty text.
        type = (type == null) ? InputDialogType.TEXT : type;
        defaultValue = (defaultValue == null) ? "" : defaultValue;

        LayoutInflater factory = LayoutInflater.from(context);
        final View textEntryView = factory.inflate(R.layout.textinputdialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(textEntryView);
        builder.setTitle(title);
        builder.setCancelable(cancelable);

        TextView desc = (TextView) textEntryView.findViewById(R.id.textView_input);
        if (description != null)
            desc.setText(description);
        else
            desc.setVisibility(View.GONE);

        EditText editText = (EditText) textEntryView.findViewById(R.id.editTextDialogUserInput);
        // The default is shown pre-selected so that typing replaces it; it is set before the
        // watcher is attached, so it is not validated until the first edit.
        editText.setText(defaultValue.toString());
        editText.selectAll();

        int inputFlags = 0;

        // These flags only narrow the keyboard; validation still happens in parse. The positive
        // integer types omit the signed flag so no minus sign is offered, and only NUMBER_FLOAT
        // allows a decimal point.
        switch (type) {
            default:
                break;

            case TEXT:
            case TEXT_EXCEPT_EMPTY:
                inputFlags = InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;
                break;

            case NUMBER_FLOAT:
                inputFlags = InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_NORMAL
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL; // (.)을 표시하는 플래그
                break;

            case NUMBER_INTEGER:
                inputFlags = InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;

            case NUMBER_POSITIVE_INTEGER:
            case NUMBER_POSITIVE_INTEGER_EXCEPT_ZERO   :
                inputFlags = InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_VARIATION_NORMAL;
                break;
        }

        editText.setInputType(inputFlags);


        // Buttons are registered with null listeners so that they exist, then given listeners
        // directly below. Clicks routed that way bypass the builder's automatic dismiss, so the
        // dialog stays open on invalid input.
        builder.setPositiveButton(android.R.string.ok, null); // 'null' OnClick eventlistener
        builder.setNegativeButton(android.R.string.cancel, null);  // 'null' OnClick eventlistener

        // Create Dialog
        final AlertDialog inputDialog = builder.create();

        // Must come before the listener is built, because its constructor reads the buttons.
        inputDialog.show();

        // Toasts use the dialog's own context.
        OnClickCancelListener onClickCancelListener
                = new OnClickCancelListener(type, defaultValue, listener,
                editText, inputDialog);

        // Input Box 값이 바뀔때마다 Parsing 을 해보고 에러가 나는 경우에는 OK 버튼을 비활성화한다.
        editText.addTextChangedListener(onClickCancelListener);
        inputDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onClickCancelListener);
        inputDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(onClickCancelListener);

        // Dialog가 표시 될 때 키보드가 올라오게 한다.
        Window window = inputDialog.getWindow();
        // getWindow can return null, so the keyboard request is guarded.
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Counts 0 to 6 use matching precision. Count 0 casts to int, truncating toward zero, so 2.9
     * gives "2" and -2.9 gives "-2". Any other count, negatives included, uses %f, which prints
     * six decimals. Formatting follows the default locale, so the decimal separator depends on
     * device settings.
     */
    public static String toFixedFloatPointString(double value, int pointDecimalCount) {
        switch (pointDecimalCount) {
            case 0:
                return String.format("%d", (int) value);
            case 1:
                return String.format("%.1f", value);
            case 2:
                return String.format("%.2f", value);
            case 3:
                return String.format("%.3f", value);
            case 4:
                return String.format("%.4f", value);
            case 5:
                return String.format("%.5f", value);
            case 6:
                return String.format("%.6f", value);
            default:
                return String.format("%f", value);

        }
    }

    /**
     * HTML과 HTML이 사용하는 Resource 가 사용하는 Directory 를 반환하는 method
     */
    public static File getHtmlResDirectory(File htmlFile) {
        // Throws InvalidParameterException unless the argument is an existing regular file that
        // FileUtil recognises as HTML.
        if (!htmlFile.exists() || !htmlFile.isFile() || !FileUtil.isHtmlFile(htmlFile))
            throw new InvalidParameterException("파일이 존재하지 않거나, HTML 파일이 아닙니다!");

        String fileNameWithoutExtension = FileUtil.getFilePathWithoutExtention(htmlFile.getName());

        File parent = htmlFile.getParentFile();
        if (parent == null)
            throw new InvalidParameterException("Parent Directory is null!!!");

        // Both candidate folders sit beside the file and use the name from
        // FileUtil.getFilePathWithoutExtention. For a base name page in /a, /a/page_files is tried
        // before /a/page.files, and null is returned if neither exists.
        String fullPath = parent.getPath() + File.separator + fileNameWithoutExtension;

        File dir;
        dir = new File(fullPath + "_files");
        if (dir.exists()){
            return dir;
        }

        dir = new File(fullPath + ".files");
        if (dir.exists()) {
            return dir;
        }
        return null;
    }


    /**
     * 플레이스토어의 앱 버전을 반환한다...
     *
     * @param appUrl URL of App Store
     * @return AppStore Version String
     */
    public static String getAppStoreVersionName(String appUrl) {
        // A null page string, meaning the fetch gave nothing, leads straight to the null return.
        String webPage = WebUtil
                .getWebPageAsString(appUrl);

        if (webPage != null) {
            Document document = Jsoup.parse(webPage);

            String verSelector = "div[itemprop=softwareVersion]";
            Elements select = document.select(verSelector);

            // The version is taken only when exactly one div with itemprop=softwareVersion
            // matches; zero or several matches give null.
            if (1 == select.size()) {
                return select.first().text().trim();
            }
        }

        return null;
    }

    /**
     * Splits a count of seconds and fills the matching format resource: 90061 gives 1 day, 1 hour,
     * 1 minute, 1 second; 3725 gives 1 hour, 2 minutes, 5 seconds; under an hour only minutes and
     * seconds are used, so 125 gives 2 and 5. Each resource must take exactly that many integer
     * arguments in that order.
     */
    public static String getTimeText(Context context, int time){
        String message = "";
        if(86400 <= time){
            int day = time / 86400;
            time %= 86400;
            int hour = time / 3600;
            time %= 3600;
            int minute = time / 60;
            int second = time % 60;

            String str = context.getString(R.string.experiment_progress_message_more_than_day);
            message = String.format(Locale.getDefault(), str, day, hour, minute, second);
        }
        else if(3600 <= time){
            int hour = time / 3600;
            time %= 3600;
            int minute = time / 60;
            int second = time % 60;

            String str = context.getString(R.string.experiment_progress_message_more_than_hour);
            message = String.format(Locale.getDefault(), str, hour, minute, second);
        }
        else {
            int minute = time / 60;
            int second = time % 60;

            String str = context.getString(R.string.experiment_progress_message);
            message = String.format(Locale.getDefault(), str, minute, second);
        }

        return message;

    }
}
