/*
 * Sets up application-wide state when the process starts: a static handle to the Application, the
 * storage directories, the device's Chromebook flag and the developer flag read from preferences.
 * Later calls pick the interface language, copy bundled assets (a WAV file, a per-language sensor
 * XML and zipped manuals) into app storage, unzip the manual matching the chosen locale and load
 * the sensor XML into the sensor SDK. initLocale, initAssetFile and initSensorInfos each return at
 * once when updateLocale has already recorded the current system language, so they must run before
 * updateLocale. Static fields and toastLog are shared by every caller in the process.
 */
package com.ixvivik.kd;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

import com.kd.util.FileUtil;
import com.kd.util.ZipUtil;
import com.welsano.Consts;
import com.welsano.WELSANO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.achartengine.AChartRes;

public class AppGlobalVar extends Application {
	private static final String TAG = "Resource";
	private static final String SENSORS_INFO_FILE_NAME = "SMBLSensors.xml";
	/**
	 * Set once in onCreate and copied into Consts.IsChromium so code that reads Consts sees the
	 * same answer.
	 */
	private static boolean mIsChromium = false;

	public boolean mIsLastVersion = false;
	/**
	 * Both locales are chosen by initLocale; mManualLocale decides which manual descriptor
	 * initDocumentPath unpacks, while mContentLocale stays English for every language except
	 * Korean.
	 */
	public Locale mContentLocale;

	public Locale mManualLocale;

	/**
	 * Filled by initPath during onCreate; DIR_EXT_MANUAL and DIR_EXT_SENSOR_MANUAL are set only by
	 * initDocumentPath and stay null until a manual directory exists.
	 */
	public static File DIR_CACHE;
	public static File DIR_CACHE_CSV_SAVE;
	public static File DIR_FILES;
	public static File DIR_SETTING;
	public static File DIR_EXT_CACHE;
	public static File DIR_EXT_PICTURE;
	public static File DIR_EXT_MANUAL;
	public static File DIR_EXT_SENSOR_MANUAL;
	public static File DIR_EXT_ROOT;

	public String mLocaleEncodingStr;

	private static AppGlobalVar instance;
	public static boolean isCheckDeveloper;
	public static int checkDeveloperCount;
	/**
	 * Empty until initPath replaces three of these with the ScienceCube folder or the internal
	 * files directory; _exportCSVFilePath is not set in this class.
	 */
	public String _lastExportCSVFilePath= "";
	public String _lastProjectFileSavedPath= "";
	public String _lastProjectOpenPath= "";
	public String _exportCSVFilePath= "";
	public String xml_language;
	/**
	 * Null until updateLocale runs, so the first isLocaleChanged check always reports a change.
	 */
	private String mLocaleLanguage;

	public static String DeveloperPassword = "<DEVELOPER_PASSWORD>";
	public static String scienceonmodumid = "ON0000000000";

	/**
	 * Log messages from asset copying and unzipping; this class only appends to the list and never
	 * clears it.
	 */
	public static List<String> toastLog = new ArrayList<>();

	public AppGlobalVar() {
	}
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static AppGlobalVar getInstance() {
		return instance;
	}
	
	public static Context getAppContext() {
		return instance;
	}

	public static boolean isChromium() {
		return mIsChromium;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned before anything else in onCreate, so the later steps and AChartRes can already
		// use getInstance and getAppContext.
		instance = this;

		// Chromebook 여부 check 
		PackageManager pm = getPackageManager();
		// Queries a system feature string to detect a Chromebook runtime.
		mIsChromium = pm.hasSystemFeature("org.chromium.arc.device_management"); 
		Consts.IsChromium = mIsChromium;

		Log.e("Application", "onCreate!!!");
		initPath();
		AChartRes.setInstance( getInstance() );
		
		// Reads the "developer" key from the "setting" preferences file; an absent key yields
		// false.
		isCheckDeveloper = getSharedPreferencesBool(getAppContext(), SHARED_PREFERENCES_KEY_SETTING_DEVELOPER);
	}
	
