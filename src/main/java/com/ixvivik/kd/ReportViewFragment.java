/*
 * Shows an HTML report in a WebView and edits it as one string. Opening a report copies a local
 * HTML file and its resource folder, or downloads them over HTTP, into a temp folder under the
 * cache directory, then loads that copy. Each edit rewrites reportfile_str, writes it back to the
 * copy through updateReportfile and reloads the page. Clicks on SharpURL links in the page come
 * through the WebViewClient and lead to text dialogs, image picking or deletion; the picker
 * results come back in onActivityResult. Those results use reportfilestr_before/after and the
 * image path fields set before the picker opened, so that order of calls must hold. Save and share
 * pack the temp folder into a zip or render the page into one or more JPEG files.
 */
package com.ixvivik.kd;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.contentsauthoring.SharpURL;
import com.contentsauthoring.reportaddedit;
import com.kd.util.BitmapHelper;
import com.kd.util.FileUtil;
import com.kd.util.PermissionUtil;
import com.kd.util.Ref;
import com.kd.util.UrlWrapper;
import com.kd.util.WebUtil;
import com.kd.util.ZipUtil;
import com.lamerman.FileDialog;
import com.main.kdtesla.R;
import com.ixvivik.kd.dialog.HtmltagInputDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;

public class ReportViewFragment extends Fragment implements View.OnClickListener, HtmltagInputDialog.HtmltagInputDialogListener {
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final int progress_bar_type = 0;
    /**
     * Request codes go to FileDialog or the image picker and are matched again in
     * onActivityResult; a result with any code not matched there but with a uri is handled as a
     * picked image.
     */
    public final static int FILEDIALOG_REQUEST_REPORT_OPEN_HTML = 1401;
    public final static int FILEDIALOG_REQUEST_REPORT_OPEN_ZIP = 1402;
    public final static int FILEDIALOG_REQUEST_REPORT_SAVE_HTML = 1404;
    public final static int FILEDIALOG_REQUEST_REPORT_SAVE_ZIP = 1405;
    public final static int FILEDIALOG_REQUEST_REPORT_SAVE_IMAGE = 1406;
    public final static int FILEDIALOG_REQUEST_REPORT_SAVE_MULTIFUL_IMAGE = 1407;
    public final static int IMAGE_REQUEST_REPORT_OPEN = 2400;


    /**
     * Working folder under _reportRootDir; openReportInit deletes and recreates it, zip_report
     * packs everything in it, and every image and CSV path is built relative to it.
     */
    public static final String REPORT_TEMP_DIRECTORY = "reporttemp";
    private static final String NEWLINE = "\n";
    private static final String BR = "<br/>";
    /**
     * Opens the HTML comments that bracket inserted blocks; edit_htmltag finds blocks by scanning
     * for this prefix.
     */
    public static final String REPORT_EDIT_COMMENT_PREFIX = "<!--editbysharp_";
    private static final String DT_HTTP_DOWN = "Http Download";

    /**
     * Resource folder of the open report, relative to the temp folder; new images and the CSV
     * export go into it. In the HTTP branch it briefly holds a filelist.xml path until the
     * download task replaces it with that file's parent folder name.
     */
    public String mReportTemp_ResourceDirectoryName = "report_files";
    /**
     * Set in onCreateView to the cache directory path; the temp folder and all derived paths hang
     * off it.
     */
    public String _reportRootDir = "";
    /**
     * True until openReportInit runs; while true, the add and edit buttons do nothing and save and
     * share only show a toast.
     */
    public boolean is_report_blank = true;

    enum ReportFileFormat {
        REPORT_FORMAT_HTML,
        REPORT_FORMAT_ZIP,
        REPORT_FORMAT_IMAGE,
        REPORT_FORMAT_MULTIFUL_IMAGE
    }

    private WebView _webView = null;
    private View _myView;

    /**
     * Local path of the working copy inside the temp folder; updateReportfile writes to it and
     * readReportfileTobuff loads it.
     */
    private String reportfile_path;
    /**
     * Whole text of the open report; every edit builds a new string here before updateReportfile
     * writes it out.
     */
    private String reportfile_str;

    /**
     * Text before and after the point being edited; one step sets them and a later dialog callback
     * or picker result puts new content between them.
     */
    private String reportfilestr_before;
    private String reportfilestr_after;
    private String reportfilestr_text;
    /**
     * Absolute file the next picked image is written to; the _link field holds the src value
     * written into the page, relative to the temp folder.
     */
    private String reportfilestr_save_imagepath;
    private String reportfilestr_save_imagepath_link;
    /**
     * Chosen in openimagegallery; tells addnewimageOrchangeimage whether to append a new image or
     * replace the src of an existing one.
     */
    private boolean reportfilestr_save_image_isnew;


    private boolean isfirstopen = false;

    private InputMethodManager _inputManager;
    /**
     * Text from the last confirmed text dialog, with line breaks already turned into BR;
     * addNewImageText reads it when it appends a text link.
     */
    private String textinput_resultstr = "";
    private boolean textinput_isnew = false;
    /**
     * Set by each successful write in updateReportfile and cleared by a successful save;
     * OpenReportFile asks before discarding while it is true.
     */
    private boolean isUpdatedReport = false;
    private ProgressBar mProgressBar;
    private ProgressDialog mProgressDialog;
    private HorizontalScrollView mReportControlBar;

    private String reportTemplatePath = "";
    private String reportTempPath = "";
    private LinearLayout rootLayout;

    private LinearLayout ll_NavigationBarHeight;

    /**
     * Number of items added since the report was opened. At zero the next text, image or CSV link
     * also gets an opening paragraph tag; the delete paths count down and remove the user_input
     * paragraph tag when the count is back at zero. openReportInit resets it.
     */
    private int add_new_item_count = 0;
    /**
     * Lets reportview_contents_fristopen load its placeholder page only once per fragment
     * instance.
     */
    private boolean isblank_reportview_contents = true;
    private MainActivity _mainActivity = null;


    /**
     * The HTML tag dialogs, the tag list and the CSV export go through this activity, so it has to
     * be set before any of them is used.
     */
    public void setMainActivity(MainActivity mainActivity_) {
        _mainActivity = mainActivity_;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes WebView.draw render the whole document instead of the visible part only, which
        // export_report_as_image needs; it must run before any WebView is created, and onCreate
        // comes before onCreateView.
        WebView.enableSlowWholeDocumentDraw();
        _inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

    }

