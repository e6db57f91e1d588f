package com.ixvivik.kd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.ixvivik.kd.host.AppDriver;
import com.main.kdtesla.R;

import java.io.File;
import java.time.Duration;
import java.util.*;

import org.achartengine.AChartRes;
import org.achartengine.GraphicalView;
import org.achartengine.TOOLBARBUTTON;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Measurement settings and runs on the phone's sensors, touch-event runs, program settings and the
 * charts of the experiment page, driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class MeasureAndChartTest {
	private final AppDriver app = new AppDriver();

	/** The settings outlive an app in this process: each test starts from those in its own files. */
	@Before
	public void readSettingsAgain() {
		ReflectionHelpers.setStaticField(ProgramSetting.class, "_instance", null);
	}

	@After
	public void close() {
		app.close();
		readSettingsAgain();
	}

	@Test
	public void timedRunRecordsOneSeriesPerCheckedUnitAndStopsWhenItsTimeIsUp() throws Exception {
		startWithPhoneSensors(app);
		app.doubletap("layout_top_snapshot_small");
		for (int unit : new int[] { 1, 4, 5, 6 }) { // acceleration Y and the gyroscope off
			views(CheckBox.class, R.id.unit_enabled_checkbox).get(unit).performClick();
		}
		app.menu("Measurement settings");
		app.tap("editText_sampling_rate");
		app.type("10");
		app.tap("editText_experiment_time");
		app.type("2");
		views(Spinner.class, R.id.spinner_experiment_time_unit).get(0).setSelection(0); // seconds
		app.idle();
		assertEquals("Data count : 20", text(R.id.textView_measuredlg_datacount));
		app.tap("OK");

		app.menu("Start measurement");
		app.waitSeconds(1);
		TeslaProject.ExprimentActivity run = project(app).getCurrentActivity();
		assertEquals("EX1", run.mName);
		assertEquals(3, run.mSensorDatas.size());
		assertTrue(run.mSensorDatas.get(2).getItemCount() > 3);
		assertDrawn(charts(app).get(0), "Acceleration X axis (m/s²)", "Acceleration Z axis (m/s²)", "Light (lx)");
		assertEquals("0 min 1 s", app.current().getActionBar().getSubtitle());
		app.waitSeconds(2); // it stops by itself at 2 s
		assertNull(app.current().getActionBar().getSubtitle());
		int count = run.mSensorDatas.get(2).getItemCount();
		app.waitSeconds(0.5);
		assertEquals(count, run.mSensorDatas.get(2).getItemCount());
		double[] values = { 0.5, 1.25, 250 };
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < count; k++) {
				assertEquals(0.1 * k, run.mSensorDatas.get(i).getX(k), 1e-6);
				assertEquals(values[i], run.mSensorDatas.get(i).getY(k), 1e-3);
			}
		}
	}

	@Test
	public void snapshotsAfterAStopShowEachValueInItsPlace() throws Exception {
		startWithPhoneSensors(app);
		app.menu("Start measurement");
		app.waitSeconds(2);
		app.menu("Stop measurement");
		for (int i = 0; i < 10; i++) {
			app.waitSeconds(0.1);
			assertEquals("Light\n250.0lx", text(R.id.textView_snapshot_values_sb));
		}
	}

	@Test
	public void disconnectEndsTheRunAndTheNextInterfaceShowsItsValues() throws Exception {
		startWithPhoneSensors(app);
		app.menu("Start measurement");
		app.waitSeconds(1);
		app.menu("Disconnect");
		assertNull(app.current().getActionBar().getSubtitle());
		app.menu("Phone sensors");
		app.waitSeconds(3);
		assertEquals("Light\n250.0lx", text(R.id.textView_snapshot_values_sb));
		app.menu("Start measurement"); // offered again, not "Stop measurement"
	}

	@Test
	public void measureSettingsKeepRateTimeAndCountWithinTheirLimits() throws Exception {
		app.start(null);
		app.menu("Measurement settings");
		app.tap("editText_sampling_rate");
		app.type("2000");
		assertEquals("The sampling rate can be at most 1000 Hz.", ShadowToast.getTextOfLatestToast());
		assertEquals("1000", text(R.id.editText_sampling_rate));
		// 1000 Hz for 20 minutes is 1200000 samples, past the limit of 1048576; 17 minutes is not.
		View ok = views(View.class, R.id.btn_measuredlg_ok).get(0);
		app.tap("editText_experiment_time");
		app.type("20");
		assertEquals("Data count : 1200000", text(R.id.textView_measuredlg_datacount));
		assertFalse(ok.isEnabled());
		app.type("17");
		assertTrue(ok.isEnabled());
		app.item("day");
		app.type("40");
		assertEquals("The measurement time is out of range.", ShadowToast.getTextOfLatestToast());
		assertEquals("31", text(R.id.editText_experiment_time));
		app.tap("editText_sampling_rate");
		app.item("hour");
		app.type("30");
		assertEquals("24", text(R.id.editText_sampling_rate));
		app.type("0"); // no rate: back to 5 Hz
		assertEquals("5", text(R.id.editText_sampling_rate));
		app.tap("Cancel");

		// A cancelled dialog keeps the setting it was opened with.
		app.menu("Measurement settings");
		assertEquals("Data count : 1500", text(R.id.textView_measuredlg_datacount));
	}

	@Test
	public void chartSetChoicesDecideWhereTheNextRunGoes() throws Exception {
		startWithPhoneSensors(app);
		setTouchEvent(app, "radiobtn_event_options_count");
		app.menu("Start measurement"); // the first run goes to a new chart without asking
		app.menu("Record point");
		app.menu("Stop measurement");
		assertEquals(1, charts(app).size());
		app.menu("Start measurement");
		app.back(); // cancelled: no run
		assertEquals(1, project(app).GetActivityCount());

		app.menu("Start measurement");
		app.item("New chart");
		app.menu("Record point");
		app.menu("Stop measurement");
		assertEquals(2, charts(app).size());
		assertEquals(7, charts(app).get(1).mRenderer.getSeriesRendererCount());

		app.menu("Start measurement");
		app.item("Add to the current chart");
		app.menu("Record point");
		app.menu("Stop measurement");
		assertEquals(Arrays.asList("EX1", "EX2", "EX3"), names(app));
		assertEquals(2, charts(app).size());
		assertEquals(14, charts(app).get(1).mRenderer.getSeriesRendererCount());

		app.menu("Start measurement");
		app.item("Continue the last run");
		app.menu("Record point");
		app.menu("Stop measurement");
		assertEquals(3, project(app).GetActivityCount());
		assertEquals(Arrays.asList(1.0, 250.0, 2.0, 250.0), points(project(app).getActivity(2).mSensorDatas.get(3)));

		// A blank chart takes the next run without asking.
		app.tap("add_blank_chart");
		app.item("Bar chart");
		app.menu("Start measurement");
		assertEquals(4, project(app).GetActivityCount());
		assertEquals(3, charts(app).size());
		assertEquals(7, charts(app).get(2).mRenderer.getSeriesRendererCount());
	}

	@Test
	public void touchRunRecordsPointsAtACountANumberOrAText() throws Exception {
		startWithPhoneSensors(app);
		setTouchEvent(app, "radiobtn_event_options_count");
		app.menu("Start measurement");
		app.menu("Record point");
		app.sensor("light", 300);
		app.waitSeconds(1);
		app.menu("Record point");
		app.menu("Stop measurement");
		XYSeries light = project(app).getActivity(0).mSensorDatas.get(3);
		assertEquals("Number", light.getXAxisTitle());
		assertEquals(Arrays.asList(1.0, 250.0, 2.0, 300.0), points(light));

		setTouchEvent(app, "radiobtn_event_options_number");
		app.menu("Start measurement");
		app.item("New chart");
		app.menu("Record point");
		app.tap("OK"); // nothing typed: the dialog says so and stays
		assertEquals("Enter a number.", ShadowToast.getTextOfLatestToast());
		app.type("2.5");
		app.tap("OK");
		app.menu("Record point");
		app.tap("Cancel"); // no point
		app.menu("Stop measurement");
		assertEquals(Arrays.asList(2.5, 300.0), points(project(app).getActivity(1).mSensorDatas.get(3)));

		setTouchEvent(app, "radiobtn_event_options_text");
		app.menu("Start measurement");
		app.item("New chart");
		app.menu("Record point");
		app.type("red");
		app.tap("OK");
		app.menu("Stop measurement");
		light = project(app).getActivity(2).mSensorDatas.get(3);
		assertEquals(Arrays.asList(1.0, 300.0), points(light));
		assertTrue(light.isXTextvalue && light.mXvalueText[0].equals("red"));
		assertDrawn(charts(app).get(2), "red"); // on the x axis
	}

	@Test
	public void tableAndAnalysisOfSevenUnitsAreDrawnWholeAndReadable() throws Exception {
		startWithPhoneSensors(app);
		setTouchEvent(app, "radiobtn_event_options_count");
		app.menu("Start measurement");
		app.menu("Record point");
		app.menu("Record point");
		app.menu("Stop measurement");
		GraphicalView chart = charts(app).get(0);
		assertDrawn(((ViewGroup) chart.getParent()).getChildAt(1), "Acceleration X axis (m/s²)", "Gyroscope Z axis (rad/s)", "-9.80", "250.0");
		press(chart, TOOLBARBUTTON.TBB_ANALYZE);
		final float[] smallest = { Float.MAX_VALUE };
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				smallest[0] = Math.min(smallest[0], paint.getTextSize());
			}
		});
		assertTrue("text size " + smallest[0], smallest[0] >= AChartRes.getInstance().mChartValuesTextSize);
	}

	@Test
	public void programSettingsAreSavedAndReadBackAtTheNextStart() throws Exception {
		app.start(null);
		assertThrows(IllegalArgumentException.class, () -> app.menu("Camera")); // not offered
		app.menu("Settings");
		for (String view : new String[] { "radio_graph_font_40", "check_graph_background_invert", "check_graph_fit_height",
				"check_content_update_on_start", "check_show_camera" }) {
			app.tap(view);
		}
		app.tap("OK");
		app.menu("Camera"); // offered once the setting is on
		app.menu("Camera");
		app.menu("Settings");
		app.tap("check_show_camera");
		app.tap("Cancel");

		// A new process reads them from the settings file.
		ReflectionHelpers.setStaticField(ProgramSetting.class, "_instance", null);
		ProgramSetting read = ProgramSetting.getInstance();
		assertEquals(R.id.radio_graph_font_40, read.getRadioButtonIdFromFontSize());
		assertTrue(read._graphBackgroundColorInvert && !read._graphHeightFit2Screen);
		assertTrue(read._onStart_CheckContentUpdate && read._showCamera);
	}

	@Test
	public void blankChartsAreAddedEditedAndDeleted() throws Exception {
		app.start(null);
		for (String type : new String[] { "Line chart (time)", "XY chart", "Bar chart" }) {
			app.tap("add_blank_chart");
			app.item(type);
		}
		List<GraphicalView> charts = charts(app);
		assertEquals(Arrays.asList(MeasureSetting.ChartType.LINE_TIMEBASED, MeasureSetting.ChartType.LINE_XY, MeasureSetting.ChartType.BAR_XY),
				Arrays.asList(charts.get(0).mChartType, charts.get(1).mChartType, charts.get(2).mChartType));
		GraphicalView chart = charts.get(0);
		assertDrawn(chart, "New data");

		gesture(app, chart, 0, chart.getWidth() / 4f, 10); // the title band
		app.type("Pendulum");
		app.tap("OK");
		gesture(app, chart, 0, chart.getWidth() / 4f, AChartRes.getInstance().mChartTitleTextSize * 4 / 3 + 5); // the explanation band
		app.type("g from the period");
		app.tap("OK");
		assertEquals("Pendulum", chart.mRenderer.getChartTitle());
		assertDrawn(chart, "Pendulum", "g from the period");

		// A long press on the plot asks for a note; a tap on the note edits it.
		float x = chart.getWidth() / 3f;
		float y = chart.getHeight() / 2f;
		gesture(app, chart, ViewConfiguration.getLongPressTimeout() + 100, x, y);
		app.type("start");
		app.tap("OK");
		assertDrawn(chart, "start");
		gesture(app, chart, 0, x + 12, y - 12);
		assertEquals("start", text(R.id.editTextDialogUserInput));
		app.type("release");
		app.tap("OK");
		assertDrawn(chart, "release");
		assertFalse(drawn(chart).contains("start"));

		View table = ((ViewGroup) chart.getParent()).getChildAt(1);
		press(chart, TOOLBARBUTTON.TBB_TABLE);
		assertEquals(View.GONE, table.getVisibility());
		press(chart, TOOLBARBUTTON.TBB_TABLE);
		assertEquals(View.VISIBLE, table.getVisibility());

		press(charts.get(1), TOOLBARBUTTON.TBB_GARBAGE);
		app.tap("Cancel");
		assertEquals(3, charts(app).size());
		press(charts.get(1), TOOLBARBUTTON.TBB_GARBAGE);
		app.tap("OK");
		assertEquals(Arrays.asList(charts.get(0), charts.get(2)), charts(app));

		// A blank of a type shown takes that chart's place; the one added next is the current one.
		app.tap("add_blank_chart");
		app.item("Line chart (time)");
		assertEquals(2, charts(app).size());
		app.tap("add_blank_chart");
		app.item("XY chart");
		ExperimentFragment page = ReflectionHelpers.getField(app.current(), "mExperimentFragment");
		assertEquals(2, page.mChartFragment.getCurrentChartIndex());
	}

	@Test
	public void toolbarReadsMovesZoomsSelectsAnalyzesAndDeletesPoints() throws Exception {
		startWithPhoneSensors(app);
		setTouchEvent(app, "radiobtn_event_options_count");
		app.menu("Start measurement");
		for (int light = 100; light <= 400; light += 100) {
			app.sensor("light", light);
			app.waitSeconds(1);
			app.menu("Record point");
		}
		app.menu("Stop measurement");
		GraphicalView chart = charts(app).get(0);
		XYChart plot = ReflectionHelpers.getField(chart, "mChart"); // where the values are on screen
		drawn(chart);
		float top = plot.getPlotRect().top + 10;
		float middle = plot.getPlotRect().centerY();

		// A tap shows the values at that x; a sideways drag moves the readout.
		gesture(app, chart, 0, plot.toScreenX(2), middle);
		assertDrawn(chart, "Number: 2.00", "Light: 200.0 lx", "Acceleration Y axis: -9.80 m/s²");
		gesture(app, chart, 0, plot.toScreenX(2), middle, plot.toScreenX(3), middle);
		assertDrawn(chart, "Number: 3.00", "Light: 300.0 lx");

		// Move mode: a drag moves the x range; zoom fit fits it to the data again.
		double xMin = plot.getXMin();
		press(chart, TOOLBARBUTTON.TBB_MOVE);
		gesture(app, chart, 0, plot.toScreenX(3), middle, plot.toScreenX(2), middle);
		assertEquals(xMin + 1, chart.mRenderer.getXMin(), 1e-3);
		press(chart, TOOLBARBUTTON.TBB_ZOOM_FIT);
		drawn(chart);
		assertEquals(xMin, plot.getXMin(), 1e-6);

		// A selection from 1.5 to 3.5, confirmed by its check mark, is what analyze measures. Move
		// between two taps on select leaves the second one switching selection on.
		press(chart, TOOLBARBUTTON.TBB_SELECTION);
		press(chart, TOOLBARBUTTON.TBB_MOVE);
		press(chart, TOOLBARBUTTON.TBB_SELECTION);
		gesture(app, chart, 0, plot.toScreenX(1.5), middle, plot.toScreenX(3.5), middle);
		gesture(app, chart, 0, plot.toScreenX(3.5) - 5, top);
		press(chart, TOOLBARBUTTON.TBB_ANALYZE);
		assertTrue(String.join(" ", drawn(chart)).replaceAll(" +", " ").contains("Light min 200.0 max 300.0 avg 250.0 slope 100.000"));

		// A confirmed delete range takes its points out of every series shown, in the project too.
		press(chart, TOOLBARBUTTON.TBB_DELETE);
		gesture(app, chart, 0, plot.toScreenX(2.5), middle, plot.toScreenX(3.5), middle);
		gesture(app, chart, 0, plot.toScreenX(3.5) - 5, top);
		XYSeries light = project(app).getActivity(0).mSensorDatas.get(3);
		assertEquals(Arrays.asList(1.0, 100.0, 2.0, 200.0, 4.0, 400.0), points(light));

		// The setting dialog chooses the series shown.
		press(chart, TOOLBARBUTTON.TBB_SETTING);
		app.item("Light (lx)");
		app.tap("OK");
		assertFalse(light.IsShow || drawn(chart).contains("Light (lx)"));

		// Capture saves the chart as a picture, on a thread of its own.
		press(chart, TOOLBARBUTTON.TBB_CAPTURE);
		for (int i = 0; i < 50 && !String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".png"); i++) {
			app.waitSeconds(0.1);
		}
		File picture = new File(ShadowToast.getTextOfLatestToast());
		assertTrue(picture.getName(), picture.getName().matches("chart_\\d{8}_\\d{6}\\.png") && picture.length() > 0);
	}

	static void startWithPhoneSensors(AppDriver app) throws InterruptedException {
		app.start(null);
		app.menu("Phone sensors");
		app.sensor("accelerometer", 0.5f, -9.8f, 1.25f);
		app.sensor("light", 250f);
		app.waitSeconds(3);
	}

	static void setTouchEvent(AppDriver app, String option) {
		app.menu("Measurement settings");
		app.tap("Touch event");
		app.tap(option);
		app.tap("OK");
	}

	static TeslaProject project(AppDriver app) {
		return ((MainActivity) app.current()).GetTeslaProject();
	}

	static List<String> names(AppDriver app) {
		List<String> names = new ArrayList<>();
		for (TeslaProject.ExprimentActivity activity : project(app).mExpActivitys) {
			names.add(activity.mName);
		}
		return names;
	}

	static List<Double> points(XYSeries series) {
		List<Double> points = new ArrayList<>();
		for (int k = 0; k < series.getItemCount(); k++) {
			points.addAll(Arrays.asList(series.getX(k), series.getY(k)));
		}
		return points;
	}

	/** The plot views of the experiment page's charts, top first (each has its table view after it). */
	static List<GraphicalView> charts(AppDriver app) {
		ViewGroup area = app.current().findViewById(R.id.chartviewfrag_layout_chart_area);
		List<GraphicalView> charts = new ArrayList<>();
		for (int i = 0; i < area.getChildCount(); i += 2) {
			charts.add((GraphicalView) area.getChildAt(i));
		}
		return charts;
	}

	/** Draws the view as the screen does and returns the texts drawn. */
	private static List<String> drawn(View view) {
		final List<String> texts = new ArrayList<>();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		});
		return texts;
	}

	private static void assertDrawn(View view, String... expected) {
		List<String> texts = drawn(view);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList(expected)));
	}

	private void press(GraphicalView chart, TOOLBARBUTTON button) {
		AChartRes res = AChartRes.getInstance();
		int i = button.ordinal(); // the toolbar shows point to setting in this order, two a row
		float left = chart.getWidth() - (res.mToolbarIconWidth * 2 + 10) - 30;
		// near the icon's lower edge, as drawn 10 px down the toolbar
		gesture(app, chart, 0, left + 3 + (i % 2) * (res.mToolbarIconWidth + 3) + res.mToolbarIconWidth / 2f,
				res.mToolbarHorizontalMargin + 10 + (i / 2) * (res.mToolbarIconHeight + 3) + res.mToolbarIconHeight - 2);
	}

	/** A finger on the view as drawn (its toolbar takes its place then): down at the first x, y, held, moved on, lifted. */
	static void gesture(AppDriver app, View view, long holdMs, float... xy) {
		drawn(view);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs + 50));
		for (int i = 0; i < xy.length; i += 2) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		int last = xy.length - 2;
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
		app.idle();
	}

	/** The views of a type with an id on screen, in all windows, the top window's last. */
	static <T extends View> List<T> views(Class<T> type, int id) {
		List<T> out = new ArrayList<>();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			collect(root, type, id, out);
		}
		return out;
	}

	private static <T extends View> void collect(View view, Class<T> type, int id, List<T> out) {
		if (type.isInstance(view) && view.getId() == id && view.isShown()) {
			out.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), type, id, out);
		}
	}

	private static String text(int id) {
		List<TextView> found = views(TextView.class, id);
		return found.get(found.size() - 1).getText().toString();
	}
}
