package com.ixvivik.kd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.kd.util.FileUtil;
import com.kd.util.WebUtil;
import com.kd.util.ZipUtil;
import com.main.kdtesla.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The content library: the downloaded contents (intent extra "type" 0) or the server's list for
 * the content locale (1). A row's button downloads or updates its item; tapping a downloaded item
 * returns its page to the caller as the result data (file uri).
 */
public class ContentLibraryActivity extends Activity {
	private static final String TAG = "ContentLibraryActivity";

	public static final int TYPE_LOCAL = 0;
	public static final int TYPE_WEB = 1;

	private static final int CHOICE_ALL = 0;
	private static final int CHOICE_SUBJECT = 1;
	private static final int CHOICE_GRADE = 2;
	private static final int CHOICE_FILTER = 3;

	private int mType;
	private ContentDescriptorList mLocalList;
	private ContentLibraryAdapter mAdapter;

	private Spinner mFilterSpinner;
	private EditText mSearchEdit;
	private TextView mCountText;
	private TextView mMessageText;
	private ProgressBar mLoadingProgress;
	private ListView mListView;

	/**
	 * One entry of the filter spinner. The adapter's filters replace each other, so one spinner
	 * holds them all.
	 */
	private static class FilterChoice {
		final int mKind;
		final String mValue;
		final String mLabel;

		FilterChoice(int kind, String value, String label) {
			mKind = kind;
			mValue = value;
			mLabel = label;
		}

		@Override
		public String toString() {
			return mLabel;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_library);
		mType = getIntent().getIntExtra("type", TYPE_LOCAL);
		setTitle(mType == TYPE_WEB ? R.string.label_content_web : R.string.label_content_local);

