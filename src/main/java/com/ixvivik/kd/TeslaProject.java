/*
 * Holds a serializable measurement project: a list of experiment runs, each with a name, a
 * MeasureSetting and a list of XY sensor series, plus chart view settings, a content file position
 * and a chart counter. newActivity and setActivity append a run and make it the active one through
 * mActiveActivityIndex, which getCurrentActivity reads. export2CSV and export2CSV_ZIP join each
 * run's name and toCSVString output and hand the text to FileUtil, the ZIP variant writing into a
 * cache folder that ZipUtil then packs; both record the exported name in the AppGlobalVar
 * singleton. getDataTitle and removeData walk the series of every run.
 */
package com.ixvivik.kd;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.kd.util.FileUtil;
import com.kd.util.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.achartengine.chart.XYChart;
import org.achartengine.model.XYSeries;

public class TeslaProject implements Serializable {
	private static final long serialVersionUID = -1869325552117817725L;
	public ArrayList<ExperimentView> mExpViews = new ArrayList<ExperimentView>();
	/**
	 * As a non-static inner class, each instance is serialized together with its enclosing
	 * TeslaProject.
	 */
	public class ExperimentView implements Serializable {
		private static final long serialVersionUID = 1300569630756151905L;
		public String chart_title;
		public int chart_width;
		public int chart_height;
		public MeasureSetting.ChartType chart_type;
		public int[] chart_ydatas = new int[16];
		public int chart_ydatas_count = 0;
		public int xychart_xsource_index = 0;
	}

	public class ExprimentActivity implements Serializable {
		private static final long serialVersionUID = -1729507034552012143L;
		public String mName = "";
		public MeasureSetting mSetting = new MeasureSetting();
		public ArrayList<XYSeries> mSensorDatas = new ArrayList<XYSeries>();

		/**
		 * Empties the points of each series but keeps the series objects in the list.
		 */
		public void clearDataOnly() {
			for (XYSeries series : mSensorDatas) {
				series.clear();
			}
		}

		public boolean removeSensorData(XYSeries exprimentSeriesData) {
			return mSensorDatas.remove(exprimentSeriesData);
		}

		public String[] getDataTitle() {
			String channel_title;
			String Data_Title[] = new String[mSensorDatas.size()];
			int i = 0;
			while (i < mSensorDatas.size()) {

				XYSeries s = mSensorDatas.get(i);
				// Channels 0 to 3 map to the prefixes A to D and any other channel gets none; for
				// example, run EX2 with a channel 1 series titled Temp gives EX2-B: Temp.
				switch (s.mSensorChannel) {
				case 0:
					channel_title = "A: ";
					break;
				case 1:
					channel_title = "B: ";
					break;
				case 2:
					channel_title = "C: ";
					break;
				case 3:
					channel_title = "D: ";
					break;
				default:
					channel_title = "";
					break;
				}

				Data_Title[i] = mName + "-" + channel_title + s.getTitle();
				i++;
			}

			return Data_Title;
		}

