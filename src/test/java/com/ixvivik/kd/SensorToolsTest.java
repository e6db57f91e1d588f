package com.ixvivik.kd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixvivik.kd.host.AppDriver;
import com.main.kdtesla.R;
import com.welsano.WELSANO;
import com.welsano.enums.SENSOR_ID_CODE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The sensor tools of the large snapshot (setting, calibration, zero set, manual, gauge, pressure
 * variant, disconnect, photogate modes) on the stand-in linker's lab sensors: A light, B voltage,
 * C pH, D photogate.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SensorToolsTest {
	private static final String LINKER = "00:11:22:33:44:10";
	private final AppDriver app = new AppDriver();

	@After
	public void close() {
		app.close();
	}

	/** Starts the app, attaches a linker whose sensors take the device steps, connects it and shows the large snapshot. */
	private void connect(String... deviceSteps) throws Exception {
		app.start(null);
		app.attach("freelinker SmartLinkerF-010 " + LINKER);
		for (String step : deviceSteps) {
			app.device(step);
		}
		pickLinker();
		app.doubletap("layout_top_snapshot_small");
		app.waitSeconds(1);
	}

	private void pickLinker() throws Exception {
		app.menu("Bluetooth");
		app.tap("btn_bluetooth_scan");
		app.tap(LINKER);
		app.tap(LINKER);
		app.waitSeconds(2);
	}

	/** The large snapshot shows this unit value, at the latest after two seconds. */
	private void assertShows(String value) throws InterruptedException {
		for (int i = 0; i < 20 && !app.texts().contains("  " + value + "  #unit_text_view"); i++) {
			app.waitSeconds(0.1);
		}
		assertTrue(value + " in " + app.texts(), app.texts().contains("  " + value + "  #unit_text_view"));
	}

	private View dialogView(String tag, int id) {
		Fragment dialog = app.current().getFragmentManager().findFragmentByTag(tag);
		return dialog.getView().findViewById(id);
	}

	private List<String> commands() {
		return app.lastAttached().getMblCommands();
	}

	/** Measures for two seconds; the run's series, one per unit. */
	private List<XYSeries> measure() throws Exception {
		app.menu("Start measurement");
		app.waitSeconds(2);
		app.menu("Stop measurement");
		return ((MainActivity) app.current()).GetTeslaProject().getCurrentActivity().mSensorDatas;
	}

	private MeasureSetting.MEASURE_EVENT_TYPE eventType() {
		return ((MeasureSetting) ReflectionHelpers.getField(app.current(), "mMeasureSetting")).event_type;
	}

	/** Job 1: the setting dialog lists the light sensor's ranges; the one chosen goes to the linker and changes the values. */
	@Test
	public void settingChangesTheRangeOfTheLightSensor() throws Exception {
		connect("A 253.7");
		assertShows("253.7lx");
		app.tap("snapshot_btn_setting_a");
		app.tap("0-60000 lx");
		app.tap("btn_sensorsetup_ok");
		app.waitSeconds(1);
		assertShows("250lx");
	}

	/** Job 2: the calibration dialog follows the live value; each point taken moves the values onto it; reset undoes them. */
	@Test
	public void calibrationTakesPointsAndResets() throws Exception {
		connect("C 7.3");
		app.tap("snapshot_btn_calibration_c");
		app.waitSeconds(1);
		assertTrue(app.texts().contains("  pH 7.30pH  #textView_calibrations_sensorvalue"));
		app.tap("btn_calibration_point2");
		app.waitSeconds(1);
		assertShows("7.00pH");
		app.device("C 4.2");
		app.waitSeconds(1);
		app.tap("btn_calibration_point1");
		app.device("C 5.75");
		app.waitSeconds(1);
		// The line through (4.2, 4) and (7.3, 7).
		assertShows("5.50pH");
		app.tap("btn_calibration_exit");
		app.waitSeconds(1);
		assertShows("5.50pH");

		app.tap("snapshot_btn_calibration_c");
		app.tap("btn_calibration_factory_reset");
		app.waitSeconds(1);
		assertShows("5.75pH");
	}

	/** Job 3: zero set makes the current value the channel's zero. */
	@Test
	public void zeroSetMakesTheCurrentValueZero() throws Exception {
		connect("B 1.5");
		app.tap("snapshot_btn_zeroset_b");
		app.waitSeconds(1);
		assertShows("0.000V");
		app.device("B 2.5");
		app.waitSeconds(1);
		assertShows("1.000V");
	}

	/** Job 4: the manual button opens the sensor's page, unpacked from the manual zip, on the content page. */
	@Test
	public void manualOpensTheSensorsPage() throws Exception {
		connect();
		app.tap("snapshot_btn_manual_c");
		File page = new File(AppGlobalVar.DIR_EXT_SENSOR_MANUAL, "ph_sensor.htm");
		assertTrue(new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).contains("<h1>pH sensor</h1>"));
		WebView web = (WebView) app.current().findViewById(R.id.contents_webview);
		assertTrue(web.isShown());
		assertEquals(Uri.fromFile(page).toString(), web.getUrl());
		assertTrue(app.texts().contains("  | pH sensor"));
	}

	/** Job 5: the gauge shows the channel's live value large. */
	@Test
	public void gaugeShowsTheLiveValue() throws Exception {
		connect("B 1.5");
		app.tap("snapshot_btn_gauge_b");
		List<String> gauge = app.texts().subList(app.texts().indexOf("[dialog]"), app.texts().size());
		assertEquals(Arrays.asList("[dialog]", "  Voltage sensor  #alertTitle", "  1.500V", "  OK  #button1"), gauge);
		app.device("B -2.25");
		app.waitSeconds(1);
		assertTrue(app.texts().contains("  -2.250V"));
		app.tap("OK");
		assertEquals(-1, app.texts().indexOf("[dialog]"));
	}

	/** Job 6: the check box switches a pressure sensor's channel between the two catalogue entries. */
	@Test
	public void pressureSensorSwitchesBetweenItsVariants() throws Exception {
		connect("A pressure", "A 101.3");
		CheckBox variant = (CheckBox) app.current().findViewById(R.id.cb_change_sensor_A);
		assertEquals("Pressure sensor", text(R.id.textView_A_title));
		assertTrue(variant.isShown());
		assertFalse(variant.isChecked());
		assertShows("101.30kPa");

		app.tap("cb_change_sensor_A");
		app.waitSeconds(1);
		assertEquals("Pressure sensor (pulse)", text(R.id.textView_A_title));
		assertTrue(variant.isChecked());
		assertEquals(SENSOR_ID_CODE.MBL_PRESSURE_099, sensorCode(0));
		assertTrue(app.texts().toString(), app.texts().toString().contains("bpm(HR)"));

		app.tap("cb_change_sensor_A");
		app.waitSeconds(1);
		assertEquals(SENSOR_ID_CODE.MBL_PRESSURE_032, sensorCode(0));
		assertShows("101.30kPa");
	}

	/** Job 7: an interface without sensors is disconnected by its own button, a wireless sensor by its channel's. */
	@Test
	public void interfaceAndSensorDisconnect() throws Exception {
		app.start(null);
		app.attach("freelinker SmartLinkerF-010 " + LINKER);
		for (int ch = 0; ch < 4; ch++) {
			app.lastAttached().setSensor(ch, null);
		}
		pickLinker();
		app.doubletap("layout_top_snapshot_small");
		app.tap("button_interface_disconnect");
		assertEquals(app.current().getString(R.string.message_connect_interface), text(R.id.textView_snapshot_large_msg));
		assertEquals("", ((WELSANO) ReflectionHelpers.getField(app.current(), "mSDK")).mInterfacesimpleinfo);

		String[][] sensors = { { "wireless-classic", "SC:TEMP-0001", "00:11:22:33:44:01", "Wireless temperature", "23.5" },
				{ "wireless-ble", "SC:VOLT-0002", "00:11:22:33:44:02", "Wireless voltage", "1.5" } };
		for (String[] sensor : sensors) {
			app.attach(sensor[0] + " " + sensor[1] + " " + sensor[2]);
			app.device(sensor[2] + " " + sensor[4]);
			if (sensor == sensors[0]) {
				app.menu("Bluetooth");
			} else {
				app.tap("button_add_wireless_sensor_large_snapshot");
			}
			app.tap("Scan");
			app.tap(sensor[3] + " -" + sensor[1].substring(8) + " \n" + sensor[1]);
			app.tap(sensor[3] + " -" + sensor[1].substring(8) + " \n" + sensor[1]);
			app.waitSeconds(3);
		}
		assertShows("1.500V");
		app.tap("btn_disconnect_B");
		app.waitSeconds(3);
		assertFalse(app.texts().toString(), app.texts().toString().contains("Wireless voltage"));
		assertShows("23.50°C");
	}

	/** Job 8: the photogate's time mode makes the measurement follow the gate events, numbered. */
	@Test
	public void photogateTimeModeRunsAnEventMeasurement() throws Exception {
		connect("D 250000");
		app.tap("snapshot_btn_setting_d");
		app.tap("Time");
		app.tap("T2");
		app.tap("btn_sensorsetup_ok");
		app.waitSeconds(1);
		assertShows("0.2500s");
		assertEquals(MeasureSetting.MEASURE_EVENT_TYPE.PHOTOGATE_EVENTDRIVEN, eventType());
		app.menu("Measurement settings");
		assertTrue(app.texts().contains("  " + app.current().getString(R.string.label_measure_photogate)));
		app.tap("OK");
		assertEquals(MeasureSetting.MEASURE_EVENT_TYPE.PHOTOGATE_EVENTDRIVEN, eventType());

		XYSeries run = measure().get(3);
		assertEquals("Number", run.getXAxisTitle());
		assertTrue(run.getItemCount() >= 5);
		assertEquals(0.25, run.getY(run.getItemCount() - 1), 1e-9);
		assertTrue(commands().toString(), commands().containsAll(Arrays.asList("s{11,2}", "s{16,1,0,1,0}", "s{16,2,1}")));
	}

	// ---- the rules ----

	/** The system re-creates the app with a dialog open (its process ended in the background): the dialog closes, or answers no one. */
	@Test
	public void dialogsTheSystemRecreatesCloseOrAnswerNoOne() throws Exception {
		connect("A 253.7");
		app.tap("snapshot_btn_setting_a");
		app.recreate();
		app.tap("btn_sensorsetup_ok");
		app.menu("Developer mode");
		app.recreate();
		assertFalse(app.texts().toString().contains("#et_input_value"));
		app.menu("Bluetooth");
		app.recreate();
		assertFalse(app.texts().toString().contains("#btn_bluetooth_scan"));
	}

	/** Each range keeps the value and shows it at the range's resolution. */
	@Test
	public void rangeSelectionKeepsTheValueAtEachRangesResolution() throws Exception {
		connect("A 253.7");
		String[] ranges = { "0-6000 lx", "0-60000 lx", "0-600 lx" };
		String[] shown = { "254lx", "250lx", "253.7lx" };
		for (int i = 0; i < ranges.length; i++) {
			app.tap("snapshot_btn_setting_a");
			app.tap(ranges[i]);
			app.tap("btn_sensorsetup_ok");
			app.waitSeconds(1);
			assertShows(shown[i]);
		}
		// Ranges count from 1; channels B and C hold no ranged sensor and keep 1.
		assertEquals(Arrays.asList("s{21,2,1,1}", "s{21,3,1,1}", "s{21,1,1,1}"), commands().subList(commands().size() - 3, commands().size()));
		// Reopened, the dialog checks the range in use (its buttons' ids are the range indexes).
		app.tap("snapshot_btn_setting_a");
		assertTrue(((RadioButton) dialogView("sensor_setup", 0)).isChecked());
	}

	/** Only the point nearest the live value may be taken; a dialog left without its close button undoes its points. */
	@Test
	public void calibrationOffersTheNearestPointAndUndoesPointsWhenLeftOtherwise() throws Exception {
		connect("C 5.4");
		app.tap("snapshot_btn_calibration_c");
		double[] values = { 5.4, 5.6, 8.4, 8.6, 0 };
		int[] nearest = { 0, 1, 1, 2, 0 };
		int[] buttons = { R.id.btn_calibration_point1, R.id.btn_calibration_point2, R.id.btn_calibration_point3 };
		for (int i = 0; i < values.length; i++) {
			app.device("C " + values[i]);
			app.waitSeconds(1);
			for (int b = 0; b < buttons.length; b++) {
				assertEquals(values[i] + " point " + (b + 1), b == nearest[i], dialogView("sensor_calibration", buttons[b]).isEnabled());
			}
		}
		app.device("C 10.4");
		app.waitSeconds(1);
		app.tap("btn_calibration_point3");
		app.waitSeconds(1);
		assertShows("10.00pH");
		app.back();
		app.waitSeconds(1);
		assertEquals("s{22,3,0}", commands().get(commands().size() - 1));
		assertShows("10.40pH");
	}

	/** The zero offset applies to the measured data as to the snapshot. */
	@Test
	public void zeroOffsetAppliesToTheMeasurement() throws Exception {
		connect("B 1.5");
		app.tap("snapshot_btn_zeroset_b");
		app.device("B 1.25");
		List<XYSeries> run = measure();
		XYSeries voltage = run.get(1);
		assertTrue(voltage.getItemCount() >= 5);
		for (int k = 0; k < voltage.getItemCount(); k++) {
			assertEquals(-0.25, voltage.getY(k), 1e-9);
		}
	}

	/** The photogate's range picks the measurement: time by event number, drop count and velocity by time, gate state by time alone. */
	@Test
	public void photogateModeChoosesTheMeasurement() throws Exception {
		connect("D 1");
		String[] modes = { "Time", "Drop count", "Velocity", "Gate state" };
		MeasureSetting.MEASURE_EVENT_TYPE event = MeasureSetting.MEASURE_EVENT_TYPE.PHOTOGATE_EVENTDRIVEN;
		MeasureSetting.MEASURE_EVENT_TYPE[] types = { event, event, event, MeasureSetting.MEASURE_EVENT_TYPE.TIMEBASED };
		String[] xTitles = { "Number", "Time (s)", "Time (s)", "Time (s)" };
		String[] lastCommand = { "s{16,2,1}", "s{11,2}", "s{11,2}", "s{11,1}" };
		for (int i = 0; i < modes.length; i++) {
			app.tap("snapshot_btn_setting_d");
			app.tap(modes[i]);
			app.tap("btn_sensorsetup_ok");
			app.waitSeconds(1);
			assertEquals(modes[i], types[i], eventType());
			assertEquals(modes[i], lastCommand[i], commands().get(commands().size() - 1));
			app.menu("Start measurement");
			if (i > 0) {
				app.item("New chart");
			}
			app.menu("Stop measurement");
			List<XYSeries> run = ((MainActivity) app.current()).GetTeslaProject().getCurrentActivity().mSensorDatas;
			assertEquals(modes[i], xTitles[i], run.get(3).getXAxisTitle());
		}
	}

	private String text(int id) {
		return ((TextView) app.current().findViewById(id)).getText().toString();
	}

	private SENSOR_ID_CODE sensorCode(int ch) {
		WELSANO sdk = ReflectionHelpers.getField(app.current(), "mSDK");
		return sdk.getSensorList()[ch] == null ? null : sdk.getSensorList()[ch].uid_code;
	}
}