	@Override
	public void onTerminate() {
		Log.e("Application", "onTerminate!!!");
		super.onTerminate();
	}
	
	/**
	 * Resolves the internal cache, files and "setting" directories plus external storage, makes
	 * sure the CSV cache folder exists, and picks the default save/open folder: the ScienceCube
	 * folder on external storage when it is mounted, otherwise the internal files directory.
	 */
	public void initPath() {
		DIR_CACHE = getCacheDir();
		DIR_FILES = getFilesDir();
		DIR_SETTING = getDir(SHARED_PREFERENCES_KEY_SETTING, Context.MODE_PRIVATE);
		DIR_EXT_ROOT = Environment.getExternalStorageDirectory();
		DIR_EXT_PICTURE = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		// Despite the EXT prefix, this is a "sharpapp" subfolder of the internal cache directory.
		DIR_EXT_CACHE = new File(getCacheDir() + File.separator + "sharpapp");
		DIR_CACHE_CSV_SAVE = new File(DIR_CACHE.getAbsolutePath() + File.separator + "CSV");
		if (!DIR_CACHE_CSV_SAVE.exists()) {
			DIR_CACHE_CSV_SAVE.mkdirs();
		}
		File sciencefile= new File(DIR_EXT_ROOT.getAbsolutePath() + File.separator + "ScienceCube" + File.separator);
		if(!sciencefile.exists()) {
			sciencefile.mkdir();
		}
		String state = android.os.Environment.getExternalStorageState();
		if(state.equals(android.os.Environment.MEDIA_MOUNTED)) { // SDcard를 사용할 수 있네
			_lastExportCSVFilePath=sciencefile.getAbsolutePath();
			_lastProjectFileSavedPath=sciencefile.getAbsolutePath();
			_lastProjectOpenPath=sciencefile.getAbsolutePath();
		}else {
			_lastExportCSVFilePath=DIR_FILES.getAbsolutePath();
			_lastProjectFileSavedPath=DIR_FILES.getAbsolutePath();
			_lastProjectOpenPath=DIR_FILES.getAbsolutePath();
		}
	}

	/**
	 * Defaults to English and UTF-8, then overrides them from the system language; only Korean
	 * switches both locales and the encoding (EUC-KR), Japanese switches only the manual locale,
	 * and the other listed languages change only xml_language, the asset folder for the sensor
	 * XML.
	 */
	public void initLocale() {
		if (!isLocaleChanged())
			return;

		xml_language = "english";
		mManualLocale = Locale.ENGLISH;
		mContentLocale = Locale.ENGLISH;
		mLocaleEncodingStr = "UTF-8";

		Locale locale = getResources().getConfiguration().locale;
		Log.i("System", "INIT LOCALE " + locale.toString());
		// Matching uses contains on the language code: a device set to ja_JP gives "ja", which
		// fails the Korean and Turkish tests and matches Locale.JAPANESE, so xml_language becomes
		// "japanese" and the manual is Japanese.
		if (locale.getLanguage().contains(Locale.KOREAN.toString())) {
			xml_language = "korea";
			mManualLocale = Locale.KOREAN;
			mContentLocale = Locale.KOREAN;
			mLocaleEncodingStr = "EUC-KR";
		}else   if (locale.getLanguage().contains(new Locale("tr").toString())) {
			xml_language = "turkish";
			mManualLocale = Locale.ENGLISH;
			mContentLocale = Locale.ENGLISH;
			mLocaleEncodingStr = "UTF-8";
		}else  if (locale.getLanguage().contains(Locale.JAPANESE.toString())) {
			xml_language = "japanese";
			mManualLocale = Locale.JAPANESE;
			mContentLocale = Locale.ENGLISH;
			mLocaleEncodingStr = "UTF-8";
		} else  if (locale.getLanguage().contains(Locale.CHINESE.toString())) {
			xml_language = "chinese";
			mManualLocale = Locale.ENGLISH;
			mContentLocale = Locale.ENGLISH;
			mLocaleEncodingStr = "UTF-8";
		} else  if (locale.getLanguage().contains(new Locale("es").toString())) {
			xml_language = "spanish";
			mManualLocale = Locale.ENGLISH;
			mContentLocale = Locale.ENGLISH;
			mLocaleEncodingStr = "UTF-8";
		} else  if (locale.getLanguage().contains(new Locale("vi").toString())) {
			xml_language = "vietnam";
			mManualLocale = Locale.ENGLISH;
			mContentLocale = Locale.ENGLISH;
			mLocaleEncodingStr = "UTF-8";
		}
	}

