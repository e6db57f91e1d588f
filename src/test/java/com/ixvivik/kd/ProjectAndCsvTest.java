/*
 * Tests saving and opening projects and exporting CSV, driving an AppDriver through the static
 * helpers of MeasureAndChartTest (startWithPhoneSensors, setTouchEvent, charts, gesture, names,
 * points). Most tests build the same two runs with measureTwoTouchRuns, then compare the project
 * after a round trip with values() and assertLayout(). The ProgramSetting singleton is cleared
 * before and after each test, so each test reads its settings again from files.
 */
package com.ixvivik.kd;

import static com.ixvivik.kd.MeasureAndChartTest.*;
import static org.junit.Assert.*;

import android.webkit.WebView;
import android.widget.CheckBox;

import com.ixvivik.kd.host.AppDriver;
import com.main.kdtesla.R;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipInputStream;

import org.achartengine.GraphicalView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Saving and opening projects and exporting their data as CSV, through the menu and the document
 * picker, driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProjectAndCsvTest {
	/**
	 * Each test gets its own directory for the .tpj, .csv and .zip files, which JUnit deletes
	 * afterwards.
	 */
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Not final: the save test closes this driver and replaces it to start the app again with a
	 * file, and close() then closes the replacement.
	 */
	private AppDriver app = new AppDriver();

	/** The settings outlive an app in this process: each test starts from those in its own files. */
	@Before
	public void readSettingsAgain() {
		// With the field null, the next getInstance() builds the settings again from what is on
		// disk.
		ReflectionHelpers.setStaticField(ProgramSetting.class, "_instance", null);
	}

	@After
	public void close() {
		app.close();
		readSettingsAgain();
	}

	@Test
	public void savedProjectOpensWithItsActivitiesValuesAndChartLayout() throws Exception {
		startWithPhoneSensors(app);
		measureTwoTouchRuns();
		GraphicalView first = charts(app).get(0);
		gesture(app, first, 0, first.getWidth() / 4f, 10); // the title band
		app.type("Light");
		app.tap("OK");
		app.tap("add_blank_chart");
		app.item("Bar chart");
		String lesson = new File("stubs/host/site/store/details.html").toURI().toString().replace("file:/", "file:///");
		app.menu("Content");
		app.tap("imageButton_open");
		app.tap("btn_content_menu_web_url");
		app.type(lesson);
		// android:id/button1 is the positive button of an AlertDialog.
		app.tap("android:id/button1");
		app.menu("Experiment");
		// Taken before saving, so the later EX3 run cannot change what the opened project is
		// compared with.
		List<List<Double>> values = values();
		String file = folder.getRoot() + "/light.tpj";
		app.menu("Save project");
		app.pick(file);
		assertEquals("The project was saved.", ShadowToast.getTextOfLatestToast());

		// This changes the project after saving, so opening the file must replace it rather than
		// leave it as it is.
		app.menu("Start measurement"); // fills the blank chart: EX3
		app.menu("Open project");
		app.pick(file);
		assertEquals(Arrays.asList("EX1", "EX2"), names(app));
		assertEquals(values, values());
		// The blank chart and the EX3 run added after saving are gone: only the two saved charts
		// come back.
		assertLayout();
		assertEquals(first.getHeight(), charts(app).get(0).getHeight());
		// The next run draws on the current chart, not on those the run before the opening filled.
		app.menu("Start measurement");
		app.item("Add to the current chart");
		app.menu("Record point");
		app.type("blue");
		app.tap("OK");
		// The last chart is the one drawing this run.
		assertTrue(charts(app).get(charts(app).size() - 1).mIsMeasureRun);
		app.menu("Stop measurement");

		// A file browser opens it at the start.
		app.close();
		app = new AppDriver();
		app.start(file);
		assertEquals(Arrays.asList("EX1", "EX2"), names(app));
		assertEquals(values, values());
		assertLayout();
		assertEquals(lesson, content().getUrl());
	}

	@Test
	public void csvHoldsEachActivityAndTheZipHoldsThatCsv() throws Exception {
		startWithPhoneSensors(app);
		app.doubletap("layout_top_snapshot_small");
		// performClick toggles each unit, so only unit 3, light, stays enabled, and the CSV has
		// one value column.
		for (int unit : new int[] { 0, 1, 2, 4, 5, 6 }) { // all but the light
			views(CheckBox.class, R.id.unit_enabled_checkbox).get(unit).performClick();
		}
		measureTwoTouchRuns();
		// Each activity gives its name, a blank line, a header of Index, the x title and each
		// enabled unit, one row per point, then four blank lines; counts print as 1.00, and the
		// text run prints its text as x.
		String csv = "EX1\n\n Index ,Number,Light(lx),\n1,1.00,250.0,\n2,2.00,300.0,\n\n\n\n\n"
				+ "EX2\n\n Index ,red,Light(lx),\n1,red,300.0,\n\n\n\n\n";

		File file = new File(folder.getRoot(), "light.csv");
		app.menu("Export CSV");
		app.pick(file.getPath());
		waitForExport();
		assertEquals("Exported: " + file, ShadowToast.getTextOfLatestToast());
		assertEquals(csv, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		File zip = new File(folder.getRoot(), "light.zip");
		app.menu("Export CSV as zip");
		app.pick(zip.getPath());
		waitForExport();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			// The zip holds just one entry, named after the zip with .csv, whose content matches
			// the plain export.
			assertEquals("light.csv", in.getNextEntry().getName());
			assertEquals(csv, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertNull(in.getNextEntry());
		}
	}

	@Test
	public void cancelledPickerOrAFileThatIsNoProjectChangesNothing() throws Exception {
		startWithPhoneSensors(app);
		measureTwoTouchRuns();
		TeslaProject project = project(app);
		List<GraphicalView> charts = charts(app);
		for (String action : new String[] { "Save project", "Open project", "Export CSV", "Export CSV as zip" }) {
			app.menu(action);
			app.pick("cancel");
		}
		// No toast and no dialog after four cancelled pickers shows that none of the four actions
		// ran.
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(app.texts().contains("[dialog]"));

		File notAProject = folder.newFile("notes.tpj");
		// Plain text, not a serialized project, so reading it fails.
		Files.write(notAProject.toPath(), "EX1".getBytes(StandardCharsets.UTF_8));
		app.menu("Open project");
		app.pick(notAProject.getPath());
		assertEquals("The project could not be opened.", ShadowToast.getTextOfLatestToast());
		// The same object, so the failed open did not replace the project.
		assertSame(project, project(app));
		assertEquals(charts, charts(app));
		assertEquals(Arrays.asList("EX1", "EX2"), names(app));
	}

	@Test
	public void runAfterOpeningAProjectIsNamedApartFromItsActivities() throws Exception {
		// A project from elsewhere whose activities are not in order of their names.
		TeslaProject elsewhere = new TeslaProject();
		elsewhere.newActivity();
		elsewhere.newActivity();
		// Named in reverse order, so the name of the last activity (EX3) is not the highest one.
		elsewhere.getActivity(0).mName = "EX4";
		elsewhere.getActivity(1).mName = "EX3";
		File file = folder.newFile("elsewhere.tpj");
		// Java serialization of the project, which "Open project" then reads back.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(elsewhere);
		}
		startWithPhoneSensors(app);
		app.menu("Open project");
		app.pick(file.getPath());
		setTouchEvent(app, "radiobtn_event_options_count");
		app.menu("Start measurement");
		// The run is named EX5, one above the highest number: counting the activities would give
		// EX3, and following the last one would give EX4, and both names are already taken.
		assertEquals(Arrays.asList("EX4", "EX3", "EX5"), names(app));
	}

	/** EX1: light 250 and 300 at the counts 1 and 2; EX2 in a new chart: light 300 at the text "red". */
	private void measureTwoTouchRuns() throws Exception {
		setTouchEvent(app, "radiobtn_event_options_count");
		app.menu("Start measurement");
		app.menu("Record point");
		app.sensor("light", 300);
		app.waitSeconds(1);
		app.menu("Record point");
		app.menu("Stop measurement");
		setTouchEvent(app, "radiobtn_event_options_text");
		app.menu("Start measurement");
		app.item("New chart");
		app.menu("Record point");
		app.type("red");
		app.tap("OK");
		app.menu("Stop measurement");
	}

	/**
	 * Flattens every series of every activity into x, y lists, in project order.
	 */
	private List<List<Double>> values() {
		List<List<Double>> values = new ArrayList<>();
		for (TeslaProject.ExprimentActivity activity : project(app).mExpActivitys) {
			for (int i = 0; i < activity.mSensorDatas.size(); i++) {
				values.add(points(activity.mSensorDatas.get(i)));
			}
		}
		return values;
	}

	/** The two charts as saved; the blank chart is not kept. */
	private void assertLayout() {
		List<GraphicalView> charts = charts(app);
		assertEquals(2, charts.size());
		assertEquals("Light", charts.get(0).mRenderer.getChartTitle());
		assertEquals(7, charts.get(0).mRenderer.getSeriesRendererCount());
		assertEquals(7, charts.get(1).mRenderer.getSeriesRendererCount());
		assertEquals(MeasureSetting.ChartType.LINE_TIMEBASED, charts.get(1).mChartType);
	}

	private WebView content() {
		return app.current().findViewById(R.id.contents_webview);
	}

	/** The export runs on a thread of its own, behind a progress dialog. */
	private void waitForExport() throws Exception {
		// Polls in steps of 0.1 s for at most 5 s of app time while a dialog is shown; reaching
		// the limit is not a failure here, but the assertions that follow fail.
		for (int i = 0; i < 50 && app.texts().contains("[dialog]"); i++) {
			app.waitSeconds(0.1);
		}
	}
}
