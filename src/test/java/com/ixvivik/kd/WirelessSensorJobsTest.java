package com.ixvivik.kd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.ixvivik.kd.host.AppDriver;
import com.main.kdtesla.R;

import java.util.List;

import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Wireless sensors (stand-ins over classic Bluetooth and BLE) as a user connects, adds, disconnects
 * and calibrates them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WirelessSensorJobsTest {
	private final AppDriver app = new AppDriver();

	@After
	public void close() {
		app.close();
	}

	/**
	 * Attaches a sensor and opens the scan dialog (open); the scan finds the sensor, the first tap
	 * on its row pairs it, the second connects it.
	 */
	private void connect(Runnable open, String kind, String name, String address, String values) throws Exception {
		// attach must come first: device() finds a wireless sensor by address only after attach
		// has put it in the driver's map.
		app.attach(kind + " " + name + " " + address);
		app.device(address + " " + values);
		open.run();
		// The driver's idle loop sees the adapter discovering, broadcasts each findable device and
		// finishes the discovery at once.
		app.tap("Scan");
		app.tap(name);
		// The first tap asked for a bond, which the host reported as a bond-state broadcast while
		// idling; this second tap on the now paired row connects.
		app.tap(name);
		// Three seconds of app time, in 100 ms steps, let the link settle and the first readings
		// reach the snapshot.
		app.waitSeconds(3);
	}

	/** Measures for 4 s, the first value changing after 2 s; the run's series, one per unit. */
	private List<XYSeries> measure(String address, String later) throws Exception {
		app.menu("Start measurement");
		app.waitSeconds(2);
		app.device(address + " " + later);
		app.waitSeconds(2);
		app.menu("Stop measurement");
		// Example: values 23.5, then 24.25 after two seconds, give a series starting at 23.5 and
		// ending at 24.25.
		return ((MainActivity) app.current()).GetTeslaProject().getCurrentActivity().mSensorDatas;
	}

	private static void assertRun(XYSeries run, double first, double last) {
		int n = run.getItemCount();
		// Four seconds of measuring must give at least ten points.
		assertTrue("points " + n, n >= 10);
		assertEquals(first, run.getY(0), 1e-4);
		assertEquals(last, run.getY(n - 1), 1e-4);
		double step = run.getX(1) - run.getX(0);
		// The x values must be evenly spaced: with a step of 0.1 and 40 points, the last x must be
		// x(0) + 3.9.
		assertEquals(run.getX(0) + step * (n - 1), run.getX(n - 1), 1e-6);
	}

	private String text(int id) {
		return ((TextView) app.current().findViewById(id)).getText().toString();
	}

	@Test
	public void classicSensorAsTheInterfaceShowsItsValuesAndMeasures() throws Exception {
		app.start(null);
		connect(() -> app.menu("Bluetooth"), "wireless-classic", "SC:TEMP-0001", "00:11:22:33:44:01", "23.5");
		assertEquals("Temperature\n23.50°C", text(R.id.textView_snapshot_values_sa));

		assertRun(measure("00:11:22:33:44:01", "24.25").get(0), 23.5, 24.25);
		app.doubletap("layout_top_snapshot_small");
		// The large title keeps the number after the dash in the Bluetooth name; the next test
		// checks a name without one.
		assertEquals("Wireless temperature-0001", text(R.id.textView_A_title));
	}

	@Test
	public void aSensorNamedWithoutADashIsListedAndTitledByItsKind() throws Exception {
		app.start(null);
		// The row of a scan that finds nothing leaves the scan button on.
		app.menu("Bluetooth");
		app.tap("Scan");
		app.tap("No devices found");
		// tap reports "is disabled" only for a disabled view, so this checks the scan button is
		// still enabled.
		assertFalse(app.tap("Scan").contains("is disabled"));
		// Closes the scan dialog so connect can open it again from the menu.
		app.back();
		connect(() -> app.menu("Bluetooth"), "wireless-classic", "SC:TEMP", "00:11:22:33:44:05", "23.5");
		assertEquals("Temperature\n23.50°C", text(R.id.textView_snapshot_values_sa));
		app.doubletap("layout_top_snapshot_small");
		assertEquals("Wireless temperature", text(R.id.textView_A_title));
	}

	@Test
	public void bleSensorAsTheInterfaceShowsItsValuesAndMeasures() throws Exception {
		app.start(null);
		connect(() -> app.menu("Bluetooth"), "wireless-ble", "SC:HUMI-0002", "00:11:22:33:44:02", "45.5 21.3");
		assertEquals("Humidity\n45.5% 21.3°C ", text(R.id.textView_snapshot_values_sa));

		List<XYSeries> run = measure("00:11:22:33:44:02", "50 22");
		assertRun(run.get(0), 45.5, 50);
		// The BLE humidity sensor reports two values, humidity then temperature, so the run holds
		// one series for each, in that order.
		assertRun(run.get(1), 21.3, 22);
	}

	@Test
	public void sensorsAreAddedUpToFourAndOneDisconnectsWhileTheOthersGoOn() throws Exception {
		app.start(null);
		Runnable addSmall = () -> app.tap("button_add_wireless_sensor_small_snapshot");
		connect(() -> app.menu("Bluetooth"), "wireless-classic", "SC:TEMP-0001", "00:11:22:33:44:01", "23.5");
		connect(addSmall, "wireless-ble", "SC:VOLT-0002", "00:11:22:33:44:02", "1.5");
		connect(addSmall, "wireless-classic", "SC:HUMI-0003", "00:11:22:33:44:03", "45.5 21.3");
		// A snapshot shows what the sensors answered to the one before.
		app.waitSeconds(2);
		assertEquals("Voltage\n1.500V", text(R.id.textView_snapshot_values_sb));
		assertEquals("Humidity\n45.5% 21.3°C ", text(R.id.textView_snapshot_values_sc));

		app.doubletap("layout_top_snapshot_small");
		// Channel B holds the voltage sensor, the second one connected.
		app.tap("btn_disconnect_B");
		app.device("00:11:22:33:44:01 25");
		app.device("00:11:22:33:44:03 50 22");
		// Only the two sensors still connected get new values, and both must show on the large
		// snapshot.
		app.waitSeconds(3);
		String screen = app.texts().toString();
		assertFalse(screen, screen.contains("Wireless voltage-0002"));
		assertTrue(screen, screen.contains("25.00°C") && screen.contains("50.0%(RH)"));

		// The freed channel B, then the last free one; with four no more can be added.
		Runnable addLarge = () -> app.tap("button_add_wireless_sensor_large_snapshot");
		connect(addLarge, "wireless-ble", "SC:MOTI-0004", "00:11:22:33:44:04", "0.5");
		connect(addLarge, "wireless-classic", "SC:VOLT-0005", "00:11:22:33:44:05", "3.3");
		assertEquals("Wireless motion-0004", text(R.id.textView_B_title));
		assertEquals("Wireless voltage-0005", text(R.id.textView_D_title));
		assertTrue(app.texts().toString().contains("0.500m(d)"));
		// With A to D all taken, the add button is hidden.
		assertEquals(View.INVISIBLE, app.current().findViewById(R.id.button_add_wireless_sensor_large_snapshot).getVisibility());
	}

	@Test
	public void theLastSensorDisconnectedTakesTheAddButtonAway() throws Exception {
		app.start(null);
		connect(() -> app.menu("Bluetooth"), "wireless-classic", "SC:TEMP-0001", "00:11:22:33:44:01", "23.5");
		app.doubletap("layout_top_snapshot_small");
		app.tap("btn_disconnect_A");
		app.waitSeconds(3);
		assertEquals(View.INVISIBLE, app.current().findViewById(R.id.button_add_wireless_sensor_large_snapshot).getVisibility());
	}

	@Test
	public void developerDialogSetsAndResetsTheSensorsCalibration() throws Exception {
		// As a pass of the gate leaves it: the stored preference, and the flag the app reads from it at its start.
		SharedPreferences setting = RuntimeEnvironment.getApplication().getSharedPreferences(AppGlobalVar.SHARED_PREFERENCES_KEY_SETTING,
				Context.MODE_PRIVATE);
		setting.edit().putBoolean(AppGlobalVar.SHARED_PREFERENCES_KEY_SETTING_DEVELOPER, true).commit();
		AppGlobalVar.isCheckDeveloper = true;
		app.start(null);
		connect(() -> app.menu("Bluetooth"), "wireless-classic", "SC:TEMP-0001", "00:11:22:33:44:01", "23.5");
		app.doubletap("layout_top_snapshot_small");
		app.tap("snapshot_btn_develop_a");
		// The developer button of channel A opens a dialog naming the connected sensor.
		assertTrue(app.texts().contains("  Wireless temperature  #tv_sensorName"));

		app.type("1.25");
		app.tap("bt_value_setting");
		app.waitSeconds(1);
		// One decimal reaches the sensor.
		assertEquals(1.2f, app.wirelessSensor("00:11:22:33:44:01").userCalibration(), 0);
		app.tap("bt_value_reset");
		app.waitSeconds(1);
		// After a reset the sensor holds no user calibration at all.
		assertNull(app.wirelessSensor("00:11:22:33:44:01").userCalibration());
	}

	@Test
	public void theDeveloperGateRefusesAWrongPassword() {
		app.start(null);
		app.menu("Developer mode");
		app.type("letmein");
		app.tap("OK");
		assertTrue(app.texts().contains("[toast] Wrong password."));
		assertFalse(AppGlobalVar.isCheckDeveloper);
		// A wrong password must leave both the in-memory flag and the stored preference false.
		assertFalse(AppGlobalVar.getSharedPreferencesBool(app.current(), AppGlobalVar.SHARED_PREFERENCES_KEY_SETTING_DEVELOPER));
	}
}