		/**
		 * Activity 의 각종 Sensor 데이터를 CSV 문자열로 return. <br/>
		 * Index 컬럼, X 값, 각 Sensor 의 Y 값 순서로 구한다.
		 */
		public String toCSVString() {
			String label;
			StringBuilder sb = new StringBuilder();

			sb.append("\n\n");

			// Columns run from -2 to size-1: -2 is the row index, -1 the X value of the first
			// series, and 0 upward the Y value of each series; at least one series must exist
			// because the X column and the row count come from the first.
			int maxColumnCount = mSensorDatas.size();
			boolean xText = false;

			for (int i = -2; i < maxColumnCount; i++) {

				if (-2 == i) {
					label = " Index ";
				} else if (-1 == i) {
					XYSeries series = mSensorDatas.get(0);

					// With an empty X-axis title, the header uses the longest non-null X text
					// label of the first series and sets xText so the rows print those texts.
					if (series.getXAxisTitle().length() < 1) {
						int maxstrlength = 0;
						label = "";
						for (int j = 0; j < series.getItemCount(); j++) {
							if (series.mXvalueText[j] == null) {
							} else {
								if (maxstrlength < series.mXvalueText[j].length()) {
									maxstrlength = series.mXvalueText[j].length();
									label = series.mXvalueText[j];
								}
							}
						}
						xText = true;
					} else {
						label = series.getXAxisTitle();
					}
				} else {
					XYSeries series = mSensorDatas.get(i);
					label = series.getLegendTitle() + "(" + series.getYunitdispstring() + ")" ;
				}

				sb.append(label + ",");
			}

			sb.append("\n");

			// Rows are counted from the first series, and every other series is read at the same
			// indexes, so each needs at least as many points.
			int maxRowCount = mSensorDatas.get(0).getItemCount();

			for (int i = 0; i < maxRowCount; i++) {
				for (int j = -2; j < maxColumnCount; j++) {
					String text = "";
					XYSeries series = null;

					if (j >= 0) {
						series = mSensorDatas.get(j);
					} else {
						series = mSensorDatas.get(0);
					}

					double value;
					int digit = 0;
					if (j == -2) {
						// The index column is 1-based: row 0 writes 1.
						value = i + 1;
					} else {
						if (j == -1) {
							value = series.getX(i); // X축은 무조건 0 번출 신호 사용
							digit = series.getXdigit();
						} else {
							value = series.getY(i); // y축 원하는 신호 선택 가능
							digit = series.getYdigit();
						}
					}

					if (j == -1) {
						// X text is used only when the header chose text mode, the series is
						// flagged as text and that row's text exists; otherwise the number is
						// formatted with digit % 10, so an X digit of 12 formats with 2.
						if (xText == true && series.isXTextvalue == true && series.mXvalueText[i] != null) {
							text = series.mXvalueText[i];
						} else {
							text = XYChart.getLabelX(value, digit % 10);
						}
					} else {
						text = XYChart.getLabelY(value, digit);
					}

					// Every cell, the last one included, is followed by a comma.
					sb.append(text + ",");
				}
				sb.append("\n");
			}

			return sb.toString();
		}
	}

	public String mContentFileUrl;
	public float mContentFileScroll;

	private static final String PROJECT_ACTIVITY_NAME_FREFIX = "EX";

	private int mChartIndex = 1; // 차트 Index 를 부여한다. 1부터 시작
	public TeslaProject() {
		mExpActivitys = new ArrayList<ExprimentActivity>();
		mActiveActivityIndex = -1;
	}

	public ExperimentView newExprimentview() {
		ExperimentView expView = new ExperimentView();
		mExpViews.add(expView);
		return expView;
	}

	public ArrayList<ExprimentActivity> mExpActivitys;
	public int mActiveActivityIndex;

	public boolean newActivity() {
		// The name starts as EX plus count+1; on a clash the number rises and the scan restarts,
		// since i = -1 becomes 0 after i++. With EX1 and EX3 present, EX3 clashes, becomes EX4, no
		// run matches, and EX4 is added.
		int index = mExpActivitys.size() + 1;

		ExprimentActivity newActivity = new ExprimentActivity();
		newActivity.mName = PROJECT_ACTIVITY_NAME_FREFIX + index;

		for (int i = 0; i < mExpActivitys.size(); i++) {
			if (newActivity.mName.contentEquals(mExpActivitys.get(i).mName)) {
				index++;
				newActivity.mName = PROJECT_ACTIVITY_NAME_FREFIX + index;
				i = -1;
			}
		}

		mExpActivitys.add(newActivity);
		// The new run becomes the active one.
		mActiveActivityIndex = mExpActivitys.size() - 1;
		return true;
	}

	public boolean setActivity(Object obj) {
		try {
			// An object of another type makes the cast throw; that is logged and false is returned
			// with the list unchanged.
			ExprimentActivity activity = (ExprimentActivity) obj;
			mExpActivitys.add(activity);
			mActiveActivityIndex = mExpActivitys.size() - 1;
			return true;
		} catch (Exception e) {
			Log.e("devA", "setActivity error : ", e);
			return false;
		}
	}

