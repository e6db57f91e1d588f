/*
 * Startup screen: it asks for runtime permissions, can check a remote content list for newer
 * content packages, lets the user accept or put off their download, then runs app initialization
 * and opens MainActivity. initTasks runs directly from onCreate when
 * PermissionUtil.checkPermissionAndRequest returns true; otherwise it runs from
 * onRequestPermissionsResult. A program setting decides whether initTasks starts
 * CheckContentsUpdateTask or AppInitTask. The check task then starts AppInitTask itself or through
 * the buttons of a dialog. The tasks share mInitStep, mNeedContentDownload,
 * mUpdateCandidateContents and mLocalContents, and setProgressMsg posts progress back to the UI
 * thread.
 */
package com.ixvivik.kd;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kd.util.FileUtil;
import com.kd.util.PermissionUtil;
import com.kd.util.WebUtil;
import com.kd.util.ZipUtil;
import com.main.kdtesla.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public class IntroActivity extends Activity {
	static private final String TAG = "IntroActivity";
	
	/**
	 * Installed content list, read from mLocalListFile by checkContentFileUpdate. It stays null
	 * when that file is missing or fails to parse; AppInitTask appends each package it unpacks
	 * before writing the list back.
	 */
	private ContentDescriptorList mLocalContents;
	private File mLocalListFile;
	private Intent mStartIntent;
	/**
	 * Packages newer than the local ones for the current content locale. Set only when at least
	 * one is found, and cleared when the user chooses Later.
	 */
	private List<ContentDescriptor> mUpdateCandidateContents;
	
	private ProgressBar mLoadingProgress;
	private TextView mLoadingMsg;
	/**
	 * Set only after a network and local contents are found; when true, a mobile-data warning is
	 * added to the download dialog.
	 */
	private boolean mIsMobileNetwork;

	/**
	 * Result of checkContentFileUpdate, read in CheckContentsUpdateTask.onPostExecute to choose
	 * between the dialog and starting AppInitTask at once.
	 */
	private InitSteps mInitStep = InitSteps.CHECK_FOR_UPDATE;
	/**
	 * AppInitTask downloads and unpacks mUpdateCandidateContents only while this is true. The
	 * update check sets it first, then the dialog choice overrides it.
	 */
	private boolean mNeedContentDownload = false;
	
	private CheckContentsUpdateTask mCheckContentUpdateTask;
	private AppInitTask mAppInitTask;
	
	/**
	 * Time of the last _printDeltaTime call; initTasks resets it so the first delta counts from
	 * the start of initialization.
	 */
	private long mTimeCheck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate!");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Default permission set, used below Android 12; the branches below replace it on newer
		// versions.
		EnumSet<PermissionUtil.PERMISSION_TYPE> permission_enums =
				EnumSet.of(
						PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION
						,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE
						,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE
						,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_BLUETOOTH
						,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_ACCESS_FINE_LOCATION
				);

		// Android 13 and later also ask for the media read permissions, plus the Bluetooth connect
		// and scan permissions.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permission_enums =
					EnumSet.of(
							PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_READ_MEDIA_IMAGES
							,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_READ_MEDIA_AUDIO
							,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_READ_MEDIA_VIDEO
							,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION
							,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE
							,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE
							,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_BLUETOOTH
							,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_BLUETOOTH_CONNECT
							,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_BLUETOOTH_SCAN
							,PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_ACCESS_FINE_LOCATION
					);
		} else if(Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
			// Android 12 adds the Bluetooth connect and scan permissions to the older set.
			permission_enums =
					EnumSet.of(
							PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_ACCESS_COARSE_LOCATION,
							PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE,
							PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE,
							PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_BLUETOOTH,
							PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_BLUETOOTH_CONNECT,
							PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_BLUETOOTH_SCAN,
							PermissionUtil.PERMISSION_TYPE.PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
		}

		// When this is false, initialization waits for onRequestPermissionsResult.
		if(true == PermissionUtil.checkPermissionAndRequest(this,
				permission_enums,
				PermissionUtil.PERMISSION_CODE_APP_INIT)) {
			this.initTasks();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		 boolean permissionGranted = true;

		 // The loop stops at the first denied entry. A storage grant before that point still
		 // creates the app folder under AppGlobalVar.DIR_EXT_ROOT. mkdir creates only the last
		 // level, so the root must already exist.
		 for(int i=0; i<grantResults.length; i++) {
			 if(PackageManager.PERMISSION_GRANTED != grantResults[i]) {
		 		permissionGranted = false;

		 		break;
		 	}
			switch (permissions[i]) {
				case Manifest.permission.READ_EXTERNAL_STORAGE:
				case Manifest.permission.WRITE_EXTERNAL_STORAGE:

					File dir = new File(AppGlobalVar.DIR_EXT_ROOT.getAbsolutePath() + File.separator + "ScienceCube" + File.separator);

					if (!dir.exists()) {
						dir.mkdir();
					}
					break;
			}

		 }
		
		// A denial only shows a notice that cannot be dismissed without choosing OK. OK still runs
		// initTasks, so the app goes on with whatever was granted.
		if(false == permissionGranted) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.message_permission_denied_title);
			builder.setMessage(R.string.message_permission_denied_message);
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					initTasks();
				}});
			
			builder.setCancelable(false).show();	
		} else {
			initTasks();
		}
	}

	/**
	 * Builds the intro layout and creates new task objects. It must run before either task,
	 * because the tasks use the views, mStartIntent and mLocalListFile set here.
	 */
	private synchronized void initTasks() {
		AppGlobalVar.getInstance().initLocale();
		this.setContentView(R.layout.activity_intro);
		this.mStartIntent = getIntent();

		TextView versionTextView = (TextView) findViewById(R.id.textView_version_text);
		String build_version = null;
		try {
			build_version = AppGlobalVar.getInstance().getVersionName();
			versionTextView.setText(this.getString(R.string.version) + " " + build_version);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Critical", "\uc774\ub7f0\uc77c\uc740 \uc808\ub300 \uc77c\uc5b4\ub098\uc11c\ub294 \uc548\ub41c\ub2e4!");
		}
		this.mLoadingProgress = (ProgressBar) this.findViewById(R.id.intro_loading_progressBar);
		this.mLoadingMsg = (TextView) this.findViewById(R.id.intro_loading_msg_textView);

		this.mLoadingProgress.setProgress(0);
		
		this.mTimeCheck = System.currentTimeMillis();
		this.mLocalListFile = ContentDescriptor.getListFile(ContentDescriptor.Type.Content);

		this.mAppInitTask = new AppInitTask();
		this.mCheckContentUpdateTask = new CheckContentsUpdateTask(); 

		// With the check turned off, mNeedContentDownload stays false and AppInitTask skips
		// downloading.
		if (ProgramSetting.getInstance()._onStart_CheckContentUpdate == true) {
			this.mCheckContentUpdateTask.execute(null, null);
		} else {
			this.mAppInitTask.execute(null, null);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// cancel(true) also stops onPostExecute from running, so MainActivity is not started after
		// the user backs out.
		if(this.mCheckContentUpdateTask != null) {
			this.mCheckContentUpdateTask.cancel(true);
		}
		
		if(this.mAppInitTask != null) {
			this.mAppInitTask.cancel(true);
		}
			
		this.finish();
	}

	/**
	 * States of the startup flow. Only the value returned by checkContentFileUpdate is read, in
	 * onPostExecute.
	 */
	enum InitSteps {
		CHECK_FOR_UPDATE,
		WAIT_DOWNLOAD_USER_CONFIRM,
		INIT_APPLICATIION,
	}
	
	private class CheckContentsUpdateTask extends AsyncTask<Void,Void,Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Log.v("SK", "Check Update!!!");

			// Reset first. checkContentFileUpdate sets mNeedContentDownload back to true only when
			// it finds updates.
			mInitStep = InitSteps.CHECK_FOR_UPDATE;
			mNeedContentDownload = false;
			
			mInitStep = checkContentFileUpdate();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// execute on UI thread

			Log.i("SK", "Check Update End~~~~");
			super.onPostExecute(result);
			
			if (InitSteps.WAIT_DOWNLOAD_USER_CONFIRM == mInitStep) {
				String msg = IntroActivity.this.getString(R.string.content_update_dialog_message);
				// Integer division floors the size, e.g. 5,767,168 bytes shows as 5 MB and
				// anything under 1,048,576 bytes as 0 MB.
				long sizeMB = ContentDescriptorList.getSizeSum(mUpdateCandidateContents) / (1024*1024);
				String sizeStr = new DecimalFormat("#,###").format(sizeMB) + " MB";
				// The date shown is taken from the candidates' last modified time and uses the
				// default locale's calendar.
				long lastModTimestamp = ContentDescriptorList.getLastModifiedTime(mUpdateCandidateContents);
				msg += "\n(" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(lastModTimestamp)) 
						+ ", size=" + sizeStr + ")";
				
				if(mIsMobileNetwork) {
					msg += "\n" + IntroActivity.this.getString(R.string.content_update_dialog_mobile_network_warning);
				}

				// One listener serves both buttons, and which tells them apart. Because the dialog
				// can't be cancelled, one of the two always starts AppInitTask.
				DialogInterface.OnClickListener listenerDialogInteract = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mInitStep = InitSteps.INIT_APPLICATIION;
						
						if(which == DialogInterface.BUTTON_POSITIVE) {
								mNeedContentDownload = true;
						} else {
							mNeedContentDownload = false;
							mUpdateCandidateContents = null;
						}

						mAppInitTask.execute(null,null);
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(IntroActivity.this);
				builder
					.setTitle(R.string.content_update_dialog_title)
					.setMessage(msg)
					.setCancelable(false);
				builder.setPositiveButton(R.string.update, listenerDialogInteract);
				builder.setNegativeButton(R.string.later, listenerDialogInteract);

				builder.show();
			} else {
				mAppInitTask.execute(null, null);
			}
			
			// Cleared so onBackPressed no longer cancels a task that has finished.
			mCheckContentUpdateTask = null;
		}
	}
	
	private class AppInitTask extends AsyncTask<Void,Void,Void> {
		@Override
		protected Void doInBackground(Void... params) {
			Log.v("SK", "Task Start");
			_printDeltaTime("mAppInitTask - 2");

			try {
				// Only reached with mNeedContentDownload true after checkContentFileUpdate found
				// local contents, so mLocalContents and mUpdateCandidateContents are set here.
				if (mNeedContentDownload == true) {
					String strMsgDownloadPrefix= IntroActivity.this.
							getResources().
							getString(R.string.intro_msg_download_content_file);
					String strMsgUnpackPrefix= IntroActivity.this.
							getResources().
							getString(R.string.intro_msg_unpack_content_file);
					String strMsgUnpack;

					// Each package is downloaded, unpacked and recorded on its own. An IOException
					// skips only that package, leaving it out of mLocalContents so a later start
					// can offer it again.
					for (ContentDescriptor curDesc : mUpdateCandidateContents) {
						try {
							final String strMsgDownload = strMsgDownloadPrefix + " : " + curDesc.getTitle();

							setProgressMsg(0, strMsgDownload);
							String urlStr = curDesc.getDownloadUrl(ContentDescriptor.Type.Content);
							File zipfilePath = curDesc.getZipFile(ContentDescriptor.Type.Content);

							WebUtil.fileDownloadViaHttp(
									urlStr,
									zipfilePath,
									true,
									new FileUtil.ProgressNotifier() {
										@Override
										public void onProgress(int prev, int curr) {
											// prev over curr gives the percentage, e.g. 300 of
											// 1200 gives 25. A curr of zero or less is shown as
											// 100.
											if (curr > 0) {
												setProgressMsg((int) (((float) prev / (float) curr) * 100.0f), strMsgDownload);
											} else {
												setProgressMsg(100, strMsgDownload);
											}
										}
									});

							strMsgUnpack = strMsgUnpackPrefix + " : " + curDesc.getTitle();
							setProgressMsg(100, strMsgUnpack);

							// Unpacks into a folder named after the zip path without its
							// extension, e.g. a.zip into a/. An old folder is deleted first so no
							// files from the earlier package remain.
							File outDir = new File(FileUtil.getFilePathWithoutExtention(zipfilePath.getPath()) + File.separator);
							if (true == outDir.exists()) {
								FileUtil.delete(outDir);
							}
							outDir.mkdirs();
							ZipUtil.unzipFile(zipfilePath, outDir, true, null, null, null);

							mLocalContents.add(curDesc);
						} catch (IOException e) {
							Log.e("Critical", curDesc.getFileName() + " file \ub2e4\uc6b4\ub85c\ub4dc\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.\n" + e.toString());
						}
					}
					// Written back, so the next start compares with what is installed now.
					mLocalContents.serialize(mLocalListFile);
				}
				// Asset and sensor setup runs whether or not a download happened.
				_printDeltaTime("mAppInitTask - 3");

				AppGlobalVar.getInstance().initAssetFile();

				setProgressMsg(100,
						IntroActivity.this.getResources().
								getString(R.string.intro_msg_loading_sensor_info));

				AppGlobalVar.getInstance().initSensorInfos();
			} catch(Exception e) {
				Log.e("Critical", "AppInitTask error: " + e.toString());
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// execute on UI thread
			Log.i("SK", "Task End!~!!!!");
			super.onPostExecute(result);

			// Locale is applied on the UI thread, after the background work is done.
			AppGlobalVar.getInstance().updateLocale();

			Intent intent = new Intent(IntroActivity.this, MainActivity.class);
			// When the app was launched to view a file, that file's path is passed to MainActivity
			// as project_file_path.
			if (Intent.ACTION_VIEW.equals(mStartIntent.getAction())) {
				Log.i("Intent", "Executed by File Browser");
				intent.putExtra("project_file_path",
						mStartIntent.getData().getPath());
			}
			IntroActivity.this.startActivity(intent);
			IntroActivity.this.finish();
			IntroActivity.this.mAppInitTask = null;
		}
	}
	
	/**
	 * Runs on the background thread. It returns WAIT_DOWNLOAD_USER_CONFIRM only when all of these
	 * hold: a network is up, a readable local list has entries for the content locale, the remote
	 * list downloads and parses, and it reports at least one newer package. Every other case
	 * returns INIT_APPLICATIION.
	 */
	private InitSteps checkContentFileUpdate() {
		// Check for Update
		ConnectivityManager ntwManager;
		NetworkInfo networkInfo;

		ntwManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = ntwManager.getActiveNetworkInfo();
		
		// With no active network the check is skipped and startup goes on with the installed
		// contents.
		if(networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			Log.i("SK", "Check Update // Network is not Available");
			return InitSteps.INIT_APPLICATIION;
		}
		if(this.mLocalListFile.exists()) {
			this.mLocalContents = ContentDescriptorList.deserialize(mLocalListFile);
		} 
		if(this.mLocalContents == null) {
			Log.i("SK", "local resource_files.xml is not exists or invalid!!!");
			return InitSteps.INIT_APPLICATIION;
		}
		
		Locale currLocale = AppGlobalVar.getInstance().mContentLocale;
		List<ContentDescriptor> elementsMatchLocale = this.mLocalContents.getElementByLocale(currLocale);
		if(elementsMatchLocale.size() == 0) {
			Log.i("SK", "local contents is empty!!!");
			return InitSteps.INIT_APPLICATIION;
		}
		
		this.mIsMobileNetwork = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
		// setProgressMsg posts to the UI thread, so calling it from this background method is
		// allowed.
		this.setProgressMsg(100,
				IntroActivity.this.
						getString(R.string.intro_msg_check_content_update));
		// Download the latest list file to a temporary file
		String listFileUrl = ContentDescriptor.getListFileDownloadUrl(ContentDescriptor.Type.Content);
		// The remote list is saved to a temporary file next to the local list, so a failed
		// download never overwrites the installed list.
		File downloadedTempListFile = new File(this.mLocalListFile.getParent() + File.separator + DistOption.CONTENT_DOWNLOAD_LIST_TEMP);

		try {
			WebUtil.fileDownloadViaHttp(listFileUrl, downloadedTempListFile, true, null);
		} catch(IOException e) {
			Log.i("SK", "Check Update // Can't download XML");
			return InitSteps.INIT_APPLICATIION;
		}
		
		ContentDescriptorList downloaded = ContentDescriptorList.deserialize(downloadedTempListFile);
		if(downloaded == null) {
			Log.e("Critical", "Content List XML \ud30c\uc77c\uc740 \ubc1b\uc544\uc654\ub294\ub370, \ud30c\uc2f1\uc774 \uc548\ub41c\ub2e4!!!?!?!");
			return InitSteps.INIT_APPLICATIION;
		}

		// Compares the remote list only against the local entries for the current locale, so
		// packages for other locales are never offered.
		List<ContentDescriptor> updateContentList = downloaded.getUpdateList(elementsMatchLocale); 
		int itemsNeedDownload = updateContentList.size();
		
		if(itemsNeedDownload > 0) {
			this.mUpdateCandidateContents = updateContentList;
			this.mNeedContentDownload = true;
			return InitSteps.WAIT_DOWNLOAD_USER_CONFIRM;
		} else {
			Log.i("SK", "\uc774\ubbf8 \ucd5c\uc2e0 \ucee8\ud150\uce20 \ud30c\uc77c\uc744 \uac00\uc9c0\uace0 \uc788\uc2b5\ub2c8\ub2e4.");
			return InitSteps.INIT_APPLICATIION;
		}
	}

	/**
	 * Views may only be changed on the UI thread, so the update is posted there. Callers pass a
	 * value from 0 to 100.
	 */
	private void setProgressMsg(final int progressPercent, final String msg) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				mLoadingProgress.setProgress(progressPercent); 
				mLoadingMsg.setText(msg);
			}
		});
	}
	
	/**
	 * Logs the milliseconds since the previous call, then moves the mark to now.
	 */
	private void _printDeltaTime(String message) {
		long current = System.currentTimeMillis();
		Log.e("TimeCheck", message + " // " + (current - this.mTimeCheck));
		
		this.mTimeCheck = current;
	}
}