    @Override
    public void onClick(View v) {
        // The add and edit buttons act only once a report is open. Open, save and share first go
        // through PermissionUtil and act only when it returns true for both storage permissions;
        // otherwise this click ends there. Open does not check is_report_blank, since it is the
        // way to load a report.
        switch (v.getId()) {
            case R.id.button_report_addcsv:
                if (!is_report_blank) {
                    add_report_csv();
                }
                break;
            case R.id.button_report_addimage:
                if (!is_report_blank) {
                    openimagegallery(null, null);
                }
                break;
            case R.id.button_report_addtag:
                Log.i("kbm", "reportview addTag=");
                if (!is_report_blank) {
                    add_report_htmltag();
                }

                break;
            case R.id.button_report_addtext:
                if (!is_report_blank) {
                    textinputdialogshow(true, false);
                }
                break;
            case R.id.button_report_edittag:
                Log.i("kbm", "reportview editTag=");
                if (!is_report_blank) {
                    edit_htmltag();
                }
                break;
            case R.id.button_report_open:
                if (PermissionUtil.checkPermissionAndRequest(getActivity(), EnumSet.of(
                        PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE,
                        PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE), PermissionUtil.PERMISSION_CODE_REPORT_OPEN)) {
                    Log.i("kbm", "reportview open=");
                    open_report_templet();
                }
                break;
            case R.id.button_report_save:
                if (PermissionUtil.checkPermissionAndRequest(getActivity(), EnumSet.of(
                        PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE,
                        PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE), PermissionUtil.PERMISSION_CODE_REPORT_SAVE)) {
                    Log.i("kbm", "reportview save=");
                    showSaveReportDialog();
                }
                break;
            case R.id.button_report_shared:
                if (PermissionUtil.checkPermissionAndRequest(getActivity(), EnumSet.of(
                        PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE,
                        PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE), PermissionUtil.PERMISSION_CODE_REPORT_SHARE)) {
                    open_report_shared();
                }
                break;

            default:
                Log.e("SK", "버튼에 대한 Click 처리 코드가 없습니다. 버튼이 추가되면 여기에 버튼 클릭 처리 코드를 추가해주세요!!!");
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("sjh", "------화면 회전 --------");
        // The display height changes on rotation, so the spacer under the controls is measured
        // again.
        viewrefresh();
    }

    /**
     * Registers a one-shot global layout listener. After the next layout it sets the spacer
     * ll_NavigationBarHeight to the navigation bar height when the root view height differs from
     * the display height, and to 0 otherwise. It then removes itself, so each call resizes the
     * spacer once.
     */
    private void viewrefresh() {
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The height given here is overwritten before the params are applied; only
                        // the MATCH_PARENT width stays.
                        LinearLayout.LayoutParams navigationBarParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, ll_NavigationBarHeight.getHeight()
                        );

                        Resources resources = getResources();
                        int screenHeight = resources.getDisplayMetrics().heightPixels;

                        int rootLayoutHeight = rootLayout.getRootView().getHeight();
                        Log.d("sjh", "rootLayoutHeight : " + rootLayoutHeight + ", screenHeight : " + screenHeight);

                        int navigationBarHeight = 0;
                        // With a root view height of 2000 and a display height of 2000 the spacer
                        // gets 0; with 2130 against 2000 it gets the size from
                        // AppGlobalVar.getNavigationBarSize.
                        if (rootLayoutHeight != screenHeight) {
                            // The layout callback can run after the fragment has been detached,
                            // when getActivity returns null and the spacer stays at 0.
                            if (getActivity() != null) {
                                navigationBarHeight = AppGlobalVar.getNavigationBarSize(getActivity());
                                Log.d("sjh", "네비게이션 바에 맞는 레이아웃 재생성 : ");
                            }
                        }

                        navigationBarParams.height = navigationBarHeight;
                        ll_NavigationBarHeight.setLayoutParams(navigationBarParams);

                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _myView = inflater.inflate(R.layout.reportwebviewfragment, container, false);
        rootLayout = _myView.findViewById(R.id.rootLayout);
        ll_NavigationBarHeight = _myView.findViewById(R.id.ll_NavigationBarHeight);
        viewrefresh();

        _myView.findViewById(R.id.button_report_edittag).setOnClickListener(this);
        _myView.findViewById(R.id.button_report_addtag).setOnClickListener(this);
        _myView.findViewById(R.id.button_report_addcsv).setOnClickListener(this);
        _myView.findViewById(R.id.button_report_open).setOnClickListener(this);
        _myView.findViewById(R.id.button_report_save).setOnClickListener(this);
        _myView.findViewById(R.id.button_report_addimage).setOnClickListener(this);
        _myView.findViewById(R.id.button_report_addtext).setOnClickListener(this);
        _myView.findViewById(R.id.button_report_shared).setOnClickListener(this);


        mProgressBar = (ProgressBar) _myView.findViewById(R.id.report_progressbar);
        mReportControlBar = _myView.findViewById(R.id.reportview_hscroll);

        _webView = (WebView) _myView.findViewById(R.id.report_webview);
        _webView.setWebViewClient(new ReportWebViewClient());
        // The page load progress (0 to 100) drives the thin progress bar; openReportInit resets it
        // to 0 for each new report.
        _webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
            }
        });

        _webView.getSettings().setBuiltInZoomControls(true);
        _webView.getSettings().setDisplayZoomControls(false);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setNeedInitialFocus(true);
        _webView.getSettings().setAllowFileAccess(true);
        _webView.getSettings().setDefaultTextEncodingName("utf-8");
        _webView.getSettings().setBlockNetworkImage(false);
        _webView.getSettings().setBlockNetworkLoads(false);
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // AppGlobalVar.DIR_CACHE has to be set before this view is created.
        _reportRootDir = AppGlobalVar.DIR_CACHE.getPath();
        if (AppGlobalVar.DIR_EXT_MANUAL != null) {
            reportTemplatePath = "file:///" + AppGlobalVar.DIR_EXT_MANUAL + File.separator + "report_template";
        }
        reportTempPath = _reportRootDir + File.separator + REPORT_TEMP_DIRECTORY;
        reportview_contents_fristopen();

        return _myView;
    }

    @Override
    public void HtmltagInputDialogResult(boolean isEdittag, int position, String htmltagstr) {
        Log.i("kbm", "HtmltagInputDialogResult =" + htmltagstr);
        edithtmltag(isEdittag, position, htmltagstr);
    }

    /**
     * With isEdittag false the confirmed text is added as a new block; with true it replaces, or
     * when empty deletes, the block at position in mhtmleditList.
     */
    private void showHtmlTagInputDialog(boolean isEdittag, int position, String htmltagstr) {
        HtmltagInputDialog htmltagInputDialog = new HtmltagInputDialog();
        htmltagInputDialog.init(isEdittag, position, htmltagstr, this);
        htmltagInputDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        htmltagInputDialog.show(_mainActivity.getFragmentManager(), "dialog");
    }

    /**
     * Offers zip, one image and paged images; each choice starts the matching save dialog, whose
     * result ends in onActivityResult, and closes this chooser. HTML is not offered here.
     */
    private void showSaveReportDialog() {
        if (!is_report_blank) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View evtview = inflater.inflate(R.layout.reportsavechois, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setView(evtview);
            alert.setCancelable(true);
            final AlertDialog alertdlg = alert.create();

            evtview.findViewById(R.id.btn_reportsavechois_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertdlg.dismiss();
                }
            });
            evtview.findViewById(R.id.btn_reportsave_menu_zip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    report_filesavedialog(ReportFileFormat.REPORT_FORMAT_ZIP);
                    alertdlg.dismiss();
                }
            });
            evtview.findViewById(R.id.btn_reportsave_menu_png).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    report_filesavedialog(ReportFileFormat.REPORT_FORMAT_IMAGE);
                    alertdlg.dismiss();
                }
            });
            evtview.findViewById(R.id.btn_reportsave_menu_multiful_png).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    report_filesavedialog(ReportFileFormat.REPORT_FORMAT_MULTIFUL_IMAGE);
                    alertdlg.dismiss();
                }
            });

            alertdlg.show();
        } else {
            String str = getString(R.string.reportview_not_modify);
            Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same chooser as the save dialog, but each choice writes the file itself in reportshared and
     * hands it to a share intent right away, with no file dialog.
     */
    private void open_report_shared() {
        if (!is_report_blank) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View evtview = inflater.inflate(R.layout.reportsharechois, null);
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setView(evtview);
            alert.setCancelable(true);
            final AlertDialog alertdlg = alert.create();

            evtview.findViewById(R.id.btn_reportsharechois_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertdlg.dismiss();
                }
            });
            evtview.findViewById(R.id.btn_reportshare_menu_zip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportshared(ReportFileFormat.REPORT_FORMAT_ZIP);
                    alertdlg.dismiss();
                }
            });
            evtview.findViewById(R.id.btn_reportshare_menu_png).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportshared(ReportFileFormat.REPORT_FORMAT_IMAGE);
                    alertdlg.dismiss();
                }
            });
            evtview.findViewById(R.id.btn_reportshare_menu_multiful_png).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportshared(ReportFileFormat.REPORT_FORMAT_MULTIFUL_IMAGE);
                    alertdlg.dismiss();
                }
            });

            alertdlg.show();
        } else {
            String str = getString(R.string.reportview_not_modify);
            Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Blocks found by the last edit_htmltag scan; the list dialog and the tag dialog pass indexes
     * into it. Each scan clears and rebuilds it.
     */
    private ArrayList<HtmltagInfo> mhtmleditList = new ArrayList<HtmltagInfo>();

    /**
     * Walks reportfile_str for start markers. Each marker's first prefix length plus 15 characters
     * form a key that also begins the matching end marker, so the next occurrence of the key is
     * the end. The text between "_start-->" and the end marker is the block content. With the
     * 16-character prefix the key is 31 characters. When no end is found the scan still moves on
     * past the start marker. The list dialog opens only when at least one block was found.
     */
    private void edit_htmltag() {
        mhtmleditList.clear();
        int startpos = 0;
        int startpos_old;
        int endpos = 0;
        int findpos = 0;
        boolean findnext = false;
        String tagstr;
        String uniqstr;

        do {
            startpos_old = startpos;

            findpos = reportfile_str.indexOf(REPORT_EDIT_COMMENT_PREFIX, startpos_old);
            // indexOf gives -1 when no marker is left; a marker at index 0 also stops the loop.
            if (findpos > 0) {
                Log.i("kbm", "edit_htmltag  findpos= " + findpos + "startpos=" + startpos_old);
                // prefix, "_" and the 14 character time stamp identify one inserted block
                int edit_comment_length = REPORT_EDIT_COMMENT_PREFIX.length() + 15;
                uniqstr = reportfile_str.substring(findpos, findpos + edit_comment_length);
                // Continues the search one character before the end of the start key, so this
                // start marker is not found again as its own end.
                startpos = findpos + edit_comment_length - 1;
                endpos = reportfile_str.indexOf(uniqstr, startpos);
                Log.i("kbm", "edit_htmltag  uniqstr= " + uniqstr + ",endpos=" + endpos);

                if (endpos > 0) {
                    HtmltagInfo edithtmltag = new HtmltagInfo();
                    // the end marker is followed by "_end-->"
                    edithtmltag.tagstringwithprefix = reportfile_str.substring(findpos, endpos + edit_comment_length + 7);
                    // the start marker is followed by "_start-->"
                    tagstr = reportfile_str.substring(findpos + edit_comment_length + 9, endpos);
                    Log.i("kbm", "edit_htmltag  tagstr= " + tagstr);

                    edithtmltag.startpos = findpos;
                    // Index of the final '>' of "_end-->": the start index of the end key plus 31
                    // plus 6. The next search starts from there.
                    edithtmltag.endpos = endpos + edit_comment_length + 6;
                    edithtmltag.setHtmltagstr(tagstr);
                    startpos = edithtmltag.endpos;
                    mhtmleditList.add(edithtmltag);
                    findnext = true;
                }
            }
        } while (findpos > 0);

        if (findnext) {
            HtmlEditListfragment htmledit_list_fragment = new HtmlEditListfragment();
            htmledit_list_fragment.init(this, mhtmleditList);
            htmledit_list_fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            htmledit_list_fragment.show(_mainActivity.getFragmentManager(), "dialog");
        }
    }

    /**
     * Called from the tag list. Deleting passes an empty string, which edithtmltag treats as
     * removal of the whole block; editing reopens the tag dialog filled with the block's current
     * content.
     */
    public void htmledit_by_listview(boolean isdelete, int position, HtmlEditListfragment listfragment) {
        Log.e("kbm", "htmledit_by_listview position= " + position);
        listfragment.dismiss();
        HtmltagInfo htmltagInfo = mhtmleditList.get(position);
        if (isdelete) {
            edithtmltag(true, position, "");
        } else {
            showHtmlTagInputDialog(true, position, htmltagInfo.getHtmltagstr());
        }
    }

    private void add_report_htmltag() {
        showHtmlTagInputDialog(false, 0, "");
    }

    /**
     * Adding goes to addhtmltag. Deleting replaces the whole block, markers included, with a
     * single space. Editing swaps the old content for the new inside the block text, then swaps
     * the old block for the new one in the document. String.replace acts on every occurrence, but
     * the stamped markers make the block text specific to one insertion.
     */
    private void edithtmltag(boolean isEdittag, int position, String htmltagstr) {
        if (!isEdittag) {
            addhtmltag(htmltagstr);
        } else {
            if (htmltagstr.length() < 1) {
                HtmltagInfo htmltagInfo = mhtmleditList.get(position);
                reportfile_str = reportfile_str.replace(htmltagInfo.tagstringwithprefix, " ");
                Log.e("kbm", "delete str= " + htmltagInfo.tagstringwithprefix);
                updateReportfile();
            } else {
                HtmltagInfo htmltagInfo = mhtmleditList.get(position);
                String newtagstr = htmltagInfo.tagstringwithprefix.replace(htmltagInfo.getHtmltagstr(), htmltagstr);
                reportfile_str = reportfile_str.replace(htmltagInfo.tagstringwithprefix, newtagstr);
                Log.e("kbm", "tagstr= " + htmltagstr);
                Log.e("kbm", "edit old= " + htmltagInfo.tagstringwithprefix);
                Log.e("kbm", "edit new= " + newtagstr);
                updateReportfile();
            }
        }
    }

    /**
     * Inserts the text before the first "</body>", wrapped in start and end markers that carry a
     * time stamp; with no "</body>", or one at index 0, nothing changes.
     */
    private void addhtmltag(String htmltagstr) {
        int findpos = reportfile_str.indexOf("</body>");
        if (findpos > 0) {
            reportfilestr_before = reportfile_str.substring(0, findpos);
            reportfilestr_after = reportfile_str.substring(findpos);

            Log.e("kbm", "addhtmltag linkstr= " + htmltagstr);
            Time today = new Time();
            String todaystr = "";
            today.setToNow();
            todaystr = today.toString();
            // Time.toString starts with the pattern yyyyMMddTHHmmss; dropping the 'T' gives the 14
            // digits that the 15-character key length in edit_htmltag expects.
            todaystr = todaystr.substring(0, 8) + todaystr.substring(9, 15);
            String inserttagstr_start = NEWLINE + REPORT_EDIT_COMMENT_PREFIX + "_" + todaystr + "_start-->" + NEWLINE;
            String inserttagstr_end = NEWLINE + REPORT_EDIT_COMMENT_PREFIX + "_" + todaystr + "_end-->" + NEWLINE;
            reportfile_str = reportfilestr_before + inserttagstr_start + htmltagstr + inserttagstr_end + reportfilestr_after;
            updateReportfile();
        }
    }

    /**
     * Asks MainActivity to export the project as Mdatas.csv into the report's resource folder. The
     * link is added only when the activity calls add_report_csv_receiveFromActivity back.
     */
    private void add_report_csv() {
        String csvfilepath = _reportRootDir + File.separator + REPORT_TEMP_DIRECTORY + File.separator + mReportTemp_ResourceDirectoryName + File.separator + "Mdatas.csv";
        _mainActivity.exportProject2CSV_and_Progress(true, csvfilepath, null);
    }


    /**
     * Takes the CSV path the activity stored in AppGlobalVar and links it into the page.
     */
    public void add_report_csv_receiveFromActivity() {
        addcsvfile(AppGlobalVar.getInstance()._exportCSVFilePath);
    }

    private void addcsvfile(String csvfilepath) {

        String linkstr = "";
        int findpos = reportfile_str.indexOf("</body>");
        if (findpos > 0) {
            reportfilestr_before = reportfile_str.substring(0, findpos);
            reportfilestr_after = reportfile_str.substring(findpos);

            File csv_file = new File(csvfilepath);
            String addtext = getString(R.string.message_report_add_csv_text);
            addtext += "(" + csv_file.getName() + ")";
            linkstr = "./" + mReportTemp_ResourceDirectoryName + File.separatorChar + csv_file.getName();
            linkstr = "<br><a href=" + linkstr + ">" + addtext + "</a>";
            if (add_new_item_count == 0) {
                linkstr = "<p> " + linkstr;
            }
            Log.i("kbm", "addnewimagetext linkstr= " + linkstr);
            String stamp = SharpURL.getTimeStrNow();
            String inserttagstr_start = NEWLINE + REPORT_EDIT_COMMENT_PREFIX + stamp + "_start-->" + NEWLINE;
            String inserttagstr_end = NEWLINE + REPORT_EDIT_COMMENT_PREFIX + stamp + "_end-->" + NEWLINE;
            reportfile_str = reportfilestr_before + inserttagstr_start + linkstr + inserttagstr_end + reportfilestr_after;
            add_new_item_count++;
            updateReportfile();
        }
    }

    /**
     * Template choices open a file from the template folder through OpenReportFile, which may
     * first ask about unsaved changes. Zip import opens the file picker, and onActivityResult
     * continues with the chosen file.
     */
    private void open_report_templet() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View evtview = inflater.inflate(R.layout.reporttempletchois, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(evtview);
        alert.setCancelable(true);
        final AlertDialog alertdlg = alert.create();

        evtview.findViewById(R.id.btn_reporttempletchois_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertdlg.dismiss();
            }
        });

        evtview.findViewById(R.id.btn_reporttemp_menu_blank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filestr = reportTemplatePath + File.separator + "reportblank.htm";
                OpenReportFile(filestr);
                alertdlg.dismiss();
            }
        });

        evtview.findViewById(R.id.btn_reporttemp_menu_simple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filestr = reportTemplatePath + File.separator + "reportsimple.htm";
                Log.d("sjh", "reportsimple = " + filestr);
                OpenReportFile(filestr);
                alertdlg.dismiss();
            }
        });

        evtview.findViewById(R.id.btn_reporttemp_menu_simple_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filestr = reportTemplatePath + File.separator + "reportsimple_2.htm";
                Log.d("sjh", "reportsimple_2 = " + filestr);
                OpenReportFile(filestr);
                alertdlg.dismiss();
            }
        });

        evtview.findViewById(R.id.btn_reporttemp_menu_travel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String filestr = reportTemplatePath + File.separator + "report_travel.htm";
                Log.d("sjh", "report_travel = " + filestr);
                OpenReportFile(filestr);
                alertdlg.dismiss();
            }
        });

        evtview.findViewById(R.id.btn_reporttemp_menu_import_zip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report_fileopendialog(ReportFileFormat.REPORT_FORMAT_ZIP);
                alertdlg.dismiss();
            }
        });

        alertdlg.show();
    }


    /**
     * Opens a save dialog with a default extension; the chosen location comes back in
     * onActivityResult under the matching request code. The paged image format also uses .jpg
     * because export_report_as_image adds page numbers before the extension.
     */
    private void report_filesavedialog(ReportFileFormat format) {
        switch (format) {
            case REPORT_FORMAT_HTML:
                FileDialog.saveFileDialogIntent(getActivity(), FILEDIALOG_REQUEST_REPORT_SAVE_HTML, ".html");
                break;
            case REPORT_FORMAT_ZIP:
                FileDialog.saveFileDialogIntent(getActivity(), FILEDIALOG_REQUEST_REPORT_SAVE_ZIP, ".zip");
                break;
            case REPORT_FORMAT_IMAGE:
                FileDialog.saveFileDialogIntent(getActivity(), FILEDIALOG_REQUEST_REPORT_SAVE_IMAGE, ".jpg");
                break;
            case REPORT_FORMAT_MULTIFUL_IMAGE:
                FileDialog.saveFileDialogIntent(getActivity(), FILEDIALOG_REQUEST_REPORT_SAVE_MULTIFUL_IMAGE, ".jpg");
                break;
            default:
                break;
        }
    }

    /**
     * Zip import goes through openFileDialogIntent and comes back as
     * FILEDIALOG_REQUEST_REPORT_OPEN_ZIP.
     */
    private void report_fileopendialog(ReportFileFormat format) {
        switch (format) {
            case REPORT_FORMAT_HTML:
                FileDialog.sendFileDialogIntent(getActivity(), FileDialog.PATH_SDCARD, 7, FILEDIALOG_REQUEST_REPORT_OPEN_HTML);
                break;
            case REPORT_FORMAT_ZIP:
                FileDialog.openFileDialogIntent(getActivity(), FILEDIALOG_REQUEST_REPORT_OPEN_ZIP);
                break;
            default:
                break;
        }
    }

    private void reportview_contents_fristopen() {
        if (isblank_reportview_contents) {
            isblank_reportview_contents = false;
            String contents1, contents2, contents3, urlstr;
            SharedPreferences settings = getActivity().getSharedPreferences("reportrecently", 0);
            urlstr = "file:///" + settings.getString("recenturl", "");
            read_pref_report_temp_folder_resource = settings.getString("recentres", "");
            Log.d("sjh", "읽기 recenturl = " + urlstr);

            contents1 = " <html><body><p>" + getString(R.string.message_report_recently);
            contents2 = contents1 + "<p>";
            contents3 = contents2 + "<a href=";
            contents3 = contents3 + urlstr + " >";

            String str = getString(R.string.message_report_recently_open);
            contents3 = contents3 + str + "</a>";
            contents3 = contents3 + "</body></html>";
            _webView.loadDataWithBaseURL(null, contents3, "text/html", "utf-8", null);
        }
    }

    public void ViewChanged_show() {
        Log.e("kbm", "ViewChanged_show ");
        if (!isfirstopen) {
            isfirstopen = true;
        }
    }

    /**
     * Writes the report under a time-stamped name in the app's external files folder and shares it
     * through FileProvider with the authority "<package>.provider". ymd holds the first 8
     * characters of Time.toString and hms the next 7, including the 'T', so the base name looks
     * like sharpReport_yyyyMMdd_THHmmss. Any failure returns without a message.
     */
    private void reportshared(ReportFileFormat format) {
        Time today = new Time();
        String todaystr = "", ymd = "", hms = "";
        today.setToNow();
        todaystr = today.toString();
        ymd = todaystr.substring(0, 8);
        hms = todaystr.substring(8, 15);
        String toPath = getActivity().getExternalFilesDir(null) + "/sharpReport_" + ymd + "_" + hms;
        String exten = "";

        if (format == ReportFileFormat.REPORT_FORMAT_ZIP) {
            exten = ".zip";
            String createFileName = toPath + exten;

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setDataAndType(Uri.parse(createFileName), "*/*");
            intent.putExtra(Intent.EXTRA_TITLE, "");

            // Packs the current temp folder; sharing starts only when zip_report reports success.
            boolean ret = zip_report(createFileName, null);
            if (!ret) {
                return;
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(createFileName));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType("application/zip");
            String subject = getString(R.string.message_report_shared_title);
            subject += "(" + ymd + ")";
            String body = getString(R.string.message_report_shared_body);
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, body);
            share = Intent.createChooser(share, "Share via");
            startActivity(share);

        } else if (format == ReportFileFormat.REPORT_FORMAT_IMAGE) {
            exten = ".jpg";

            String createFileName = toPath;
            // export_report_as_image adds the extension itself, so the name gets it only
            // afterwards, for the MediaStore copy and the share uri.
            boolean result = export_report_as_image(createFileName, exten, false, null, null);
            if (!result) {
                return;
            }

            createFileName += exten;

            try {
                // Also copies the image into the device gallery; a missing file only skips that
                // copy.
                MediaStore.Images.Media.insertImage(_mainActivity.getContentResolver(), createFileName, "", "");
            } catch (FileNotFoundException e) {
            }

            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(createFileName));
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType("image/jpeg");
            String subject = getString(R.string.message_report_shared_title);
            subject += "(" + ymd + ")";
            String body = getString(R.string.message_report_shared_body);
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, body);
            share = Intent.createChooser(share, "Share via");
            startActivity(share);


        } else if (format == ReportFileFormat.REPORT_FORMAT_MULTIFUL_IMAGE) {
            exten = ".jpg";

            String createFileName = toPath;
            ArrayList<String> result_list = new ArrayList<String>();
            // Pages are written as <base>_1.jpg, <base>_2.jpg and so on, and result_list receives
            // each path that saved, in page order.
            boolean result = export_report_as_image(createFileName, exten, true, result_list, null);
            if (!result) {
                return;
            }

            try {
                for (String temppath : result_list) {
                    MediaStore.Images.Media.insertImage(_mainActivity.getContentResolver(), temppath, "", "");
                }
            } catch (FileNotFoundException e) {
            }
            // Every saved page goes into one ACTION_SEND_MULTIPLE intent as a FileProvider uri.
            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            for (String temppath : result_list) {
                Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(temppath));
                uris.add(uri);
            }

            share.putExtra(Intent.EXTRA_STREAM, uris);
            share.setType("image/jpeg");
            String subject = getString(R.string.message_report_shared_title);
            subject += "(" + ymd + ")";
            String body = getString(R.string.message_report_shared_body);
            share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, body);
            share = Intent.createChooser(share, "Share via");
            startActivity(share);
        }
    }

    /**
     * Shows the text dialog and returns at once, so the returned string is whatever
     * textinput_resultstr held before this dialog. The entry takes effect in the OK listener: new
     * text is appended through addNewImageText, and edited text goes between reportfilestr_before
     * and reportfilestr_after, which the caller must have set. isnumber switches to a signed
     * decimal keyboard.
     */
    private String textinputdialogshow(boolean isnew, boolean isnumber) {

        LayoutInflater inflater = LayoutInflater.from(_myView.getContext());
        View view = inflater.inflate(R.layout.textinputdialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(_myView.getContext());
        builder.setView(view);

        textinput_isnew = isnew;


        final EditText userInput = (EditText) view.findViewById(R.id.editTextDialogUserInput);
        if (isnumber) {
            int inputtype = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
            userInput.setInputType(inputtype);
        } else {
            userInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        if (textinput_isnew) {
            userInput.setText("");
        } else {
            userInput.setText(reportfilestr_text);
            // Selects all of the old text so that typing replaces it.
            userInput.setSelection(0, reportfilestr_text.length());
        }

        builder
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _inputManager.hideSoftInputFromWindow(userInput.getWindowToken(), 0);
                                try {
                                    textinput_resultstr = userInput.getText().toString();
                                    // Blank input becomes the reportview_empty_text string, so a
                                    // link never ends up with no visible text.
                                    if (textinput_resultstr == null || textinput_resultstr.trim().length() == 0) {
                                        textinput_resultstr = getString(R.string.reportview_empty_text);
                                    }
                                    // Line breaks become BR tags so they survive in the HTML;
                                    // onReportEditLinkClick turns them back before editing.
                                    textinput_resultstr = textinput_resultstr.replace(NEWLINE, BR);
                                    if (textinput_isnew) {
                                        reportaddedit reportAddEditPram = new reportaddedit();
                                        reportAddEditPram.edittype = "text";
                                        reportAddEditPram.image_height = 0;
                                        reportAddEditPram.image_width = 0;
                                        addNewImageText(true, reportAddEditPram);
                                    } else {
                                        reportfile_str = reportfilestr_before + textinput_resultstr + reportfilestr_after;
                                        updateReportfile();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                _inputManager.hideSoftInputFromWindow(userInput.getWindowToken(), 0);
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return textinput_resultstr;
    }


    /**
     * Resource folder name saved together with the last report; put back into
     * mReportTemp_ResourceDirectoryName when the placeholder link reopens that temp copy.
     */
    private String read_pref_report_temp_folder_resource;

    /**
     * Stores the working copy's path and its resource folder name under "recenturl" and
     * "recentres"; commit writes them at once. Called after each successful local open and after
     * the HTTP download.
     */
    private void updatereport_writing_url() {
        String urlstr = reportfile_path;
        SharedPreferences settings = getActivity().getSharedPreferences("reportrecently", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("recenturl", urlstr);
        editor.putString("recentres", mReportTemp_ResourceDirectoryName);
        editor.commit();
        Log.d("sjh", "저장 reportfile_path = " + reportfile_path);
    }

    /**
     * Copies a file or a folder tree. A missing target folder is created one level at a time as
     * the recursion reaches it, and each file goes through FileUtil.copyFile with overwrite set.
     */
    public static void copyDirectoryOneLocationToAnotherLocation(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                Log.i("kbm", " sourceLocation targetLocation=  " + targetLocation);
                targetLocation.mkdir();
            }
            for (File f : sourceLocation.listFiles()) {
                copyDirectoryOneLocationToAnotherLocation(new File(sourceLocation, f.getName()), new File(targetLocation, f.getName()));
            }
        } else {
            FileUtil.copyFile(sourceLocation, targetLocation, true, null);
        }
    }


    public void openReportInit(String open_url) {
        String urlstr = open_url;
        String rootDir = _reportRootDir;
        Log.d("sjh", "originalURL = " + urlstr);

        add_new_item_count = 0;
        isUpdatedReport = false;
        is_report_blank = false;
        mProgressBar.setProgress(0);
        String reportTempDirPath = rootDir + File.separator + REPORT_TEMP_DIRECTORY;
        Log.d("sjh", "reportTempDirPath = " + reportTempDirPath);


        FileUtil.deleteDirectory(new File(reportTempDirPath));
        File reportTempDir = new File(reportTempDirPath);
        reportTempDir.mkdir();

        if (urlstr.startsWith("file:///")) {
            String sourceFilePath = urlstr.substring(7);
            File sourceFile = new File(sourceFilePath);
            Log.d("sjh", "sourceFilePath = " + sourceFilePath);
            Log.d("sjh", "!sourceFile.exists()  = " + !sourceFile.exists());
            Log.d("sjh", "!sourceFile.isFile() = " + !sourceFile.isFile());
            Log.d("sjh", "!FileUtil.isHtmlFile(sourceFile) = " + !FileUtil.isHtmlFile(sourceFile));

            if (!sourceFile.exists() || !sourceFile.isFile() || !FileUtil.isHtmlFile(sourceFile)) {
                Log.e("Critical", "Path : '" + urlstr + "' is invalid!!");
                return;
            }

            File destFile = new File(reportTempDirPath + File.separator + sourceFile.getName());
            try {
                FileUtil.copyFile(sourceFile, destFile, true, null);
                Log.i("kbm", "openReportInit // Copy File // destFilePath= " + destFile.getPath() + ", srcFilePath= " + sourceFile.getPath());
            } catch (IOException e) {
                Log.e("Critical", e.toString());
                return;
            }

            // Without a resource folder an empty "<name>_files" is made, e.g. "report_files" for
            // "report.htm", so added images and the CSV export have a place to go.
            File sourceResDir = Misc.getHtmlResDirectory(sourceFile);
            if (sourceResDir == null) {
                Log.w("ReportView", "openReportInit // Copy Res Dir // Resource Directory not EXIST!!!");
                File destResDir = new File(reportTempDirPath + File.separator + FileUtil.getFilePathWithoutExtention(destFile.getName()) + "_files");
                destResDir.mkdir();
                mReportTemp_ResourceDirectoryName = destResDir.getName();
            } else {
                mReportTemp_ResourceDirectoryName = sourceResDir.getName();
                File destResDir = new File(reportTempDirPath + File.separator + mReportTemp_ResourceDirectoryName);
                destResDir.mkdir();
                try {
                    copyDirectoryOneLocationToAnotherLocation(sourceResDir, destResDir);
                    Log.i("kbm", "openReportInit // Copy Res Dir // destResDirPath= " + destResDir.getPath() + ", srcResDirPath= " + sourceResDir.getPath());
                } catch (IOException e) {
                    Log.e("Critical", e.toString());
                }
            }

            // The copy is read and shown, and only then remembered as the recent report.
            reportfile_path = destFile.getPath();
            readReportfileTobuff();
            updatereport_writing_url();
        } else {

            Log.i("kbm", "openReportInit web url =  " + urlstr);

            UrlWrapper urlobj = null;
            try {
                urlobj = new UrlWrapper(urlstr);
            } catch (MalformedURLException e) {
                Log.e("Critical", e.toString());
                return;
            }

            if (!urlobj.isFile() || !urlobj.exists()) {
                Log.e("Critical", "URL : '" + urlstr + "' is invalid!!");
                return;
            }

            // Both resource folder conventions are requested: for "rep.htm" the list holds the
            // base URL, "rep.htm", "rep_files/filelist.xml" and "rep.files/filelist.xml". The
            // download task expects exactly this order.
            String downloadDirPath = urlobj.getRoot() + urlobj.getParent();
            String srcfileName = urlobj.getName();
            String resDirName = FileUtil.getFilePathWithoutExtention(srcfileName) + "_files";
            String filelistAbsPath = resDirName + File.separator + "filelist.xml";
            String filelistAbsPath2 = FileUtil.getFilePathWithoutExtention(srcfileName) + ".files" + File.separator + "filelist.xml";
            mReportTemp_ResourceDirectoryName = filelistAbsPath;
            String[] fileList = {downloadDirPath, srcfileName, filelistAbsPath, filelistAbsPath2};
            // The dialog is set up here so that onPreExecute can show it before the download
            // begins.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(srcfileName);
            new DownloadFileFromURL().execute(fileList);
        }
    }

    /**
     * When the current report has unsaved edits, asks first. Save opens the save chooser and does
     * not open the new report; Delete drops the edits and opens it. The decoded URL is only
     * logged.
     */
    public void OpenReportFile(String originalURL) {
        Log.i("kbm", "OpenReportFile report_open_url decode =  " + URLDecoder.decode(originalURL));
        final String finalurlstr = originalURL;
        if (isUpdatedReport) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.reportview_written_load).setCancelable(true)
                    .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showSaveReportDialog();
                        }
                    })
                    .setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openReportInit(finalurlstr);
                        }
                    })
            ;
            builder.create();
            builder.show();
        } else {
            openReportInit(finalurlstr);
        }
    }

    /**
     * Handles a click on a SharpURL link whose header is uniq_str, found at its first occurrence,
     * together with the "</a>" after it. Images offer replacement through the gallery, or for
     * user-added images also deletion. Text is split into before, editable text and after and
     * handed to the text dialog. Nothing happens when the header or the closing tag is not found.
     */
    public void onReportEditLinkClick(String uniq_str, reportaddedit reportAddEdit) {
        if (reportAddEdit == null) {
            return;
        }
        int findpos = 0;
        int findpos_end = 0;

        findpos = reportfile_str.indexOf(uniq_str);

        if (findpos >= 0) {
            findpos_end = reportfile_str.indexOf("</a>", findpos);
            if (findpos_end > 0) {
                if (reportAddEdit.edittype.contains("image")) {
                    int img_pos = reportfile_str.indexOf("<img", findpos);
                    int src_pos = reportfile_str.indexOf("src=", img_pos);
                    int tag_end_pos = reportfile_str.indexOf(">", src_pos);
                    if (tag_end_pos > 0) {
                        // For src="res/a.jpg", src_pos+4 is the opening quote and the closing
                        // quote is searched from src_pos+5, so the slice is "res/a.jpg with its
                        // leading quote, and removing quotes leaves res/a.jpg. before ends at
                        // "src=" and after starts at the tag's '>', so attributes after src are
                        // dropped on rewrite.
                        reportfilestr_before = reportfile_str.substring(0, src_pos + 4);
                        reportfilestr_save_imagepath_link = reportfile_str.substring(src_pos + 4, reportfile_str.indexOf(0x22, src_pos + 5));
                        reportfilestr_after = reportfile_str.substring(tag_end_pos);
                        reportfilestr_save_imagepath_link = reportfilestr_save_imagepath_link.replaceAll("\"", "");
                        Log.e("kbm", "editReportfile reportfilestr_save_imagepath_link=  " + reportfilestr_save_imagepath_link);
                        // The class is looked up only between "<img" and "src="; the slice starts
                        // with "<img", so a match is always past index 0.
                        int class_inage_position = reportfile_str.substring(img_pos, src_pos).indexOf("class=\"user_input_image\"");
                        if (class_inage_position > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.edit).setPositiveButton(R.string.edit,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    openimagegallery(reportfilestr_save_imagepath_link, uniq_str);
                                                }
                                            })
                                    .setNegativeButton(R.string.exit,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                    .setNeutralButton(R.string.delete,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    deleteImage(reportfilestr_save_imagepath_link);
                                                }
                                            })
                            ;
                            builder.create();
                            builder.show();
                        } else {
                            openimagegallery(reportfilestr_save_imagepath_link, uniq_str);
                        }
                    }
                } else {

                    // addNewImageText writes class="user_input_text" href= right before the link,
                    // so the 15 characters ending 7 before the link, before the quote, space and
                    // "href=", read "user_input_text" for user-added text.
                    boolean is_text_user_input_text = (reportfile_str.substring(findpos - 22, findpos - 7).equals("user_input_text"));
                    if (!is_text_user_input_text) {
                        reportfilestr_before = reportfile_str.substring(0, findpos);
                        // Keeps the '<' of "</a>" in the slice so that the last run of text also
                        // ends at a '<'.
                        findpos_end++;
                        reportfilestr_text = reportfile_str.substring(findpos, findpos_end);
                        reportfilestr_after = reportfile_str.substring(findpos_end);
                        reportfilestr_text = reportfilestr_text.replace(BR, NEWLINE);

                        // the longest text between a '>' and the following '<' is the editable value
                        int text_start = -1;
                        int text_end = -1;
                        int text_length = 0;
                        // For the slice "L>12.5<", where L is the link, the '>' is at 1 and the
                        // '<' at 6, a length of 5, so the editable text is "12.5" at 2 to 6. A '>'
                        // with no '<' after it gives a negative length and is ignored. If no run
                        // is found, no dialog opens.
                        for (int gt_pos = 0; gt_pos < reportfilestr_text.length(); gt_pos++) {
                            gt_pos = reportfilestr_text.indexOf(">", gt_pos);
                            if (gt_pos <= 0) {
                                break;
                            }
                            int lt_pos = reportfilestr_text.indexOf("<", gt_pos);
                            int length = lt_pos - gt_pos;
                            if (text_length < length) {
                                text_start = gt_pos + 1;
                                text_end = lt_pos;
                                text_length = length;
                            }
                        }
                        if (text_start > 0) {
                            reportfilestr_before = reportfilestr_before + reportfilestr_text.substring(0, text_start);
                            reportfilestr_after = reportfilestr_text.substring(text_end) + reportfilestr_after;
                            reportfilestr_text = reportfilestr_text.substring(text_start, text_end);
                            textinputdialogshow(false, reportAddEdit.edittype.contains("number"));
                        }
                    } else {
                        final int spos = findpos;
                        final int epos = findpos_end;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setMessage(R.string.edit).setPositiveButton(R.string.edit,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Edit keeps everything up to the '>' that closes
                                                // the opening anchor tag, so only the link text
                                                // between it and "</a>" is replaced.
                                                reportfilestr_before = reportfile_str.substring(0, spos + reportfile_str.substring(spos).indexOf(">") + 1);
                                                reportfilestr_text = reportfile_str.substring(reportfilestr_before.length(), epos);
                                                reportfilestr_after = reportfile_str.substring(epos);
                                                textinputdialogshow(false, reportAddEdit.edittype.contains("number"));
                                            }
                                        })
                                .setNegativeButton(R.string.exit,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                .setNeutralButton(R.string.delete,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                reportfilestr_before = reportfile_str.substring(0, spos);
                                                reportfilestr_text = reportfile_str.substring(spos, epos);
                                                reportfilestr_after = reportfile_str.substring(epos);
                                                // Deletion runs from the "<br>" that addNewImageText
                                                // put before the anchor to just past "</a>": after
                                                // starts at "</a>", so indexOf gives 0 and the end
                                                // is epos plus 4.
                                                int start_index = reportfilestr_before.lastIndexOf("<br>");
                                                int delete_lenght = reportfilestr_after.indexOf("</a>") + 4;
                                                int end_index = epos + delete_lenght;
                                                deleteText(start_index, end_index);
                                            }
                                        })
                        ;
                        builder.create();
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * Writes the string's bytes in the platform default charset over the working copy, reloads the
     * page and marks the report as changed. When writing fails, the error is only printed, the
     * page is not reloaded and the flag stays as it was. A null string writes nothing.
     */
    public void updateReportfile() {
        if (reportfile_str != null) {
            File savepath = new File(reportfile_path);
            try {
                FileUtil.writeFile(new ByteArrayInputStream(reportfile_str.getBytes()), savepath, true, null, 0);
                Log.i("kbm", "updateReportfile ok=  " + reportfile_str.length());
                _webView.reload();
                isUpdatedReport = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void readReportfileTobuff() {
        if (reportfile_path.length() > 8) {
            try {
                Log.d("sjh", reportfile_path);
                if (reportfile_path.startsWith("file:///"))
                    reportfile_path = reportfile_path.substring(7);
                reportfile_str = FileUtil.readFileAsString(new File(reportfile_path));
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _webView.clearCache(false);
                        _webView.clearView();

                        String openstr = "file://" + reportfile_path;
                        _webView.loadUrl(openstr);
                    }
                });

            } catch (IOException e) {
                Log.e("Critical", e.toString());
            }
        }
    }

    /**
     * Picks where the next image goes, then opens the system picker; the image comes back in
     * onActivityResult and is written to reportfilestr_save_imagepath. A new image is named "img"
     * plus the first 15 characters of Time.toString, e.g. imgyyyyMMddTHHmmss.jpg, inside the
     * resource folder.
     */
    private void openimagegallery(String imagepath_link, String uniq_str) {
        Time today = new Time();
        String todaystr = "", md = "";
        today.setToNow();
        todaystr = today.toString();
        md = todaystr.substring(0, 15);

        if (imagepath_link == null) {
            reportfilestr_save_image_isnew = true;
            reportfilestr_save_imagepath = _reportRootDir + File.separator + REPORT_TEMP_DIRECTORY + File.separator + mReportTemp_ResourceDirectoryName;

            reportfilestr_save_imagepath_link = mReportTemp_ResourceDirectoryName + File.separator + "img" + md + ".jpg";
            reportfilestr_save_imagepath += File.separator + "img" + md + ".jpg";
        } else {

            reportfilestr_save_image_isnew = false;
            // A replacement image gets uniq_str put in front of its file name in the same folder,
            // unless the name already contains it. The page links it relative to the temp folder.
            boolean is_uniq_str_user_input_image = imagepath_link.substring(imagepath_link.lastIndexOf("/") + 1).contains(uniq_str);
            String uniq_imagepath_link = imagepath_link;

            if (!is_uniq_str_user_input_image) {
                int img_in = imagepath_link.lastIndexOf("/") + 1;
                uniq_imagepath_link = imagepath_link.substring(0, img_in) + uniq_str + imagepath_link.substring(img_in);
            }
            reportfilestr_save_imagepath = _reportRootDir + File.separator + REPORT_TEMP_DIRECTORY + File.separator + uniq_imagepath_link;

            Log.e("kbm", "openimagegallery reportfilestr_save_imagepath=  " + reportfilestr_save_imagepath);

            File file = new File(reportfilestr_save_imagepath);
            // The link switches to the new name only when no file has that name yet; otherwise the
            // link read from the page stays and the existing file is overwritten.
            if (!file.exists()) {
                reportfilestr_save_imagepath_link = uniq_imagepath_link;
            }
        }
        Intent intent = new Intent();
        intent.setType("image/*");

        intent.setAction(Intent.ACTION_GET_CONTENT);

        getActivity().startActivityForResult(intent, IMAGE_REQUEST_REPORT_OPEN);
    }

    /**
     * Removes the added image whose src contains imagePath: from the last "<br><a href" before its
     * first occurrence to the first "</a>" after that. String.replace removes every identical copy
     * of that text. The image file in the temp folder is then deleted, and a failed delete is only
     * logged.
     */
    private void deleteImage(String imagePath) {
        Log.e("Delete image", "image path: " + imagePath);
        int img_position = reportfile_str.indexOf(imagePath);
        int start_index = reportfile_str.substring(0, img_position).lastIndexOf("<br><a href");
        int delete_lenght = reportfile_str.substring(start_index).indexOf("</a>") + 4;
        int end_index = start_index + delete_lenght;
        String delete_text = reportfile_str.substring(start_index, end_index);
        reportfile_str = reportfile_str.replace(delete_text, "");

        String delete_path = _reportRootDir + File.separator + REPORT_TEMP_DIRECTORY + File.separator + imagePath;
        add_new_item_count -= 1;
        // The opening paragraph tag went in with the first added item, so it goes once the count
        // is back at zero.
        if (add_new_item_count == 0) {
            int p_postion = reportfile_str.indexOf("<p class=\"user_input\">");
            int p_endpostion = reportfile_str.indexOf(">", p_postion);
            String delete_p = reportfile_str.substring(p_postion, p_endpostion + 1);
            reportfile_str = reportfile_str.replace(delete_p, "");
        }

        File file = new File(delete_path);
        if (file.exists() == true) {
            if (file.delete() != true) {
                Log.e("Delete image", "delete failed");
            }
        }

        updateReportfile();
    }

    /**
     * Removes the text between the two indexes (every identical copy, through String.replace),
     * counts one item down and, at zero, drops the user_input paragraph tag.
     */
    private void deleteText(int index, int end_index) {
        Log.e("Delete text", "text index:" + index + "~" + end_index);

        String delete_text = reportfile_str.substring(index, end_index);
        reportfile_str = reportfile_str.replace(delete_text, "");

        add_new_item_count -= 1;
        if (add_new_item_count == 0) {
            int p_postion = reportfile_str.indexOf("<p class=\"user_input\">");
            int p_endpostion = reportfile_str.indexOf(">", p_postion);
            String delete_p = reportfile_str.substring(p_postion, p_endpostion + 1);
            reportfile_str = reportfile_str.replace(delete_p, "");
        }

        updateReportfile();
    }

    /**
     * Replacing: looks back in reportfilestr_before for the width and height attributes of the
     * image tag and, when found and the new size is known, rewrites them with the new bitmap size
     * before writing the new src. New: appends a new linked image through addNewImageText.
     */
    private void addnewimageOrchangeimage(int img_width, int img_height) {
        Log.e("kbm", "addnewimageOrchangeimage reportfilestr_save_image_isnew= " + reportfilestr_save_image_isnew);
        if (reportfilestr_save_image_isnew == false) {
            Log.e("kbm", "addnewimageOrchangeimage old= " + reportfilestr_save_imagepath_link);
            int scr_pos1 = 0;
            int w_pos = 0;
            for (int i = 32; i < 256; i += 32) {
                // The window moves back 32 characters at a time, up to 224, until "width=" is
                // found after its start; for a before text of 1000 characters the search starts at
                // 968, then 936, and so on down to 776. height= is searched from the last window
                // start.
                scr_pos1 = reportfilestr_before.length() - i;
                w_pos = reportfilestr_before.indexOf("width=", scr_pos1);

                if (w_pos > 0) {
                    break;
                }
            }
            int w_pos1 = reportfilestr_before.indexOf("height", w_pos);
            int h_pos = reportfilestr_before.indexOf("height=", scr_pos1);
            int h_pos1 = reportfilestr_before.indexOf(" ", h_pos);
            int makeimage_strpos = 0;
            String width_str;
            String height_str;

            // The parsed strings are only logged; the new size comes from the bitmap.
            if ((w_pos > 0) && (h_pos > 0)) {
                width_str = reportfilestr_before.substring(w_pos + 6, w_pos1);
                height_str = reportfilestr_before.substring(h_pos + 7, h_pos1);

                Log.e("kbm", "addnewimageOrchangeimage 1width_str=" + width_str + "height_str=" + height_str);
                width_str = width_str.replaceAll("[\n\r]", "");
                height_str = height_str.replaceAll("[\n\r]", "");

                width_str = width_str.replaceAll(" ", "");
                height_str = height_str.replaceAll(" ", "");
                Log.e("kbm", "addnewimageOrchangeimage 2width_str=" + width_str + "height_str=" + height_str);
            }
            Log.e("kbm", "addnewimageOrchangeimage img_width=" + img_width + "img_height=" + img_height);
            Log.e("kbm", "addnewimageOrchangeimage img_width" + img_width + "img_height=" + img_height);
            // From the earlier of width and height onward, the attributes are rewritten in the
            // layout addNewImageText uses, e.g. " width=640  height=480  src=". A tag without
            // both keeps its attributes and gets only the new src.
            if ((img_width > 0) && (img_height > 0) && (w_pos > 0) && (h_pos > 0)) {
                // Cutting at the earlier attribute also drops whatever stood between it and src.
                // For " border=0 width=640  height=480  src=" and an 800 by 600 bitmap, the text
                // is cut before "width=" and " width=800  height=600  src=" is added.
                makeimage_strpos = (w_pos >= h_pos) ? h_pos : w_pos;
                reportfilestr_before = reportfilestr_before.substring(0, makeimage_strpos);
                reportfilestr_before = reportfilestr_before + " width=" + img_width + "  height=" + img_height + "  src=";
            }
            Log.e("kbm", "addnewimageOrchangeimage reportfilestr_save_imagepath_link=" + reportfilestr_save_imagepath_link);
            reportfile_str = reportfilestr_before + "\"" + reportfilestr_save_imagepath_link + "\"" + reportfilestr_after;
            updateReportfile();
        } else {
            reportaddedit reportAddEditPram = new reportaddedit();
            reportAddEditPram.edittype = "image";
            reportAddEditPram.image_height = img_height;
            reportAddEditPram.image_width = img_width;
            addNewImageText(false, reportAddEditPram);
            Log.e("kbm", "addnewimageOrchangeimage textinput_resultstr= " + textinput_resultstr);
        }
    }


    /**
     * Appends a user item before the first "</body>": text becomes an anchor of class
     * user_input_text showing textinput_resultstr, an image becomes an anchor holding an img of
     * class user_input_image with the given size and the saved image link. The href is a SharpURL
     * built from reportAddEditPram, so a later click on it reaches onReportEditLinkClick. The
     * first item of a session also opens a user_input paragraph. Nothing changes when "</body>" is
     * missing.
     */
    private void addNewImageText(boolean isTextAdd, reportaddedit reportAddEditPram) {
        int findpos;
        String linkstr = "";
        findpos = reportfile_str.indexOf("</body>");
        if (findpos > 0) {
            reportfilestr_before = reportfile_str.substring(0, findpos);
            reportfilestr_after = reportfile_str.substring(findpos);
            linkstr = SharpURL.makeSharpURL(reportAddEditPram);

            if (isTextAdd) {
                linkstr = (add_new_item_count == 0 ? "<p class=\"user_input\"> " : "") + "<br><a class=\"user_input_text\" href=" + linkstr + ">" + textinput_resultstr + "</a>";
            } else {
                linkstr = (add_new_item_count == 0 ? "<p class=\"user_input\">" : "") + "<br><a href=" + linkstr + ">";
                linkstr += "<img class=\"user_input_image\" border=0 width=" + reportAddEditPram.image_width + "  height=" + reportAddEditPram.image_height + "  src=\"" + reportfilestr_save_imagepath_link + "\"></a>";
            }
            Log.i("kbm", "addnewimagetext linkstr= " + linkstr);

            reportfile_str = reportfilestr_before + linkstr + reportfilestr_after;
            add_new_item_count++;
            updateReportfile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = data.getData();
        String filePath = FileUtil.getUriPath(getContext(), uri);
        Log.e("sjh",  "FILEDIALOG_REQUEST_REPORT_OPEN = "+ filePath);
        if (filePath == null) {
            String msg = getString(R.string.reportview_not_correct);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (requestCode == FILEDIALOG_REQUEST_REPORT_SAVE_ZIP) {
            if (!filePath.endsWith(".zip") && !filePath.endsWith(".ZIP")) {
                filePath = filePath + ".zip";
            }
            String result = "Report ," + '"' + filePath + '"' + " file is exported.";
            boolean ret = zip_report(filePath, uri);
            if (ret) {
                isUpdatedReport = false;
            } else {
                result = getString(R.string.reportview_not_export);
            }
            Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();

        } else if (requestCode == FILEDIALOG_REQUEST_REPORT_SAVE_IMAGE) {
            if (!filePath.endsWith(".jpg") && !filePath.endsWith(".JPG")) {
                filePath = filePath + ".jpg";
            }
            String result = "Report ," + '"' + filePath + '"' + " file is exported.";
            boolean ret = export_report_as_image(filePath, ".jpg", false, null, uri);
            if (ret) {
                isUpdatedReport = false;
            } else {
                result = getString(R.string.reportview_not_export);
            }
            Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();


        } else if (requestCode == FILEDIALOG_REQUEST_REPORT_SAVE_MULTIFUL_IMAGE) {
            if (!filePath.endsWith(".jpg") && !filePath.endsWith(".JPG")) {
                filePath = filePath + ".jpg";
            }

            ArrayList<String> result_list = new ArrayList<>();

            String result;
            boolean ret = export_report_as_image(filePath, ".jpg", true, result_list, uri);

            if (ret) {
                result = "Report, " + result_list.size() + " files exported.";
                isUpdatedReport = false;
            } else {
                result = getString(R.string.reportview_not_export);
            }
            Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();

        } else if (requestCode == FILEDIALOG_REQUEST_REPORT_OPEN_ZIP) {
            if (!filePath.endsWith(".zip") && !filePath.endsWith(".ZIP")) {
                String msg = getString(R.string.reportview_not_correct);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            } else {
                // unzip_report gives null when extraction fails and the file path when it works; a
                // path of one character or less is ignored without a message.
                filePath = unzip_report(filePath, uri);
                if (filePath == null) {
                    String msg = getString(R.string.reportview_not_correct);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                } else if (filePath.length() > 1) {
                    Log.e("kbm", "import zip = " + filePath);
                    filePath = "file://" + filePath;
                    OpenReportFile(filePath);
                }
            }
        } else if (uri != null)
        {
            Log.e("kbm", "onActivityResult reportfilestr_save_imagepath= " + reportfilestr_save_imagepath);
            // The image is saved as a JPEG at quality 100 to the path chosen in openimagegallery;
            // the stream is closed before the page is rewritten with the bitmap's size.
            Bitmap image_bitmap = BitmapHelper.getBitmapFixedOrientation(this.getActivity(), uri);
            if (image_bitmap != null) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(reportfilestr_save_imagepath);
                    image_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    addnewimageOrchangeimage(image_bitmap.getWidth(), image_bitmap.getHeight());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /**
     * Extracts the zip into a fresh "rtemp" folder in the cache and returns the path of a
     * top-level ".htm" entry; if several match, the last one the filter sees wins. Returns null
     * when the source is not a file named ".zip", when the old folder cannot be deleted, or when
     * no top-level page is found. An extraction error is logged, and whatever page path was seen
     * before it is still returned.
     */
    public String unzip_report(String filePath, Uri uri) {
        Ref<String> ret = new Ref<>(null);

        String zipDestDirPath = AppGlobalVar.DIR_CACHE.getPath() + File.separator + "rtemp";
        File zipSrcFile = new File(filePath);
        File zipDestDir = new File(zipDestDirPath);

        if (zipSrcFile.isFile() == false || zipSrcFile.getName().endsWith(".zip") == false) {
            Log.e("Ciritcal", "Packing 된 리소스 파일이 존재하지 않다니!!!!!!");
            return null;
        }

        if (zipDestDir.exists()) {
            if (FileUtil.deleteDirectory(zipDestDir) == false) {
                return null;
            }
        }
        zipDestDir.mkdirs();

        try {
            ZipUtil.unzipFile(zipSrcFile, zipDestDir, true, new ZipUtil.ZipFilter() {
                @Override
                public boolean onProcess(File file, String relativePath) {
                    // Entries inside folders are still extracted, since the filter returns true
                    // for every entry; only the top-level page is recorded.
                    if (relativePath.contains(File.separator) == false) {
                        if (relativePath.endsWith(".htm")) {
                            ret._value = file.getPath();
                        }
                    }
                    return true;
                }
            }, getActivity(), uri);
        } catch (IOException e) {
            Log.e("Critical", e.toString());
        }

        return ret._value;
    }

    /**
     * Packs every file in the temp folder, with paths relative to it, into a zip at filePath or
     * through uri. Returns false when the temp folder is missing, when the target name does not
     * end in ".zip" or when ZipUtil throws.
     */
    public boolean zip_report(String filePath, Uri uri) {
        File reportTempDir = new File(_reportRootDir + File.separator + REPORT_TEMP_DIRECTORY);
        File createFile = new File(filePath);

        if (reportTempDir.exists() == false || reportTempDir.isDirectory() == false) {
            Log.e("Ciritcal", "압축할 대상 디렉토리가 존재하지 않음!");
            return false;
        }
        if (createFile.getName().endsWith(".zip") == false) {
            Log.e("Ciritcal", "압축 결과 파일은 확장자가 .zip 이어야 한다!");
            return false;
        }

        ArrayList<String> reportDirList = new ArrayList<String>();
        FileUtil.getWholeFileList(reportTempDir, "", reportDirList);

        String[] zipEntries = reportDirList.toArray(new String[0]);

        boolean ret = false;
        try {
            ret = ZipUtil.createZipFile(reportTempDir, zipEntries, createFile, true
                    , null, getActivity(), uri);
        } catch (IOException e) {
            Log.e("Critical", e.toString());
        }

        return ret;
    }

    /**
     * Measures the WebView with no size limit, lays it out at its full content size and draws it
     * onto a white bitmap. A page is then drawn only once its height passes width divided by 0.7.
     * In paged mode each page goes to its own file under a number; otherwise the whole bitmap goes
     * to one file or to the uri. In paged mode result_path_list must not be null. At 1080 by 4000
     * pixels the ARGB bitmap takes 1080*4000*4 = 17,280,000 bytes.
     */
    public boolean export_report_as_image(String toPath, String exten, boolean isMultiful, ArrayList<String> result_path_list, Uri uri) {
        _webView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
        _webView.layout(0, 0, _webView.getMeasuredWidth(), _webView.getMeasuredHeight());
        _webView.setDrawingCacheEnabled(true);
        _webView.buildDrawingCache();
        Bitmap bm = Bitmap.createBitmap(_webView.getMeasuredWidth(), _webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.WHITE);

        Canvas bigcanvas = new Canvas(bm);
        int iHeight = bm.getHeight();
        _webView.draw(bigcanvas);

        // The measure and layout above left the WebView at its content size; height 0 with weight
        // 1 lets it fill the rest of its LinearLayout again.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        lp.weight = 1;
        _webView.setLayoutParams(lp);

        int dstWidth = bm.getWidth();

        // page height for a 0.7 width to height ratio
        int dstHeight = Math.round(bm.getWidth() * (100 / (100 * 0.7f)));

        // For width 1080 the page height is round(1080*100/70) = 1543; a 4000-pixel page gives
        // pages starting at 0, 1543 and 3086, and the last is white below the content. A page no
        // taller than one page is saved as a single file even in paged mode.
        if (iHeight > dstHeight && isMultiful) {
            dstWidth = bm.getWidth();
            Bitmap savebmWhite = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            Canvas whitecanvas = new Canvas(savebmWhite);

            Rect imagearea = new Rect(0, 0, dstWidth, dstHeight);
            for (int top = 0, fileNo = 1; top < iHeight; top += dstHeight, fileNo++) {
                Rect partarea = new Rect(0, top, dstWidth, top + dstHeight);
                savebmWhite.eraseColor(Color.WHITE);
                whitecanvas.drawBitmap(bm, partarea, imagearea, null);
                String str_multfiful_imagepath = toPath + "_" + fileNo + exten;
                // Each page is a file of its own: through the one picked uri every page would
                // be written over the one before.
                boolean result_mul = saveAsJpg(savebmWhite, str_multfiful_imagepath, null);
                if (result_mul) {
                    if (result_path_list != null) {
                        result_path_list.add(str_multfiful_imagepath);
                    }
                } else {
                    Log.e("SK", "Image File Save Error : " + str_multfiful_imagepath);
                }
            }
            bm.recycle();
            savebmWhite.recycle();

            // Paged export counts as a success when at least one page saved.
            return result_path_list.size() > 0;
        } else {
            String path = toPath + exten;
            boolean result = saveAsJpg(bm, path, uri);
            bm.recycle();
            if (!result) {
                return false;
            } else {
                if (result_path_list != null) {
                    result_path_list.add(path);
                }
                return true;
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90, through a file descriptor opened with mode "w" on
     * uri when one is given, otherwise to path. Any exception gives false.
     */
    private boolean saveAsJpg(Bitmap bm, String path, Uri uri) {
        try {
            FileOutputStream fileOutputStream;
            if (uri != null) {
                ParcelFileDescriptor pfd = getActivity().getContentResolver().openFileDescriptor(uri, "w");
                fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            } else {
                fileOutputStream = new FileOutputStream(path);
            }
            bm.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Catches every link click. Returning true means the WebView never follows a link itself.
     * SharpURL links go to onReportEditLinkClick, template links to OpenReportFile, and links into
     * the temp folder, as on the placeholder page, reopen that copy in place. Any other link does
     * nothing.
     */
    private class ReportWebViewClient extends WebViewClient {
        private int _webview_last_scrollY = 0;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Every reload after an edit goes back to the scroll position saved at the last link
            // click.
            _webView.setScrollY(_webview_last_scrollY);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            _webview_last_scrollY = _webView.getScrollY();
            SharpURL sharpURL = SharpURL.parseString(url);
            if (sharpURL != null) {
                if (sharpURL.mReportAddEdit != null) {
                    onReportEditLinkClick(sharpURL.mLinkHeader, sharpURL.mReportAddEdit);
                }
            } else {
                Log.i("kbm", "reportview url= " + url);
                if (url.contains(reportTemplatePath)) {
                    OpenReportFile(url);
                } else if (url.contains(reportTempPath)) {
                    // The copy is used as it stands, without openReportInit, so the saved resource
                    // folder name is put back and the report counts as changed, so that opening
                    // another one first asks.
                    mReportTemp_ResourceDirectoryName = read_pref_report_temp_folder_resource;
                    reportfile_path = url;
                    readReportfileTobuff();
                    isUpdatedReport = true;
                    is_report_blank = false;
                }
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e("kbm", "reportview onReceivedError url= " + failingUrl);
        }
    }

    /**
     * Downloads a report and its resources into the temp folder. The arguments are the base URL,
     * the page name and the two filelist.xml candidates, in the order set by openReportInit. A
     * filelist that arrives decides the resource folder name and the list of files fetched next.
     * Afterwards the report is loaded and remembered as in a local open.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            String reportTempDirPath = _reportRootDir + File.separator + REPORT_TEMP_DIRECTORY;
            String absSourceFilePath = reportTempDirPath + File.separator + f_url[1];
            boolean bRetVal;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setMessage(f_url[1]);
                }
            });
            String filelistxml = null;
            String[] filenamelist = null;

            // Starts at 1 because index 0 is the base URL. One of the two filelist forms normally
            // does not exist, so a failure is only logged; if both arrive, the later list replaces
            // the earlier one.
            for (int k = 1; k < f_url.length; k++) {
                bRetVal = false;
                try {
                    bRetVal = fileDownloadByHttp(f_url[k], f_url[0], reportTempDirPath, true);
                } catch (Exception e) {
                    Log.e("Error: ", e.toString());
                }

                if (bRetVal == false) {
                    Log.w("Critical", "Download Fail : " + f_url[0] + f_url[k]);
                } else {
                    String decodedName = URLDecoder.decode(f_url[k]);
                    if (decodedName.endsWith("filelist.xml")) {
                        File xml_file = new File(f_url[k]);
                        mReportTemp_ResourceDirectoryName = xml_file.getParentFile().getName();

                        try {
                            File local_xml_file = new File(reportTempDirPath + File.separator + decodedName);
                            filelistxml = FileUtil.readFileAsString(local_xml_file);
                            Log.i("f_url[" + k + "]:fileXml= ", filelistxml);
                            // Turns entries like <o:File HRef="image001.jpg"/> into
                            // "image001.jpg," so that splitting on commas gives file names. Pieces
                            // still holding '<', and the filelist itself, are skipped below.
                            filelistxml = filelistxml.replaceAll("<o:File HRef=\"", "");
                            filelistxml = filelistxml.replaceAll("\"/>", (","));

                            Log.i("f_url[i]:filexml= ", filelistxml);
                            filenamelist = filelistxml.split(",");

                        } catch (IOException e) {
                            Log.e("Critical", e.toString());
                            filenamelist = null;
                        }
                    }
                }
            }


            if (filenamelist != null) {
                String sourceFilePathPrefix = f_url[0] + File.separator + mReportTemp_ResourceDirectoryName + File.separator;
                String destFilePathPrefix = reportTempDirPath + File.separator + mReportTemp_ResourceDirectoryName;

                for (int i = 0; i < filenamelist.length; i++) {
                    String openpath_name = filenamelist[i];
                    openpath_name = openpath_name.replaceAll("\r\n ", "");
                    if (!openpath_name.contains("<") && !openpath_name.contains("filelist.xml")) {

                        boolean bret = false;
                        try {
                            bret = fileDownloadByHttp(openpath_name, sourceFilePathPrefix, destFilePathPrefix, true);
                        } catch (Exception e) {
                            Log.e("Error: ", e.toString());
                        }

                        if (bret == false) {
                            Log.w("Critical", "Download Fail : " + sourceFilePathPrefix + openpath_name);
                        }
                    }
                }
            }
            reportfile_path = absSourceFilePath;
            readReportfileTobuff();
            updatereport_writing_url();
            return null;
        }

        /**
         * Values come from the progress notifier as percent strings from 0 to 100.
         */
        protected void onProgressUpdate(String... progress) {
            mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String f_url) {
            super.onPostExecute(f_url);
            mProgressDialog.dismiss();
        }

        /**
         * Downloads base plus fileName into the destination folder. The URL uses the name as
         * given, while the local file uses its URL-decoded form. The file is refused when its
         * canonical path falls outside the destination folder, or when it exists and overwrite is
         * off. With overwrite on, the old file is deleted first; otherwise missing parent folders
         * are created. Returns true once WebUtil returns without throwing.
         */
        private boolean fileDownloadByHttp(String fileName, String sourceFilePathPrefix, String destFilePathPrefix, boolean overwrite) throws IOException {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setMessage(fileName);
                }
            });

            File destFile = new File(destFilePathPrefix + File.separator + URLDecoder.decode(fileName));
            if (!isInsideDirectory(destFile, new File(destFilePathPrefix))) {
                Log.w(DT_HTTP_DOWN, "Download cancel. File is outside of " + destFilePathPrefix + " = " + destFile.getPath());
                return false;
            }
            if (destFile.exists()) {
                if (overwrite == false) {
                    Log.w(DT_HTTP_DOWN, "Download cancel. File Already exist = " + destFile.getPath());
                    return false;
                } else {
                    destFile.delete();
                    Log.i(DT_HTTP_DOWN, "Delete exist file = " + destFile.getPath());
                }
            } else {
                File parentDir = destFile.getParentFile();
                if (parentDir != null && parentDir.exists() == false) {
                    parentDir.mkdirs();
                }
            }

            final Date lastProgressUpdateTime = new Date();
            FileUtil.ProgressNotifier pn = new FileUtil.ProgressNotifier() {
                @Override
                public void onProgress(int currentCount, int totalCount) {
                    // An unknown total or a finished count reports 100; in between, updates go out
                    // at most once every 100 ms, e.g. 512 of 2048 gives 25.
                    if (totalCount <= 0 || currentCount >= totalCount) {
                        publishProgress("100");
                    } else {
                        Date currentTime = new Date();
                        if (100 < currentTime.getTime() - lastProgressUpdateTime.getTime()) {
                            publishProgress("" + (int) ((float) currentCount / (float) totalCount * 100.0f));
                            lastProgressUpdateTime.setTime(currentTime.getTime());
                        }
                    }
                }
            };

            final String downloadsrcurl = sourceFilePathPrefix + fileName;
            WebUtil.fileDownloadViaHttp(downloadsrcurl, destFile, overwrite, pn);
            return true;

        }

        /**
         * Compares canonical paths, with ".." and links resolved. The added separator keeps
         * "/a/report2/x" from passing for the folder "/a/report".
         */
        private boolean isInsideDirectory(File file, File dir) throws IOException {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        }
    }




    private String[] extractFileNameFromXMLFileList(String filename) {
        return null;
    }

}