		mFilterSpinner = (Spinner) findViewById(R.id.content_library_filter);
		mSearchEdit = (EditText) findViewById(R.id.content_library_search);
		mCountText = (TextView) findViewById(R.id.content_library_count);
		mMessageText = (TextView) findViewById(R.id.content_library_message);
		mLoadingProgress = (ProgressBar) findViewById(R.id.content_library_progress);
		mListView = (ListView) findViewById(R.id.content_library_list);
		mListView.setEmptyView(mMessageText);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openContent((ContentDescriptor) mAdapter.getItem(position));
			}
		});

		// The list of what has been downloaded; it does not exist before the first download.
		File localListFile = ContentDescriptor.getListFile(ContentDescriptor.Type.Content);
		if (localListFile.exists()) {
			mLocalList = ContentDescriptorList.deserialize(localListFile);
		}
		if (mLocalList == null) {
			mLocalList = new ContentDescriptorList();
		}
		for (ContentDescriptor desc : mLocalList.getList()) {
			desc.setDownloaded();
		}

		if (mType == TYPE_WEB) {
			loadWebList();
		} else {
			mMessageText.setText(R.string.content_library_empty);
			setItems(new ArrayList<ContentDescriptor>(mLocalList.getList()));
		}
	}

	/**
	 * Downloads the server's list next to the local one and shows its entries for the content
	 * locale. Items with a local copy count as downloaded.
	 */
	private void loadWebList() {
		mLoadingProgress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				File listDir = ContentDescriptor.getListFile(ContentDescriptor.Type.Content).getParentFile();
				File tempFile = new File(listDir, DistOption.CONTENT_DOWNLOAD_LIST_TEMP);
				ContentDescriptorList webList = null;
				try {
					listDir.mkdirs();
					WebUtil.fileDownloadViaHttp(ContentDescriptor.getListFileDownloadUrl(ContentDescriptor.Type.Content), tempFile, true, null);
					webList = ContentDescriptorList.deserialize(tempFile);
				} catch (IOException e) {
					Log.e(TAG, "content list download : " + e.toString());
				}
				final ContentDescriptorList result = webList;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLoadingProgress.setVisibility(View.GONE);
						if (result == null) {
							mMessageText.setText(R.string.content_library_list_failed);
							setItems(new ArrayList<ContentDescriptor>());
							return;
						}
						mMessageText.setText(R.string.content_library_empty);
						List<ContentDescriptor> items = result.getElementByLocale(AppGlobalVar.getInstance().mContentLocale);
						for (ContentDescriptor desc : items) {
							if (mLocalList.get(desc.getId()) != null) {
								desc.setDownloaded();
							}
						}
						setItems(items);
					}
				});
			}
		}).start();
	}

	private void setItems(List<ContentDescriptor> items) {
		mAdapter = new ContentLibraryAdapter(this, items, mLocalList);
		mListView.setAdapter(mAdapter);

		List<FilterChoice> choices = new ArrayList<FilterChoice>();
		choices.add(new FilterChoice(CHOICE_ALL, null, getString(R.string.content_library_all)));
		for (String subject : ContentDescriptor.SUBJECT_STR) {
			choices.add(new FilterChoice(CHOICE_SUBJECT, subject, subject));
		}
		Set<String> grades = new LinkedHashSet<String>();
		for (ContentDescriptor desc : items) {
			if (desc.mGrade != null) {
				for (String grade : desc.mGrade.split(",")) {
					if (grade.trim().length() > 0) {
						grades.add(grade.trim());
					}
				}
			}
		}
		for (String grade : grades) {
			choices.add(new FilterChoice(CHOICE_GRADE, grade, getString(R.string.content_library_grade, grade)));
		}
		for (String filter : ContentDescriptor.FILTER_STR) {
			choices.add(new FilterChoice(CHOICE_FILTER, filter, filter));
		}
		ArrayAdapter<FilterChoice> spinnerAdapter = new ArrayAdapter<FilterChoice>(this, android.R.layout.simple_spinner_item, choices);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFilterSpinner.setAdapter(spinnerAdapter);
		mFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				applyFilter((FilterChoice) parent.getItemAtPosition(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The adapter's filter calls updateUI when it is done.
				mAdapter.getFilter().filter(s.toString());
			}
		});
		updateUI();
	}

	private void applyFilter(FilterChoice choice) {
		switch (choice.mKind) {
		case CHOICE_SUBJECT:
			mAdapter.filterDataSetBySubject(choice.mValue);
			break;
		case CHOICE_GRADE:
			mAdapter.filterDataSetByGrade(choice.mValue);
			break;
		case CHOICE_FILTER:
			mAdapter.filterDataSet(choice.mValue, null);
			break;
		default:
			mAdapter.filterDataSetBySubject(null);
			break;
		}
		updateUI();
	}

	/**
	 * Shows how many items the list holds after filtering.
	 */
	public void updateUI() {
		mCountText.setText(getString(R.string.content_library_count, mAdapter.getCount()));
	}

	/**
	 * Downloads or updates the item off the UI thread. When it is unpacked, the item is written
	 * into the local content list, which the update check at start compares with the server's.
	 */
	public void onDownloadClick(View v, ContentLibraryAdapter.ViewHolder holder, final ContentDescriptor desc) {
		if (!ContentDownloadingState.getInstance().add(desc)) {
			return;
		}
		holder.setProgressing();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean success = downloadContent(desc);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (success) {
							desc.setDownloaded();
							mLocalList.add(desc);
							mLocalList.serialize(ContentDescriptor.getListFile(ContentDescriptor.Type.Content));
						} else {
							Misc.showToastMsg(ContentLibraryActivity.this, R.string.content_library_download_failed);
						}
						ContentDownloadingState.getInstance().remove(desc);
						mAdapter.onDownloadEvent(desc.getId(), success);
					}
				});
			}
		}).start();
	}

	/**
	 * Downloads the zip and unpacks it into a fresh folder, as IntroActivity installs an update.
	 */
	private static boolean downloadContent(ContentDescriptor desc) {
		ContentDescriptor.Type type = ContentDescriptor.Type.Content;
		File zipFile = desc.getZipFile(type);
		try {
			zipFile.getParentFile().mkdirs();
			WebUtil.fileDownloadViaHttp(desc.getDownloadUrl(type), zipFile, true, null);
			File outDir = desc.getUnpackDirectory(type);
			if (outDir.exists()) {
				FileUtil.delete(outDir);
			}
			outDir.mkdirs();
			return ZipUtil.unzipFile(zipFile, outDir, true, null, null, null);
		} catch (Exception e) {
			// Any failure, including a zip that cannot be unpacked, leaves the row to be tried again.
			Log.e(TAG, desc.getFileName() + " download : " + e.toString());
			return false;
		}
	}

	/**
	 * Returns the page of a downloaded item: the first HTML file, by name, at the top of its
	 * unpacked folder.
	 */
	private void openContent(ContentDescriptor desc) {
		File page = null;
		ContentDescriptor local = mLocalList.get(desc.getId());
		if (local != null) {
			File[] files = local.getUnpackDirectory(ContentDescriptor.Type.Content).listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File file : files) {
					if (file.isFile() && FileUtil.isHtmlFile(file)) {
						page = file;
						break;
					}
				}
			}
		}
		if (page == null) {
			Misc.showToastMsg(this, R.string.content_library_not_downloaded);
			return;
		}
		Intent data = new Intent();
		data.setData(Uri.fromFile(page));
		setResult(RESULT_OK, data);
		finish();
	}
}