	/**
	 * Finds the manual descriptor for mManualLocale in the deserialized list file, unzips its
	 * archive if the unpack directory is missing, and points DIR_EXT_MANUAL and its
	 * "sensor_manual" subfolder at the result; every failure is logged and swallowed.
	 */
	public void initDocumentPath() {
		try {
			Log.d("sjh","=========initDocumentPath===========");
			// Cleared first so any early return or exception leaves both manual paths null rather
			// than pointing at a previous locale's folder.
			DIR_EXT_MANUAL = null;
			DIR_EXT_SENSOR_MANUAL = null;
			ContentDescriptor.Type type = ContentDescriptor.Type.Manual;
			File listFile = ContentDescriptor.getListFile(type);
			if (listFile.exists()) {
				ContentDescriptorList manualList = ContentDescriptorList.deserialize(listFile);
				if (manualList != null) {
					// When several descriptors match the locale, only the first is used.
					List<ContentDescriptor> descList = manualList.getElementByLocale(mManualLocale);
					if (descList.size() == 0) {
						//for Assert file 있는지 확인.
						Log.e("sjh", "Asset : 왜 메뉴얼 파일이 없는거지?");
						return;
					}
					ContentDescriptor desc = descList.get(0);
					File directory = desc.getUnpackDirectory(type);
					// An existing unpack directory is trusted as is; the zip is only extracted
					// when the directory is absent.
					if (!directory.exists()) {
						try {
							File manualFile = desc.getZipFile(type);
							if (!manualFile.isFile()) {
								Log.e("sjh", "Critical : manualFile 에 오류가 생김. asset 에서 다시 받아야되는데?");
								return;
							}
							directory.mkdirs();
							ZipUtil.unzipFile(manualFile, directory, true, null, null, null);
							Log.d("sjh","unzipFile 성공");
						}catch (IOException e) {
							Log.d("sjh", "unzipFile 실패 = " + e.toString());
							Log.i("SK", "Check Update // Can't unpack manual zip");
							return;
						}
					}
					if (directory.exists() && directory.isDirectory()) {
						DIR_EXT_MANUAL = directory;
						DIR_EXT_SENSOR_MANUAL = new File(directory.getAbsolutePath() + File.separator + "sensor_manual");
					} else {
						Log.e("sjh", "Critical Asset : ! == ((directory.exists() = " + directory.exists() + "&& directory.isDirectory() = " + directory.isDirectory());
					}
				} else {
					Log.e("sjh", "Critical Asset : manualList == null");
				}
			}
		}catch (Exception e){
			Log.d("sjh","initDocumentPath 실패 = " + e.toString());
		}
	}

	/**
	 * Compares the current system language with the one saved by updateLocale; for example "ko"
	 * saved and "ko" current returns false.
	 */
	private boolean isLocaleChanged() {
		Configuration config = getResources().getConfiguration();
		if (config.locale.getLanguage().equals(mLocaleLanguage))
			return false;
		return true;
	}

	public void updateLocale() {
		Configuration config = getResources().getConfiguration();
		mLocaleLanguage = config.locale.getLanguage();
	}

