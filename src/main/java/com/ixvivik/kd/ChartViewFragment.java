/*
 * Keeps a vertical list of chart pairs inside the fragment's scroll view. Each pair is a plot view
 * (time, XY, bar or table chart) and a table view, both built over one dataset and renderer and
 * kept together as a ChartData entry in mChartList. The add-chart popup, updatechartByActivity and
 * LoadChartviewFromProject all build charts through createChartView, which reuses an empty
 * placeholder chart of the same type before it appends a new pair. During a measurement run,
 * Invalidatechart repaints the charts listed in measure_run_chart_array, or the current chart, and
 * Updatafinish then resets their axes and zoom. GetChartViewinfomation writes the charts back into
 * the project, and LoadChartviewFromProject rebuilds them from it.
 */
package com.ixvivik.kd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.main.kdtesla.R;
import com.ixvivik.kd.MeasureSetting.ChartType;
import com.ixvivik.kd.TeslaProject.ExperimentView;
import com.ixvivik.kd.dialog.MeasureRunSetupDialog.MeasureChartSet;

import java.util.ArrayList;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.TableChart;
import org.achartengine.chart.TimeChart;
import org.achartengine.chart.XxYyChart;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Every view this fragment creates is built with it as listener and also gets it through
 * setOnChartListener, so gestures on a chart such as delete or title edit arrive in
 * onChartEventHandler.
 */
