/*
 * Combines a WebView with back, forward and open buttons into one page view. The constructor only
 * inflates the layout and finds the views, and init must run before use to attach the button, page
 * and progress handlers and the WebView settings. Each finished page is saved as the single recent
 * URL and title in SharedPreferences. While nothing has loaded, onOpenEvent shows a link to that
 * saved page; otherwise it applies a saved scroll fraction once. Special and report URLs go to the
 * ContentViewURLHandler instead of being loaded, and the open button offers library lists, a file
 * picker, or a URL dialog that checks the input and records it in the recent URL history.
 */
package com.ixvivik.kd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.contentsauthoring.SharpURL;
import com.lamerman.FileDialog;
import com.main.kdtesla.R;
import com.ixvivik.kd.dialog.ContentsOpenMenuDialog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ContentViewPage extends LinearLayout {
	//戻るボタン、進むボタン、URL選択ボタンの３つのツールバー（画面上部）

    public final static String PREF_NAME_CONTENT = "contentsrecently";	//最後の一回だけのURLを保存するためのpreference
    public static final String PREF_VALUE_NAME_RECENTLY_URL = "recent1";  //1回だけのURLのpreference名
    public static final String PREF_VALUE_NAME_RECENTLY_URL_TITLE = "recentTitle1";	//1回だけのタイトルのpreference名

    //URLハンドラクラス
    public interface ContentViewURLHandler {
    	/**
    	 * Called for links that SharpURL.parseString accepts, while onReportUrlLoading gets the
    	 * remaining links that contain "sharpreport". Neither kind is loaded into the WebView.
    	 */
    	void onSpecialUrlLoading(SharpURL url);
		void onReportUrlLoading(String urlPath);
    }
    
    /**
     * Request code for both library-list launches, so the result reaches the host activity with
     * this code.
     */
    public static final int REQUEST_ID_CONTENT_LIST = 36116;

    private static final String LOCAL_CONTENT_MAIN_FILE = "contents" + File.separator + "contents_list.htm";

    private ImageButton _btnBack;
    private ImageButton _btnForward;
    private Button _btnOpen;
    private ProgressBar _progressBar;
    private WebView _webView;
    private Activity _mainActivity;
    
    /**
     * Stays true until a URL is loaded or the link page is shown, so onOpenEvent shows the
     * recent-page link only once.
     */
    private boolean _isEmpty = true;
    private ContentViewURLHandler _urlHandler;
    /**
     * URL of the last finished page, or null after a load error.
     */
    private String mContentUrl;
    /**
     * Scroll fraction from 0 to 1 kept for onOpenEvent, where 0 means there is nothing to restore.
     */
    private float mScrollPos;

    /**
     * Inflates the layout into this view itself. No listeners are attached until init runs.
     */
    public ContentViewPage(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.contentswebview, this, true);
		
		_btnOpen = (Button) this.findViewById(R.id.imageButton_open);
		_btnBack = (ImageButton) this.findViewById(R.id.imageButton_back);
		_btnForward = (ImageButton) this.findViewById(R.id.imageButton_forward);
		_progressBar = (ProgressBar)this.findViewById(R.id.progressbarwebview_contents);
		_webView = (WebView) this.findViewById(R.id.contents_webview);
	}

	public void init(ContentViewURLHandler urlHandler, Activity mainActivity){
		_urlHandler = urlHandler;
		_mainActivity = mainActivity;
		// The progress bar starts at 0, and the chrome client below moves it up to 100 as pages
		// load.
		_progressBar.setProgress(0);
		
		OnClickListener buttonListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.imageButton_open:
					Log.i("kbm","contents_open ok=");
					// All of the menu dialog's buttons share one listener, which acts on the
					// chosen id and then dismisses the menu whatever was chosen.
					final ContentsOpenMenuDialog menuDialog = new ContentsOpenMenuDialog();
					View.OnClickListener listener =  new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.i("kbm","ContentsOpenmenuDialogResult v= " + v.getId());
							switch (v.getId()) {
							case R.id.btn_content_menu_local:
								{
								Intent intent = new Intent(_mainActivity,ContentLibraryActivity.class);
								// "type" tells ContentLibraryActivity which menu entry opened it:
								// TYPE_LOCAL for the local list, TYPE_WEB for the web list.
								intent.putExtra("type", ContentLibraryActivity.TYPE_LOCAL);
								_mainActivity.startActivityForResult(intent,REQUEST_ID_CONTENT_LIST);
								}
								break;
							
							case R.id.btn_content_menu_local_file:
								// The result of the file choice comes back with
								// MainActivity.REQUEST_CONTENT_FILE, not REQUEST_ID_CONTENT_LIST.
								FileDialog.openFileDialogIntent(_mainActivity, MainActivity.REQUEST_CONTENT_FILE);
								break;
							case R.id.btn_content_menu_web:
								{
									Intent intent = new Intent(_mainActivity,ContentLibraryActivity.class);
									intent.putExtra("type", ContentLibraryActivity.TYPE_WEB);
									_mainActivity.startActivityForResult(intent,REQUEST_ID_CONTENT_LIST);
								}
								break;
							case R.id.btn_content_menu_web_url:
								showUrlInputDialog();
								break;
							default:
								break;
							}
							menuDialog.dismiss();
						}
					};
					menuDialog.init(listener);
			        menuDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
			        menuDialog.show(_mainActivity.getFragmentManager(), "dialog");
					
					break;
				case R.id.imageButton_back:
					_webView.goBack();
					break;
				case R.id.imageButton_forward:
					_webView.goForward();
					break;
				default:
					break;
				}
				
			}
		};
		_btnOpen.setOnClickListener(buttonListener);
		_btnBack.setOnClickListener(buttonListener);
		_btnForward.setOnClickListener(buttonListener);
		
		_webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("kbm","contenstview onPageFinished url= " + url);
				// loadDataWithBaseURL with a null base URL reports about:blank, so the link page
				// from onOpenEvent returns here without overwriting the saved recent entry.
				if(url.equals("about:blank")){
					return;
				}
				
				_isEmpty = false;
				mContentUrl = url;
				String title = view.getTitle();
				// A blank or missing title falls back to the URL, so the saved link still has
				// visible text.
				if(title == null || title.trim().isEmpty()){
					title = url;
				}
				SharedPreferences prefs = AppGlobalVar.getAppContext().getSharedPreferences(PREF_NAME_CONTENT,Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putString(PREF_VALUE_NAME_RECENTLY_URL_TITLE,title);
		        editor.putString(PREF_VALUE_NAME_RECENTLY_URL,url);
		        // commit writes synchronously. The saved pair is the only recent entry, and each
		        // finished page replaces it.
		        editor.commit();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("kbm","contenstview shouldOverrideUrlLoading url= " + url);
				// WebViewで独自URLを受け取るためのハンドラ
				SharpURL spUrl = SharpURL.parseString(url);
				if (spUrl != null) {
					_urlHandler.onSpecialUrlLoading(spUrl);
				} else if (url.contains("sharpreport")) {
					_urlHandler.onReportUrlLoading(url);
				} else {
					_webView.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Clears the loaded URL so that getLoadUrl returns null after a failure.
				mContentUrl = null;
				Log.e("kbm","contenstview onReceivedError url= " + failingUrl);
			}
			
		});
		_webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				_progressBar.setProgress(progress);
			}
		});

        WebSettings webSettings = _webView.getSettings();
        webSettings.setBuiltInZoomControls(true);  
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // Loads ignore the cache, so each page is fetched again.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
	}

	
	/**
     * 指定されたURLをロードします。
     * 
     * @param urlString
     */
	public void loadUrl(String urlString){
		// Marks the page as used so that onOpenEvent shows no recent link, and drops any saved
		// scroll so the new page starts at the top.
		_isEmpty = false;
		mScrollPos = 0;	// URL指定の場合は先頭に
		_webView.loadUrl(urlString);
	}
	
	/**
	 * 現在ロードしているURLを返します
	 * @return
	 */
	public String getLoadUrl() {
		return mContentUrl;
	}
	
	/**
	 * 現在の縦位置を割合(0～1)で返します
	 * @return
	 */
	public float getScrollPos() {
		// Returns the fraction of the scrollable range: content 3000, view 1000 and scrollY 500
		// give 500 / 2000 = 0.25. Content no taller than the view gives 0.
		int height = _webView.getContentHeight();
		int webHeight = _webView.getHeight();
		float pos = 0.0f;
		if (height > webHeight) {
			int y = _webView.getScrollY();
			pos = (float)y / (float) (height - webHeight);
		}
		return pos;
	}
	
	/**
	 * 復帰時の縦位置を設定します
	 * 次回のonOpenEventで反映します
	 * @param scrollPos
	 */
	public void setScrollPos(float scrollPos) {
		// Only stored here; onOpenEvent applies it when it is positive.
		mScrollPos = scrollPos;
	}
	
	/**
	 * このビューに紐づくWebViewを取得します
	 * @return
	 */
	public WebView getWebView() {
		return _webView;
	}
	
	public void onOpenEvent(){
		// On an empty page, the first call builds a small HTML page with the saved title linking
		// to the saved URL. Both are HTML-escaped so that quotes or angle brackets don't break the
		// markup. With nothing saved, the URL is empty and the title defaults to it.
		if(_isEmpty){
			_isEmpty = false;
			Context c = AppGlobalVar.getAppContext();
			SharedPreferences prefs = c.getSharedPreferences(PREF_NAME_CONTENT,Context.MODE_PRIVATE);
			String url = prefs.getString(PREF_VALUE_NAME_RECENTLY_URL,"");
			String title = prefs.getString(PREF_VALUE_NAME_RECENTLY_URL_TITLE,url);	
			
			StringBuilder sb = new StringBuilder();
			sb.append("<html><body>");
	    	sb.append("<p>");
	    	sb.append(c.getText(R.string.message_contents_recently));
	    	sb.append("</p>");
	    	sb.append("<a href=\"");
	    	sb.append(TextUtils.htmlEncode(url));
	    	sb.append("\">");
	    	sb.append(TextUtils.htmlEncode(title));
	    	sb.append("</a>");
	    	sb.append("</body></html>");
		    	
	    	_webView.loadDataWithBaseURL(null,sb.toString(),"text/html","utf-8",null);
		}else if (0 < mScrollPos) {
			// 保持していた縦位置を指定
			int height = _webView.getContentHeight();
			int webHeight = _webView.getHeight();
			if (webHeight <= height) {
				int y = (int)((float)(height - webHeight) * mScrollPos);
				_webView.setScrollY(y);
			}
			mScrollPos = 0;
		}
	}
	
	/**
	 * URL入力ダイアログを表示します
	 */
	private void showUrlInputDialog() {
	    final Context context = getContext();
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    LayoutInflater inflater = LayoutInflater.from(context);
	    final View urlInputView = inflater.inflate(R.layout.url_input_dialog, null);
	    // Shared recent-URL list from ProgramSetting, which is updated through pushUrlCache after
	    // a valid entry.
	    final ArrayList<String> recentUrlList = ProgramSetting.getInstance()._recentOpenUrlList;

	    // エラーメッセージ
	    final TextView errorMsgText = (TextView)urlInputView.findViewById(R.id.urldialog_errormsg);
	    
	    // URL入力欄
	    final EditText urlEdit = (EditText)urlInputView.findViewById(R.id.urldialog_edittext);
	    urlEdit.setText("http://");
	    urlEdit.setSelection(7);
	    
	    // 履歴リスト
	    final RadioGroup radioGroup = (RadioGroup)urlInputView.findViewById(R.id.urldialog_recentlist);
	    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Radio button ids equal list indices, so the checked id indexes recentUrlList
				// directly.
				urlEdit.setText(recentUrlList.get(checkedId));
				urlEdit.clearFocus();
			}
	    });
        // Buttons are added from the last index down to 0, so with 3 entries the ids are 2, 1 and
        // 0 and the last list entry is on top.
        for(int i = 1, size = recentUrlList.size(); i <= size; i++) {
        	RadioButton radioButton = new RadioButton(context);
        	int id = size - i;
        	radioButton.setId(id);
        	radioButton.setText(recentUrlList.get(id));
        	radioGroup.addView(radioButton);
        }
	    
	    // 履歴リストの畳ボタン
        final Button buttonFold = (Button)urlInputView.findViewById(R.id.urldialog_foldingbutton);
	    // With no history, the button that reveals the list is hidden.
	    if(recentUrlList.isEmpty()) {
	    	buttonFold.setVisibility(View.GONE);
	    } else {
		    buttonFold.setOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	radioGroup.setVisibility(View.VISIBLE);
			    	buttonFold.setVisibility(View.GONE);
			    }
		    });
	    }
	    
	    builder.setView(urlInputView);
	    // The listener is left null here and replaced after show, because getButton returns null
	    // before the dialog is shown and the default handler would close the dialog even on bad
	    // input.
	    builder.setPositiveButton(android.R.string.ok, null);	// OKボタンは後でonClickListener上書き
	    builder.setNegativeButton(android.R.string.cancel, null);
	    final AlertDialog dialog = builder.create();
	    dialog.show();
	    
	    //OKボタンのOnClickListenerのみダイアログを閉じない設定
	    final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //URLチェック
                final String urlStr = urlEdit.getText().toString();
                try {
                	// new URL accepts the bare prefix, so that case is rejected by hand to reach
                	// the same error path.
                	if (urlStr.equals("http://")) {
                		// MalformedURLException が発生しないので
                		throw new MalformedURLException();
                	}
                    new URL(urlStr);
                } catch (MalformedURLException e) {
            		Log.i("Content", e.toString());
                    //不正な場合は、エラー表示して終了
                    errorMsgText.setVisibility(View.VISIBLE);
                    errorMsgText.setText(R.string.url_input_dialog_msg_malformed_url);
                    urlEdit.requestFocus();
                    // 入力内容を選択する
                    if (urlStr.length() > 0) {
                    	final int prefix = "http://".length();
                    	// 選択開始位置
                    	int sstart = 0;
                    	if (urlStr.startsWith("http://")) {
                    		sstart = prefix;
                    	}
                    	urlEdit.setSelection(sstart, urlStr.length());
                    }
                    return;
                }
                
                //上手くいった場合の処理
                _webView.loadUrl(urlStr);
                // Only a URL that parsed gets this far: it is loaded, added to the history, and
                // the dialog closes.
                ProgramSetting.getInstance().pushUrlCache(urlStr);
                dialog.dismiss();
            }
		});

	}
}