	/**
	 * Copies the WAV asset and the language-specific SMBLSensors.xml into the files directory,
	 * then refreshes the manual zips; it depends on xml_language, so initLocale must run first.
	 */
	public void initAssetFile() {
		if (!isLocaleChanged())
			return;

		Log.i(TAG, "initAssetFile()");
		copyAssetFile("sinewave3khz10sec.wav");
		String destPath = DIR_FILES.getPath() + File.separator + SENSORS_INFO_FILE_NAME;
		// Reads from the asset subfolder named by xml_language, e.g. "korea/SMBLSensors.xml", but
		// always writes to the same destination name.
		copyAssetFile(xml_language + File.separator + SENSORS_INFO_FILE_NAME, new File(destPath));
		
		if(!(new File(destPath).exists()))
			Log.e("Critical", "센서 정보 XML 파일을 가져올 수 없습니다.!!!!");
		
		getMenualFile();
	}



	/**
	 * Copies resource_files.xml to the manual list location, then for every descriptor in it
	 * copies the zip asset and, only when a fresh copy was written, wipes and re-creates the
	 * unpack folder and extracts the zip there.
	 */
	public void getMenualFile()
	{
		ContentDescriptor.Type type = ContentDescriptor.Type.Manual;
		File file = ContentDescriptor.getListFile(type);

		File parent = file.getParentFile();

		if ( !parent.exists() ) {
			boolean mk = parent.mkdirs();
			if (mk == false ) {
				toastLog.add(String.format("%s%s","mk error : " , parent != null ? parent.getAbsolutePath() : ""));
			}
			else
				toastLog.add(String.format("%s%s", "mk true : " , parent != null ? parent.getAbsolutePath() : ""));
		}

		copyAssetFile("resource_files.xml", file);

		try {
			ContentDescriptorList list = ContentDescriptorList.deserialize(file);

			for (ContentDescriptor desc : list.getList()){
				File zipFile = desc.getZipFile(type);
				toastLog.add(String.format("%s%s", "2 : " , zipFile != null ? zipFile.getAbsolutePath() : ""));
				Log.d("sjh", "zipFile.exists = " + zipFile.exists());
				Log.d("sjh", "zipFile.getAbsolutePath = " + zipFile.getAbsolutePath());
				// copyAssetFile returns false both on an I/O error and when the file was skipped
				// as already present, so an unchanged zip is neither re-extracted nor reported
				// separately from a failure.
				boolean copied = copyAssetFile(desc.getFileName(), zipFile);
				if (true == copied ) {
					File unpackDir = desc.getUnpackDirectory(type);//압축을 풀 디렉토리
					// Deleting the old folder first keeps files from an earlier archive out of the
					// new extraction.
					FileUtil.deleteDirectory(unpackDir);
					boolean makedir = unpackDir.mkdirs();
					if (makedir == false)
					{
						toastLog.add(" unpackDir.mkdirs error : " + unpackDir.getAbsolutePath());
					}
					boolean unzipOK = ZipUtil.unzipFile(zipFile,  unpackDir, true, null, null, null);		// 압축풀기

					if (unzipOK == false)
					{
						toastLog.add(" unzip error : " + zipFile.getAbsolutePath());
					}
				}else {
					toastLog.add(" error copy zip file : " + desc.getFileName() + " , " + zipFile.getAbsolutePath());
				}

				// Runs after each descriptor, so the manual paths end up reflecting the state
				// after the last one is processed.
				initDocumentPath(); 
			}
		} catch (IOException e) {
			toastLog.add(String.format("%s%s","exception : ", e.toString()));
			e.printStackTrace();
		}
	}

	public void initSensorInfos() {
		if (!isLocaleChanged())
			return;

		Log.i("Resource", "init SMBL SDK");
		// Loads the XML that initAssetFile copied into the files directory, so that call must have
		// succeeded first.
		WELSANO.loadSensorinfoFromXml(DIR_FILES.getPath() + File.separator + SENSORS_INFO_FILE_NAME);
		Log.i("Resource", "init SMBL SDK complete : " + SENSORS_INFO_FILE_NAME);
	}