public class ChartViewFragment extends Fragment implements GraphicalView.OnChartListener {
	public int full_screen_height = 0;
	public static final String ARG_ITEM_ID = "item_id";
	private LinearLayout mAddBlankChartButton;
	private LinearLayout mChartContainer;
	private View mView;
	private GraphicalView cureventchart;
	private ChartType mChartType = ChartType.LINE_TIMEBASED;
	/**
	 * Indices into mChartList of the charts that receive measurement-run repaints.
	 * updatechartByActivity fills it, deleteChart shifts it, and clearAll empties it. When it is
	 * empty, the current chart is the target.
	 */
	private ArrayList<Integer> measure_run_chart_array = new ArrayList<Integer>();
	/**
	 * Set when the current chart is deleted and cleared when a new pair is appended. While it is
	 * set, isBlankChartExistOrNochart reports true.
	 */
	private boolean cur_chartdeleted = false;
	/**
	 * Set by the scroll timer once the scroll view has reached scrposY, so later ticks stop
	 * calling scrollTo.
	 */
	private boolean isSetscrposy = false;
	/**
	 * Target scroll offset for a newly shown chart: the summed heights of the plot and table views
	 * counted before it.
	 */
	private int scrposY =0;
	MainActivity main = new MainActivity();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.chartviewfragment, container, false);
		mChartContainer = (LinearLayout) mView.findViewById(R.id.chartviewfrag_layout_chart_area);

		mAddBlankChartButton = (LinearLayout) mView.findViewById(R.id.add_blank_chart);
		// The popup offers the three chart types. Each one creates a placeholder chart, reusing an
		// empty chart of that type if one exists.
		mAddBlankChartButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final PopupMenu popup = new PopupMenu(getActivity(), mAddBlankChartButton);
				popup.inflate(R.menu.menu_add_chart);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menu_add_line_chart:
							createChartView(false, true, ChartType.LINE_TIMEBASED,null,null,-1);
							// When main_master_slave_check is 1, the new chart is also announced
							// through share_send, with a separate code for each chart type.
							if(main.main_master_slave_check == 1)
								main.share_send(null,6);
							break;
						case R.id.menu_add_xy_chart:
							createChartView(false, true, ChartType.LINE_XY,null,null,-1);
							if(main.main_master_slave_check == 1)
								main.share_send(null,8);
							break;
						case R.id.menu_add_bar_chart:
							createChartView(false, true, ChartType.BAR_XY,null,null,-1);
							if(main.main_master_slave_check == 1)
								main.share_send(null,7);
							break;
						}
						return false;
					}
				});
				popup.show();
			}
		});

		return mView;
	}

	public ChartType getCurrentChartType(){
		return mChartType;
	}
	@Override
	public void onChartEventHandler(final GraphicalView chart, GraphicalView.ViewCommand cmd) {
		switch (cmd) {
		case UPDATE_CHART:
			// getChartDataIndex matches plot views only, so this lookup expects chart to be a plot
			// view in the list.
			final int ci = getChartDataIndex(chart);
			final ChartData chartData = mChartList.get(ci);
			chartData.mChartView.repaint_after_zoom();
			chartData.mTableView.repaint_after_zoom();
			break;
		case SHOW_TABLE:
			mChartList.get(getChartDataIndex(chart)).mTableView.setVisibility(View.VISIBLE);
			break;
		case HIDE_TABLE:
			mChartList.get(getChartDataIndex(chart)).mTableView.setVisibility(GraphicalView.GONE);

			break;
		case DELETE_CHART:
			showDeleteChartDialog(chart);
			break;
		case TEXT_NOTI:
		case TEXT_NOTI_EDIT:
		case TITLE_EDIT:
		case EXPLAIN_EDIT:
			// The four text commands share one input dialog. cureventchart records which chart
			// opened it, so the OK handler writes to that chart.
			getActivity().runOnUiThread(new Runnable() {

				public void run() {
					cureventchart=chart;
					
					LayoutInflater li = LayoutInflater.from(mView.getContext());
					View promptsView = li.inflate(R.layout.textinputdialog, null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							mView.getContext());

					alertDialogBuilder.setView(promptsView);

					final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
					userInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					// The edit commands prefill the current text and select all of it, so typing
					// replaces it. A plain TEXT_NOTI starts with an empty field.
					if(cmd == GraphicalView.ViewCommand.TEXT_NOTI_EDIT)
					{
						userInput.setText(cureventchart.textnoti_text);
						userInput.selectAll();
					}else if(cmd == GraphicalView.ViewCommand.TITLE_EDIT)
					{
						userInput.setText(cureventchart.mRenderer.getChartTitle());
						userInput.selectAll();	
					}else if(cmd == GraphicalView.ViewCommand.EXPLAIN_EDIT)
					{
						userInput.setText(cureventchart.mRenderer.getChartExplanation());
						userInput.selectAll();	
					}
					// Because the dialog is not cancelable, it closes only through its two
					// buttons, and each button hides the soft keyboard first.
					alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// close virtual keyboard
											((InputMethodManager) getActivity().getSystemService(
													Context.INPUT_METHOD_SERVICE))
													.hideSoftInputFromWindow(
															userInput.getWindowToken(), 0);

											// get result user input
											try {
												final String textinput_resultstr = userInput
														.getText().toString();
												// Adding a note and editing a note both go through
												// TextNotiAdd with the entered text.
												if(cmd == GraphicalView.ViewCommand.TEXT_NOTI 
														|| cmd == GraphicalView.ViewCommand.TEXT_NOTI_EDIT){
													cureventchart.TextNotiAdd(textinput_resultstr);
												}else if(cmd == GraphicalView.ViewCommand.TITLE_EDIT)
												{
													cureventchart.mRenderer.setChartTitle(textinput_resultstr);	
												}else if(cmd == GraphicalView.ViewCommand.EXPLAIN_EDIT)
												{
													cureventchart.mRenderer.setChartExplanation(textinput_resultstr);
												}
												
												
												Log.e("kbm",
														"onChartEventHandler textinput_resultstr = "
																+ textinput_resultstr);
											} catch (Exception e) {
												e.printStackTrace();
											}

										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// close virtual keyboard
											((InputMethodManager) getActivity().getSystemService(
													Context.INPUT_METHOD_SERVICE))
													.hideSoftInputFromWindow(
															userInput.getWindowToken(), 0);
											dialog.cancel();
										}
									});

					AlertDialog dialog = alertDialogBuilder.create();
					dialog.show();
				}
			});

			break;
		}
	}

	/**
	 * Maps the number to a chart type and creates a placeholder chart only when the number is
	 * positive and the type differs from mChartType. For example, if mChartType is LINE_XY and the
	 * number maps to LINE_XY, nothing is created.
	 */
	public void createChartView(int ctypenum){
		ChartType chartType = ChartType.findChartType(ctypenum);
		if(ctypenum>0 &&mChartType != chartType){
			createChartView(false, true, chartType,null,null,-1);
		}	
	}

	/**
	 * Wraps a given dataset and renderer in a new time chart and table pair and appends it. No
	 * empty-chart reuse happens here, the pair is one fragment-height tall, and mChartType becomes
	 * LINE_TIMEBASED.
	 */
	public boolean createChartView(XYMultipleSeriesRenderer renderer,XYMultipleSeriesDataset chartdata){
		ChartType chartType = ChartType.LINE_TIMEBASED;

		renderer.setClickEnabled(true);
		renderer.setInScroll(true);

		final ChartData chartData;
		final TimeChart timechart;
		final TableChart tablechart;
		final GraphicalView TimeChartView;
		final GraphicalView TableChartView;

		timechart = new TimeChart(getActivity(), chartdata, renderer);
		tablechart = new TableChart(chartdata, renderer);

		TimeChartView = new GraphicalView(getActivity(), timechart, this);
		TimeChartView.mChartType = chartType;

		TableChartView = new GraphicalView(getActivity(), tablechart, this);
		TableChartView.mChartType = ChartType.TABLE;

		mChartType = chartType;
		TimeChartView.mMainFrgMgr = getActivity().getFragmentManager();
		Log.i("kbm", " isemptychart=" + false + ",mChartView=" + TimeChartView);

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, mView.getHeight());
				TimeChartView.setLayoutParams(param);
				TableChartView.setLayoutParams(param);

				Log.i("kbm", "chartView  getHeight=" + TimeChartView.getHeight());

				TimeChartView.repaint();
				TimeChartView.setOnChartListener(this);

				TableChartView.repaint();
				TableChartView.setOnChartListener(this);
				int sumheight =0;

				// The new pair goes at the bottom, so the scroll target is the height of every
				// existing pair. For example, two pairs of 500 + 300 pixels give 1600.
				scrposY =0;
				for(int ci =0;ci<mChartList.size();ci++)
				{
					sumheight = mChartList.get(ci).mChartView.getHeight();
					sumheight += mChartList.get(ci).mTableView.getHeight();
					scrposY +=sumheight;
					Log.i("kbm", " scrposY =" + scrposY +"=chartdataslist.get(ci).IsEmpty="	+ mChartList.get(ci).mChartData.IsEmpty);
				}
				
				mChartContainer.addView(TimeChartView);
				mChartContainer.addView(TableChartView);


				chartData = new ChartData(TimeChartView, TableChartView, chartdata,renderer);
				mChartList.add(chartData);
				mCurrentChartIndex = mChartList.size() - 1;
				cur_chartdeleted = false;
				Log.i("kbm", "chart_area= " + mView.getHeight()+ ",current_chart_index="+ mCurrentChartIndex);

				// scrollTo is clamped to the current content height, so the position can fall
				// short until the added views have been laid out. The timer retries every 300 ms
				// for one second until the scroll offset equals scrposY.
				CountDownTimer timer = new CountDownTimer(1000,300) {
					
					@Override
					public void onTick(long millisUntilFinished) {
						ScrollView scrview = ((ScrollView) mView);
						Log.i("kbm", "charscrollTimer scrposY =" + scrposY +"=scrview="+scrview.getScrollY()+",isSetscrposy="+isSetscrposy);
						if (isSetscrposy)
							return;
						if (scrview.getScrollY() != scrposY) {
							scrview.scrollTo(0, scrposY);
						}else
							isSetscrposy =true;
						
					}
					
					@Override
					public void onFinish() {
						
					}
				};
				// The flag is cleared before the timer starts; a value left set by an earlier
				// timer would make every tick return early.
				isSetscrposy = false;
				timer.start();
		
		return true;
	}
	/**
	 * isnewchart false refills the current chart's dataset in place, so mCurrentChartIndex must be
	 * valid. update_index of 0 or more reuses that chart as a placeholder. isloadfromproject reads
	 * series through srcexpview's saved codes. tsp null builds a placeholder series instead.
	 * Returns false only when a source series is null, and true in every other case, including an
	 * unrecognised chart type, which is just logged.
	 */
	public boolean createChartView(boolean isloadfromproject,boolean isnewchart,ChartType chartType,TeslaProject tsp,
			ExperimentView srcexpview,int update_index) {
		Log.i("kbm","Createchartview isnewchart =" + isnewchart + " ctype="+ chartType);
		XYMultipleSeriesRenderer renderer;
		XYMultipleSeriesDataset chartdata;
		boolean isemptychart = false;
		int emptyindex = -1;
		switch(chartType){
		case LINE_TIMEBASED:
		case LINE_XY:
		case BAR_XY:
		case TABLE:
			break;
		default:
			Log.e("Critical","ChartType 의 값이 정상적인 값이 아닙니다. chartType="+chartType);
			return true;
		}

		if(isnewchart == false){
			// updating previous chart. 
			final ChartData chartcur = mChartList.get(mCurrentChartIndex);
			renderer = chartcur.mChartRenderer;
			chartdata = chartcur.mChartData;
		}else{ // isnewchart = true
			// The given index is treated as a reusable placeholder without checking IsEmpty.
			// updatechartByActivity passes only charts whose dataset is empty.
			if(update_index>=0){
				final ChartData chartcur = mChartList.get(update_index);
				isemptychart = true;
				mCurrentChartIndex = update_index;
				emptyindex = update_index;
				Log.i("kbm", "IsEmpty  true  emptyindex="+ emptyindex);
			}else
			{
				// Without an index, the first empty chart whose plot view has the requested type
				// is reused, and it becomes the current chart.
				int chartlist_size = mChartList.size();
				for (int ci = 0; ci < chartlist_size; ci++) {
					ChartData chartcur = mChartList.get(ci);
					if (chartcur.mChartData == null)
					{
						continue;
					}

					Log.i("kbm", "IsEmpty  =" + chartcur.mChartData.IsEmpty+ "ci=" + ci);
					if (chartcur.mChartData.IsEmpty == true) {

						if (chartcur.mChartView.mChartType == chartType) {
							isemptychart = true;
							Log.i("kbm", "IsEmpty  current_chart_index="+ mCurrentChartIndex);
							mCurrentChartIndex = ci;
							emptyindex = ci;
							break;
						}
					}

				}
			}

			// A reused chart keeps its views, which already draw this dataset and renderer, so
			// their series are cleared in place and not replaced.
			if (isemptychart) { // isemptychart
				final ChartData chartcur = mChartList.get(mCurrentChartIndex);
				renderer = chartcur.mChartRenderer;
				chartdata = chartcur.mChartData;

				for (int i = 0; i < chartdata.getSeriesCount(); i++) {

					chartdata.removeSeries(i);

					renderer.removeSeriesRenderer(renderer
							.getSeriesRendererAt(i));

				}
			} else {
				renderer = new XYMultipleSeriesRenderer();
				chartdata = new XYMultipleSeriesDataset();
			}

		}

		if(srcexpview!=null){
			if (srcexpview.chart_title != null){
				renderer.setChartTitle(srcexpview.chart_title);
			}
		}
		// With no project, the chart gets one white placeholder series, flat at zero from 0 to 60,
		// and is flagged IsEmpty so a later measurement or chart request can fill it.
		if (tsp == null) {

			TimeSeries series1 = new TimeSeries(getString(R.string.chart_new_x_axis_data));
			series1.setScaleNumber(0);
			series1.setXAxisTitle((String) getText(R.string.chart_create_time));

			series1.add(0, 0.0);
			series1.add(60, 0.0);

			chartdata.addSeries(series1);
			chartdata.IsEmpty = true;
			XYSeriesRenderer r1 = new XYSeriesRenderer();
			r1.setColor(Color.WHITE);
			r1.setFillPoints(true);
			r1.setLineWidth(series1.getLineWidth());
			r1.setDisplayChartValues(true);
			r1.setPointStyle(PointStyle.SQUARE);
			r1.setScalenum(series1.getRealScaleNumber());

			renderer.addSeriesRenderer(r1);
			renderer.setXasixTitle(series1.getXAxisTitle());

		}
		else
		{
			int scale_num_max = 0;
			int scale_num_index= -1;

			XYSeries seriesSource = null;
			XYSeriesRenderer r1;
			int chart_ydatas_count;
			// A saved view records how many series it had. Otherwise every sensor series of the
			// project's current activity is added.
			if(isloadfromproject == true)
				chart_ydatas_count = srcexpview.chart_ydatas_count;
			else
				chart_ydatas_count =tsp.getCurrentActivity().mSensorDatas.size();
			
			String yunitUID;
			for(int i=0;i<chart_ydatas_count;i++) {
				r1 = new XYSeriesRenderer();

				if(isloadfromproject == true){
					// Each saved code packs activity index * 100 + sensor index. For example, 203
					// selects sensor 3 of activity 2.
					int actindex = srcexpview.chart_ydatas[i]/100;
					int indexy = srcexpview.chart_ydatas[i] %100;
					seriesSource = tsp.mExpActivitys.get(actindex).mSensorDatas.get(indexy);
				}
				else{
					seriesSource = tsp.getCurrentActivity().mSensorDatas.get(i);
				}
				// Returns on the first null source; series added before it stay in the dataset.
				if(seriesSource == null){
					return false;

				}

				yunitUID = seriesSource.getYunitUID();
				Log.i("kbm", " yunitstr="+ seriesSource.getYunitdispstring()+",scale_yunit_count=0,yunitUID="+yunitUID);

				// Scale assignment: the series takes the scale of the first non-analysis series
				// whose unit UID is a prefix of its own. If none matches, it takes one above the
				// highest scale seen. For example, with scales 0 (V) and 1 (A), a V series gets 0,
				// while a series of a new unit gets 2, or 0 on an empty dataset.
				scale_num_index = -1;
				scale_num_max = -1;
				// Series loaded from a project keep the scale number they already carry.
				if(isloadfromproject == false){
					int seriescnt = chartdata.getSeriesCount();

					for (int ki = 0; ki < seriescnt; ki++) {
						XYSeries existingSeries = chartdata.getSeriesAt(ki);

						if (!existingSeries.IsAnalyze && yunitUID.startsWith(existingSeries.getYunitUID()))
						{
							Log.i("kbm", " scale_num_max=" + scale_num_max+",existingSeries.getYunitUID()="+existingSeries.getYunitUID() +",yunitUID="+yunitUID+"scale_num_index=" + scale_num_index);
							scale_num_index = existingSeries.getScaleNumber();
							break;
						}
						else{
							if (scale_num_max < existingSeries.getScaleNumber())
							{
								scale_num_max = existingSeries.getScaleNumber();
							}
								
						}
					}
					Log.i("kbm", " scale_num_index=" + scale_num_index);
					if (scale_num_index == -1) {
						scale_num_index = ++scale_num_max;
					}
					seriesSource.setScaleNumber(scale_num_index);
				}
				
				chartdata.addSeries(seriesSource);
				chartdata.IsEmpty = false;

				Log.i("kbm", "scale_num_index="+ scale_num_index+",getSeriesCount="+chartdata.getSeriesCount());
				r1.IsShow = seriesSource.IsShow;
				r1.setColor(seriesSource.getLineColor());
				r1.setFillPoints(true);
				r1.setLineWidth(seriesSource.getLineWidth());
				r1.setDisplayChartValues(true);

				r1.setPointStyle(seriesSource.getPointStyle());
				r1.setScalenum(seriesSource.getRealScaleNumber());
				
				renderer.addSeriesRenderer(r1);
				renderer.setXasixTitle(seriesSource.getXAxisTitle());
				
				// Sets the axis range of the scale this series uses, after its renderer has been
				// added.
				renderer.initAxesRangeForScale(seriesSource.getScaleNumber());
			}
		}


		// Only new or reused charts get the common styling and view setup. A refill with
		// isnewchart false changes the dataset and renderer only.
		if(isnewchart)
		{

			renderer.setClickEnabled(true);
			renderer.setInScroll(true);

			final ChartData chartData;
			final TimeChart timechart;
			final XxYyChart xxyychart;
			final BarChart barxychart;
			final TableChart tablechart;
			final GraphicalView TimeChartView;
			final GraphicalView TableChartView;

			// renderer
			Resources res = getResources();
			renderer.setGridColor(res
					.getColor(R.color.chart_grid_color));
			renderer.setYLabels(5);

			renderer.setShowGrid(true);
			renderer.setYTitle("ylabel");

			renderer.setYLabelsAlign(Paint.Align.LEFT);
			renderer.setZoomButtonsVisible(false);
			renderer.setPointSize(5f);

			renderer.setBackgroundColor(res
					.getColor(R.color.chart_background_color));
			renderer.setMarginsColor(res
					.getColor(R.color.chart_margin_color));
			renderer.setShowLegend(true);
			renderer.setShowAxes(true);
			renderer.setPanEnabled(false);
			renderer.setZoomEnabled(true, true);

			renderer.setApplyBackgroundColor(true);
			// Both calls set the background colour; because WHITE is set last, the chart
			// background ends up white.
			renderer.setBackgroundColor(Color.WHITE);
			// A reused placeholder keeps its existing view pair, which already wraps this dataset
			// and renderer.
			if(isemptychart == true){
				TimeChartView = mChartList.get(mCurrentChartIndex).mChartView;
				TableChartView = mChartList.get(mCurrentChartIndex).mTableView;
			}else
			{
				// The plot class follows the chart type. TABLE makes a table chart as the plot as
				// well.
				AbstractChart chart = null;
				switch(chartType){
				case LINE_TIMEBASED:
					timechart = new TimeChart(getActivity(), chartdata,	renderer);
					chart = timechart;
					break;
				case LINE_XY:
					xxyychart = new XxYyChart(getActivity(), chartdata, renderer);
					xxyychart.setXxYychart(true);
					chart = xxyychart;
					break;
				case BAR_XY:
					barxychart = new BarChart(getActivity(), chartdata, renderer,BarChart.Type.DEFAULT);
					chart = barxychart;
					break;
				case TABLE:
					chart = new TableChart(chartdata, renderer);
					break;
				}
				// Every new pair also gets a table view over the same dataset and renderer.
				tablechart = new TableChart(chartdata, renderer);
				TimeChartView = new GraphicalView(getActivity(), chart,	this);
				TimeChartView.mChartType = chartType;
				TableChartView = new GraphicalView(getActivity(), tablechart,	this);
				TableChartView.mChartType = ChartType.TABLE;
				mChartType = chartType;
			}

			TimeChartView.mMainFrgMgr = getActivity().getFragmentManager();
			Log.i("kbm", " isemptychart=" + isemptychart + ",mChartView="	+ TimeChartView);
			// Height comes from the saved view when loading. Otherwise the first chart fills the
			// fragment and later charts copy the height of the first plot view.
			if(isloadfromproject == true){
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, srcexpview.chart_height);
				TimeChartView.setLayoutParams(param);
				TableChartView.setLayoutParams(param);
				Log.i("kbm", "mChartView  height=" + param.height);
			}else{
				if(mChartList.size() == 0){
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, mView.getHeight());
					TimeChartView.setLayoutParams(param);
					TableChartView.setLayoutParams(param);

					Log.i("kbm", "chartView  getHeight=" + TimeChartView.getHeight());
				}else{
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, mChartList.get(0).mChartView.getHeight());
					TimeChartView.setLayoutParams(param);
					TableChartView.setLayoutParams(param);

				}	

			}
			TimeChartView.repaint();
			TimeChartView.setOnChartListener(this);

			TableChartView.repaint();
			TableChartView.setOnChartListener(this);
			// Sums the heights of every pair in the list except a reused one, so a new pair's
			// target is its position at the bottom.
			int sumheight =0;
			scrposY =0;
			for(int ci =0;ci<mChartList.size();ci++)
			{
				if(!(isemptychart) || emptyindex != ci){
					sumheight = mChartList.get(ci).mChartView.getHeight();
					sumheight += mChartList.get(ci).mTableView.getHeight();
					scrposY +=sumheight;

				}
				Log.i("kbm", " scrposY =" + scrposY +"=chartdataslist.get(ci).IsEmpty="	+ mChartList.get(ci).mChartData.IsEmpty);
			}

			// Only a newly created pair is appended, and mCurrentChartIndex becomes its index.
			if(isemptychart == false){
				mChartContainer.addView(TimeChartView);
				mChartContainer.addView(TableChartView);


				chartData = new ChartData(TimeChartView, TableChartView, chartdata,renderer);
				mChartList.add(chartData);
				mCurrentChartIndex = mChartList.size() - 1;
				cur_chartdeleted = false;
			}
			Log.i("kbm", "chart_area= " + mView.getHeight()+ ",current_chart_index="+ mCurrentChartIndex);

			// Same retrying scroll as in the other createChartView overload.
			CountDownTimer timer = new CountDownTimer(1000,300) {
				@Override
				public void onTick(long millisUntilFinished) {
					ScrollView scrview = ((ScrollView) mView);
					Log.i("kbm", "charscrollTimer scrposY =" + scrposY +"=scrview="+scrview.getScrollY()+",isSetscrposy="+isSetscrposy);
					if (isSetscrposy)
						return;
					if (scrview.getScrollY() != scrposY) {
						scrview.scrollTo(0, scrposY);
					}else
						isSetscrposy =true;
				}
				@Override
				public void onFinish() {

				}
			};
			isSetscrposy = false;
			timer.start();
			
		}
		return true;
	}

	/**
	 * The dataset and renderer are shared by both views of the entry. Because the fields are
	 * final, reusing a chart changes the dataset's contents but not the objects.
	 */
	private static class ChartData {
		public final GraphicalView mChartView;
		public final GraphicalView mTableView;
		public final XYMultipleSeriesDataset mChartData;
		public final XYMultipleSeriesRenderer mChartRenderer;

		public ChartData(GraphicalView mChartView, GraphicalView mTableView,
				XYMultipleSeriesDataset mChartData,
				XYMultipleSeriesRenderer mChartRenderer) {
			super();
			this.mChartView = mChartView;
			this.mTableView = mTableView;
			this.mChartData = mChartData;
			this.mChartRenderer = mChartRenderer;
		}
	}

	/**
	 * -1 while there is no chart. deleteChart and clearAll keep it pointing at a listed entry or
	 * -1.
	 */
	private int mCurrentChartIndex =-1;
	public int getCurrentChartIndex(){
		return mCurrentChartIndex;
	}
	/**
	 * Entries are appended together with their two views, so list order matches the order of the
	 * pairs in mChartContainer.
	 */
	private ArrayList<ChartData> mChartList = new ArrayList<ChartData>();

	/**
	 * Deletes without asking; does nothing when there are no charts.
	 */
	public void deleteLastChart() {
		int index = mChartList.size() - 1;
		if(index < 0) {
			return;
		}
		final GraphicalView chartWillRemoved = mChartList.get(index).mChartView;
		deleteChart(chartWillRemoved);
	}

	private void deleteChart(final GraphicalView chartWillRemoved) {

		int index = getChartDataIndex(chartWillRemoved);
		if (index < 0) {
			return;
		}

		final ChartData chartData = mChartList.get(index);

		mChartContainer.removeView(chartData.mChartView);
		mChartContainer.removeView(chartData.mTableView);

		mChartList.remove(index);

		// Index repair example: with the current chart at 2, deleting 0 makes it 1. Deleting 2
		// sets cur_chartdeleted and moves the current chart to the last entry, or to -1 if the
		// list is now empty.
		if(mCurrentChartIndex < 0){
			mCurrentChartIndex = -1;
		}else{
			if(index < mCurrentChartIndex){
				mCurrentChartIndex=mCurrentChartIndex - 1;
			}else if(index == mCurrentChartIndex){
				cur_chartdeleted = true;
				mCurrentChartIndex = mChartList.size() -1;
			}
		}

		// Run targets above the deleted index shift down by one, and the deleted index itself is
		// dropped. For example, deleting 1 turns [1, 3] into [2].
		ArrayList<Integer> tempmeasurerunchartarray = new ArrayList<Integer>();
		for(int cnt :measure_run_chart_array)
		{
			if(index <cnt)
				tempmeasurerunchartarray.add(cnt-1);
			else if(cnt <index)
				tempmeasurerunchartarray.add(cnt);
		}
		measure_run_chart_array = tempmeasurerunchartarray;
	}

	/**
	 * Asks for confirmation before deleteChart removes the chart and its table.
	 */
	private void showDeleteChartDialog(final GraphicalView chartWillRemoved) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mView
				.getContext());
		alertDialog.setTitle(R.string.app_name);
		alertDialog
				.setMessage(R.string.message_delete_graph)
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										deleteChart(chartWillRemoved);
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

		AlertDialog dialog = alertDialog.create();
		dialog.show();
	}

	/**
	 * Compares by identity against plot views only, so a table view or an unknown view gives -1.
	 */
	private int getChartDataIndex(GraphicalView chartView) {
		for (int ci = 0; ci < mChartList.size(); ci++) {
			if (chartView == mChartList.get(ci).mChartView) {
				return ci;
			}
		}
		return -1;
	}

	/**
	 * When msur_settings is given, its chart type becomes mChartType for the charts created here.
	 */
	public boolean updatechartByActivity(TeslaProject teslaProject, MeasureChartSet update_type,
			boolean activity_changede, MeasureSetting msur_settings) {
		Log.i("kbm", "updatechartByActivity update_type  =" + update_type);
		if(msur_settings != null){
			mChartType = msur_settings.ExperimentChartType;		
		}
		// With a current chart, OVERWRITE refills it in place and resets all its axes. A changed
		// activity requests a new chart, which may reuse an empty placeholder of that type.
		// Otherwise the current chart is only rescaled and repainted.
		if((update_type !=MeasureChartSet.NEW_CHART) && (mCurrentChartIndex != -1) )
		{
			final ChartData chartcur = mChartList.get(mCurrentChartIndex);
			final XYMultipleSeriesRenderer renderer = chartcur.mChartRenderer;
			if(update_type ==MeasureChartSet.OVERWRITE)
			{
				createChartView(false, false, mChartType,teslaProject, null, -1);
				int scalen = renderer.getScalesCount();
				renderer.initAxesRange(scalen);
			}else if(activity_changede)
			{
				createChartView(false, true, mChartType,teslaProject, null, -1);
			}else{

				int scalen = renderer.getScalesCount();
				renderer.initAxesRange(scalen);
				Log.i("kbm", "updatechartByActivity initAxesRange ="+scalen+",current_chart_index="+mCurrentChartIndex);
				Invalidatechart(false);
			}
			
		}else{
			// For NEW_CHART, or when there is no current chart, every empty placeholder is filled
			// from the project and recorded as a run target. Only when none was filled is a fresh
			// chart created.
			measure_run_chart_array.clear();
			int chartlist_size = mChartList.size();
			boolean isnewchart =true;
			for (int ci = 0; ci < chartlist_size; ci++) {
				ChartData chartcur = mChartList.get(ci);
				XYMultipleSeriesDataset chartdata = chartcur.mChartData;
				GraphicalView chartview = chartcur.mChartView;

				if (chartdata == null)
					continue;


				Log.i("kbm", "updatechartByActivity IsEmpty  =" + chartdata.IsEmpty+ "ci=" + ci);
				if (chartdata.IsEmpty == true) {

					if (createChartView(false, true,	chartview.mChartType,teslaProject, null, ci)) {
						measure_run_chart_array.add(ci);
						isnewchart =false;
					}	
				} 
			}
			if(isnewchart){
				createChartView(false, true, mChartType,	teslaProject, null, -1);
			}
		}
		
		return true;
	}

	/**
	 * arrayOfScalar holds the vscl series selected for this chart. Selected series not already
	 * present are added. Unselected ones are removed, and analysis series are also removed from
	 * the project. The chart is redrawn. Returns false when the chart is left with no series.
	 * Returns true when chartView is not in the list.
	 */
	public boolean UpdatechartBySetting(GraphicalView chartView, XYSeries[] arrayOfScalar,
			int vscl) {
		int ci = getChartDataIndex(chartView);
		if (ci < 0) {
			return true;
		}

		ChartData chartcur = mChartList.get(ci);
		XYMultipleSeriesRenderer renderer = chartcur.mChartRenderer;
		XYMultipleSeriesDataset chartdata = chartcur.mChartData;

		// These arrays can hold up to 32 series to drop from the chart.
		XYSeries seriesList[] = new XYSeries[32];
		XYSeries seriesSource;
		XYSeries series;

		SimpleSeriesRenderer r1s[] = new SimpleSeriesRenderer[32];
		int r1s_cnt = 0;
		int scale_num_index;
		int scale_num_max;
		String yunitUID;
		String yunitstr;

		int annotation_cnt;

		boolean isfound = false;
		for (int ki = 0; ki < chartdata.getSeriesCount(); ki++) {
			seriesSource = chartdata.getSeriesAt(ki);

			isfound = false;
			for (int i = 0; i < vscl; i++) {
				if (seriesSource == arrayOfScalar[i]) {
					isfound = true;
					break;
				}
			}

			// isfound is true for a selected series. The lists collect the
			// series to drop; on a placeholder chart that is every series.
			if (isfound == false || chartdata.IsEmpty == true) {
				seriesList[r1s_cnt] = seriesSource;
				r1s[r1s_cnt++] = renderer.getSeriesRendererAt(ki);
			}
		}

		// remove from chartdata and renderer if the series is removed.
		int removed_index = 0;
		// The series are removed by identity in a second pass, because positions in the dataset
		// shift after each removal.
		for (int kk = 0; kk < r1s_cnt; kk++) {
			for (int ki = 0; ki < chartdata.getSeriesCount(); ki++) {
				series = chartdata.getSeriesAt(ki);
				if (series != seriesList[kk]) {
					continue;
				}

				Log.i("kbm", "UpdatechartBySetting remove =" + ki);
				chartdata.removeSeries(ki);
				removed_index = kk;
				renderer.removeSeriesRenderer(r1s[kk]);

				// Dropping an analysis series also removes it from the project through the chart's
				// parent.
				if(series.IsAnalyze == true)
				{
					annotation_cnt = chartView.mParent.GetTeslaProject().removeData(series);
					if (annotation_cnt >0 ){
						Log.i("kbm", "UpdatechartBySetting remove "
								+ " acitivity=" + seriesList[removed_index]);
					}
				}
				break;
			}
		}

		// check dependency scale number

		for (int ki = 0; ki < chartdata.getSeriesCount(); ki++) {
			seriesSource = chartdata.getSeriesAt(ki);
			if (seriesSource.IsAnalyze == false)
				continue;

			scale_num_max = seriesSource.getDependecyScaleNumber();
			if (scale_num_max < 0)
				continue;

			isfound = false;
			for (int ci1 = 0; ci1 < chartdata.getSeriesCount(); ci1++) {
				series = chartdata.getSeriesAt(ci1);
				if (series.IsAnalyze)
					continue;

				if (scale_num_max == series.getScaleNumber()) {
					isfound = true;
					break;
				}
			}

			if (isfound == false) {
				Log.i("kbm", "UpdatechartBySetting setDependecyScaleNumber -1 =" + seriesSource);
				seriesSource.setDependecyScaleNumber(-1);
			}
		}

		// add new scalar data
		for (int ki = 0; ki < vscl; ki++) {
			seriesSource = arrayOfScalar[ki];

			if (chartdata.contains(seriesSource) == false) {
				XYSeriesRenderer r1 = new XYSeriesRenderer();
				yunitUID = seriesSource.getYunitUID();
				yunitstr = seriesSource.getYunitdispstring();
				scale_num_index = -1;

				scale_num_max = -1;

				for (int ci1 = 0; ci1 < chartdata.getSeriesCount(); ci1++) {
					series = chartdata.getSeriesAt(ci1);

					if (!series.IsAnalyze && yunitUID.startsWith(series.getYunitUID())) {
						scale_num_index = series.getScaleNumber();
						break;
					}
					if (scale_num_max < series.getScaleNumber())
						scale_num_max = series.getScaleNumber();
				}
				if (scale_num_index == -1) {
					scale_num_index = ++scale_num_max;
				}
				seriesSource.setScaleNumber(scale_num_index);

				chartdata.addSeries(seriesSource);
				chartdata.IsEmpty = false;

				Log.i("kbm", "scale_num_index=" + scale_num_index+",isnewscale="	);
				r1.setColor(seriesSource.getLineColor());
				r1.setFillPoints(true);
				r1.setLineWidth(seriesSource.getLineWidth());
				r1.setDisplayChartValues(true);
				r1.setPointStyle(seriesSource.getPointStyle());

				r1.setScalenum(seriesSource.getRealScaleNumber());
				r1.IsShow = true;
				renderer.addSeriesRenderer(r1);
				renderer.setXasixTitle(seriesSource.getXAxisTitle());

			}
		}

		// Copies colour and point style from each series to the renderer at the same position,
		// which relies on both lists being kept in the same order.
		for (int ki = 0; ki < chartdata.getSeriesCount(); ki++) {
			series = chartdata.getSeriesAt(ki);
			XYSeriesRenderer r1 = (XYSeriesRenderer) renderer
					.getSeriesRendererAt(ki);

			r1.setPointStyle(series.getPointStyle());
			r1.setColor(series.getLineColor());

		}
		
		// Axes are recomputed for all scales before both views repaint, so the ranges cover the
		// new series set.
		renderer.initAxesRange(renderer.getScalesCount());
		chartcur.mChartView.repaint_after_zoom();
		chartcur.mTableView.repaint_after_zoom();

		for (int ki = 0; ki < chartdata.getSeriesCount(); ki++) {
			series = chartdata.getSeriesAt(ki);
		}
		if (chartdata.getSeriesCount() < 1)
			return false;

		return true;
	}

	/**
	 * addvaluemode is passed to each target view as mIsMeasureRun before the repaint.
	 */
	public void Invalidatechart(boolean addvaluemode){
		ArrayList<Integer> update_ar_item;

		if(measure_run_chart_array.isEmpty()){
			update_ar_item = new ArrayList<Integer>();
			update_ar_item.add(mCurrentChartIndex);
		}else
			update_ar_item = measure_run_chart_array;

		int size = mChartList.size();

		for(int ci : update_ar_item)
		{
			// Skips indices that are out of range, including -1 when there is no current chart.
			if ((ci < 0) || (size <= ci)) {
				continue;
			}

			GraphicalView TimeChartView = mChartList
					.get(ci).mChartView;
			GraphicalView TableChartView = mChartList
					.get(ci).mTableView;
			TimeChartView.mIsMeasureRun = addvaluemode;
			TimeChartView.repaint_update();
			TableChartView.mIsMeasureRun = addvaluemode;
			TableChartView.repaint_update();
		}

	}

	/**
	 * Ends a run on the same targets as Invalidatechart: it rescales every axis, clears the run
	 * and strip-chart flags, and resets zoom on both views.
	 */
	public void Updatafinish(){
		ArrayList<Integer> update_ar_item;
		if(measure_run_chart_array.isEmpty()){
			update_ar_item = new ArrayList<Integer>();
			update_ar_item.add(mCurrentChartIndex);
		}else
			update_ar_item = measure_run_chart_array;

		int size = mChartList.size();
		for(int ci : update_ar_item)
		{
			if ((ci < 0) || (size <= ci)) {
				continue;
			}

			ChartData chartData = mChartList.get(ci);
			XYMultipleSeriesRenderer	    	renderer = chartData.mChartRenderer;
			renderer.initAxesRange(renderer.getScalesCount());
			
			GraphicalView TimeChartView = chartData.mChartView;
			GraphicalView TableChartView = chartData.mTableView;
			TimeChartView.mIsMeasureRun = false;
			TimeChartView.mIsstripchart = false;
			TimeChartView.zoomReset(false);

			TableChartView.mIsMeasureRun = false;
			TableChartView.mIsstripchart = false;
			TableChartView.zoomReset(false);
		}
	}

	/**
	 * Only the plot views are resized and repainted; table views keep their height.
	 */
	public void resizeView(int height) {
		for (int ci = 0; ci < mChartList.size(); ci++) {

			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, height);
			mChartList.get(ci).mChartView.setLayoutParams(param);
			mChartList.get(ci).mChartView.repaint();
		}
	}

	/**
	 * Returns true when there are no charts, when any chart is an empty placeholder, or when the
	 * current chart was deleted. For example, two filled charts give false, while a filled chart
	 * plus a placeholder gives true.
	 */
	public boolean isBlankChartExistOrNochart(){
		boolean nochart = true;
		for (ChartData chartcur : mChartList) {
			if ((chartcur.mChartData.IsEmpty == true) || (cur_chartdeleted == true)) {
				nochart = true;
				break;
			}else{
				nochart = false;	
			}
		}
		return nochart;
	}
	/**
	 * Rebuilds mExpViews from the charts in list order. Each series is saved as activity index *
	 * 100 + (sensor index % 100); for example, sensor 5 of activity 2 gives 205. A series found in
	 * no activity, such as a placeholder, is saved as -1.
	 */
	public boolean GetChartViewinfomation(TeslaProject tsp) {
		tsp.mExpViews.clear();
		for (ChartData chartcur : mChartList) {
			GraphicalView chartview = chartcur.mChartView;

			XYMultipleSeriesDataset chartdata = chartcur.mChartData;
			ExperimentView ep = tsp.newExprimentview();
			ep.chart_title = chartview.getRenderOption().getChartTitle();
			ep.chart_type = chartview.mChartType;
			ep.chart_width = chartview.getWidth();
			ep.chart_height = chartview.getHeight();

			ep.chart_ydatas_count = chartdata.getSeriesCount();

			ep.xychart_xsource_index = chartdata.getXAxisIndex();
			for(int ki =0;ki<ep.chart_ydatas_count;ki++)
			{
				XYSeries series = chartdata.getSeriesAt(ki);
				int cnt;
				int ydataCode= -1;
				boolean issame = false;
				for(int ss =0;ss<tsp.mExpActivitys.size();ss++){	
					cnt = tsp.mExpActivitys.get(ss).mSensorDatas.size();
					for(int ci=0;ci<cnt;ci++)
					{
						if(series == tsp.mExpActivitys.get(ss).mSensorDatas.get(ci))
						{
							ydataCode = ss*100 + (ci%100);
							issame = true;
							break;
						}

					}
					if(issame)
						break;
				}
				ep.chart_ydatas[ki] = ydataCode;
			}
		}
		return true;
	}
	/**
	 * Replaces the list rather than clearing it. The current index returns to -1 so new charts
	 * start again from index 0, and no chart is left a measurement-run target.
	 */
	private void clearAll() {
		mChartContainer.removeAllViews();
		mChartList = new ArrayList<ChartData>();
		mCurrentChartIndex = -1;
		measure_run_chart_array.clear();
	}
	/**
	 * Saved views whose first series code is -1 are skipped. Once all charts are built, both views
	 * of each chart are repainted with their zoomed ranges.
	 */
	public boolean LoadChartviewFromProject(TeslaProject project) {
		int chartcount =project.mExpViews.size();
		clearAll();
		ExperimentView expview;

		for (int ei = 0; ei < chartcount; ei++) 
		{
			expview = project.mExpViews.get(ei);

			if(expview.chart_ydatas[0] != -1)
				createChartView(true,true,expview.chart_type,project,expview,-1);
		}

		for (ChartData chartcur : mChartList) {
			chartcur.mChartView.repaint_after_zoom();
			chartcur.mTableView.repaint_after_zoom();
		}
		return true;
	}	

	/**
	 * Scrolls so the given plot view is at the top, using the heights of the pairs above it. If
	 * the view is not listed, the offset is the height of all pairs.
	 */
	public void setScrollposByChart(GraphicalView curview) {
		Log.i("kbm", "setScrollposByChart mView ="+curview);
		ScrollView scrview = ((ScrollView) mView);
		int sumheight =0;
		for(int ci =0;ci<mChartList.size();ci++)
		{
			if(mChartList.get(ci).mChartView == curview)
			{
				break;
			}
			
			sumheight += mChartList.get(ci).mChartView.getHeight();
			sumheight += mChartList.get(ci).mTableView.getHeight();
		}
		scrview.scrollTo(0, sumheight);
	}

}