	/**
	 * 전체 실험 데이터를 CSV 로 저장 한다.
	 * @param fileName - 저장할 파일 이름 (.csv 가 없으면 붙인다)
	 * @param act
	 * @param uri - null 이 아니면 이 경로에 저장한다.
	 * @throws IOException
	 */
	public void export2CSV(String fileName, Activity act, Uri uri) throws IOException {
		AppGlobalVar g = AppGlobalVar.getInstance();
		// Cleared first, so a write that throws leaves this path empty.
		g._exportCSVFilePath = "";

		// Example: data becomes data.csv, DATA.CSV stays as is, and data.Csv becomes data.Csv.csv.
		if (!fileName.endsWith(".csv") && !fileName.endsWith(".CSV")) {
			fileName += ".csv";
		}

		StringBuilder sb = new StringBuilder();

		for (ExprimentActivity activity : mExpActivitys) {
			sb.append(activity.mName);
			sb.append(activity.toCSVString());
			sb.append("\n\n\n\n");
		}

		// Each run appends at least four newlines, so the builder is empty, and this throws, only
		// when there are no runs.
		if (sb.length() == 0) {
			throw new IllegalArgumentException("잘못된 값이 들어왔습니다.");
		}

		File file;
		// A given uri supplies the target path and is also passed to writeTextFile; otherwise
		// fileName is used as the path.
		if (uri != null) {
			file = new File(uri.getPath());
		} else {
			file = new File(fileName);
		}


		// getBytes uses the platform default charset, while the encoding name from AppGlobalVar is
		// passed to writeTextFile separately.
		ByteArrayInputStream bai = new ByteArrayInputStream(sb.toString().getBytes());
		FileUtil.writeTextFile(bai, file, true, g.mLocaleEncodingStr, null, 0, act, uri);

		g._lastExportCSVFilePath = fileName;
		g._exportCSVFilePath = fileName;

		Log.i("devB", "Project_Export_CSV  sucess =" + fileName);
	}

	public void export2CSV_ZIP(String fileName, Activity act, Uri uri) throws IOException {
		AppGlobalVar g = AppGlobalVar.getInstance();
		g._exportCSVFilePath = "";

		StringBuilder sb = new StringBuilder();

		for (ExprimentActivity activity : mExpActivitys) {
			sb.append(activity.mName);
			sb.append(activity.toCSVString());
			sb.append("\n\n\n\n");
		}

		if (sb.length() == 0) {
			throw new IllegalArgumentException("잘못된 값이 들어왔습니다.");
		}
		// csvName runs from the last slash up to .zip, slash included; for example, /a/b/run.zip
		// gives /run, which names the CSV in the cache folder.
		String csvName = fileName.substring(fileName.lastIndexOf("/"),fileName.lastIndexOf(".zip"));

		// The cache folder is deleted and recreated, so the folder handed to ZipUtil holds only
		// this export's CSV.
		FileUtil.delete(AppGlobalVar.DIR_CACHE_CSV_SAVE);
		AppGlobalVar.DIR_CACHE_CSV_SAVE.mkdirs();
		File file = new File(AppGlobalVar.DIR_CACHE_CSV_SAVE.getAbsoluteFile() + File.separator + csvName + ".csv");


		ByteArrayInputStream bai = new ByteArrayInputStream(sb.toString().getBytes());
		FileUtil.writeTextFile(bai, file, true, g.mLocaleEncodingStr, null, 0, act, null);

		ZipUtil.createCsvZipFile(act, AppGlobalVar.DIR_CACHE_CSV_SAVE, fileName, uri);

		Log.d("devA", "fileName : " + csvName + " file : " + file.getAbsolutePath()
				+ " csvAbsoluteFilepath : " + fileName + " uri : " + uri.getPath());
		// Both globals get the name from the last slash on, for example /run.zip.
		g._exportCSVFilePath = g._lastExportCSVFilePath = fileName.substring(fileName.lastIndexOf("/"));
	}



	/**
	 * Joins the titles of every run in list order.
	 */
	public String[] getDataTitle() {
		Log.i("devB", "GetExprimentDataTitle ");
		ArrayList<String> list = new ArrayList<String>();

		for (ExprimentActivity activity : mExpActivitys) {
			String[] actives = activity.getDataTitle();
			for (String str : actives) {
				list.add(str);
			}

		}

		return list.toArray(new String[0]);
	}

	public ExprimentActivity getCurrentActivity() {

		// -1, set by the constructor, means no run is active yet.
		if (0 > mActiveActivityIndex) {
			return null;
		}

		return mExpActivitys.get(mActiveActivityIndex);
	}

	public ExprimentActivity getActivity(int index) {
		return mExpActivitys.get(index);
	}

	public int GetActivityCount() {
		return mExpActivitys.size();
	}

	/**
	 * ArrayList.remove drops only the first equal entry in each run, so the count is the number of
	 * runs that held the series.
	 */
	public int removeData(XYSeries series) {
		int del_cnt = 0;

		for (ExprimentActivity activity : mExpActivitys) {
			if (activity.removeSensorData(series)) {
				del_cnt++;
			}
		}

		return del_cnt;
	}

	/**
	 * 차트 Index 를 return 해 준 후, 1씩 증가 시켜서 저장한다.
	 *
	 * @return the next chart index (초기값이 1)
	 */
	public int getNextChartIndex() {
		return mChartIndex++;
	}

}