	/**
	 * Copies an asset to destFile unless destFile already exists with a length equal to the
	 * stream's available() count; returns true only when a copy was written, false when skipped or
	 * when opening or writing throws.
	 */
	private boolean copyAssetFile(String assetFileName, File destFile) {
		boolean bRet = false;
		InputStream fis = null;
		try {
			final boolean bFileExist;
			final long fs;
			Log.d("sjh","destFile.exists() "+destFile.exists() );
			Log.d("sjh","destFile.getParentFile().exists() "+destFile.getParentFile().exists() );
			Log.d("sjh","destFile.getParentFile().getAbsolutePath() "+destFile.getParentFile().getAbsolutePath() );
			Log.d("sjh","destFile..getAbsolutePath() "+destFile.getAbsolutePath() );

			fis = getAssets().open(assetFileName);
			// Size match is the only freshness test: a 2048-byte asset and an existing 2048-byte
			// destination count as already copied even if their contents differ.
			if ((bFileExist=destFile.exists()) && fis.available() == (fs=destFile.length())) {
				Log.d("sjh","Asset file " + assetFileName + " already copied.("+fs+") ,ab= "+ fis.available()+" exist : "+bFileExist);
				toastLog.add("Asset file " + assetFileName + " already copied.("+fs+") ,ab= "+ fis.available());
			} else {
				bRet = true;
				FileUtil.writeFile(fis, destFile, true, null, 0);	// copy 시작
				Log.d("sjh","Asset file " + assetFileName + " copy ok= ("+ destFile.length() +" => "+fis.available()+")");
				toastLog.add("Asset file " + assetFileName + " copy ok= ("+ destFile.length() +" => "+fis.available()+")");
			}
			fis.close();
			fis = null;
		} catch (IOException e) {
			bRet = false;
			Log.e("Critical", e.toString());
			toastLog.add("Critical : " + e.toString());
			if (fis != null)
				try {
					fis.close();
				} catch (IOException e1) {
				}
		}
		return bRet;
	}

	/**
	 * Copies the asset to a file of the same relative name inside DIR_FILES.
	 */
	private boolean copyAssetFile(String assetFileName ) {
		File dest = new File(DIR_FILES.getPath() + File.separator + assetFileName);
		return copyAssetFile(assetFileName, dest);
	}

	///////////// Last Version 확인 부분
	public String getVersionName() throws NameNotFoundException {
		return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
	}

	/**
	 * Returns true only when the store version name and the installed versionName are both
	 * non-null and exactly equal; any lookup failure counts as not latest, and the result is
	 * cached in mIsLastVersion.
	 */
	public boolean checkIsLastVersion() {
		boolean isLast = false;

		String play_name = Misc.getAppStoreVersionName(DistOption.APP_MARKET_LINK);
		String curr_name = null;
		try {
			curr_name = AppGlobalVar.getInstance().getVersionName();
		} catch (NameNotFoundException e) {
			curr_name = null;
		}

		if(play_name != null && curr_name != null)
		{
			if(play_name.equals(curr_name)) {
				isLast = true;
			}
		}
		mIsLastVersion = isLast;

		return isLast;
	}
	///////////// Last Version 확인 부분

	public static final String SHARED_PREFERENCES_KEY_SETTING = "setting";
	public static final String SHARED_PREFERENCES_KEY_SETTING_DEVELOPER = "developer";

	/**
	 * Writes asynchronously via apply into the "setting" preferences file, the same file
	 * getSharedPreferencesBool reads.
	 */
	public static void setSharedPreferencesBool(Context context, String key, boolean v) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_KEY_SETTING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, v);
		editor.apply();
	}
	
	public static boolean getSharedPreferencesBool(Context context, String key) {
		final SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_KEY_SETTING, Context.MODE_PRIVATE);
		return pref.getBoolean(key, false);
	}

	/**
	 * Looks up the platform's navigation_bar_height dimension by name; returns 0 when the
	 * identifier is not found (id 0), otherwise its size in pixels.
	 */
	public static int getNavigationBarSize(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
			Log.d("sjh","네비게이션 바 size : "+context.getResources().getDimensionPixelSize(resourceId));
			return result;
		}
		return 0;
	}
}
