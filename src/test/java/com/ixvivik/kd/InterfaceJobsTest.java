package com.ixvivik.kd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.ixvivik.kd.host.AppDriver;
import com.ixvivik.kd.host.ShadowStandInUsbDeviceConnection;
import com.main.kdtesla.R;

import host.StandInInterfaceDevice;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The interface devices (Bluetooth linkers, USB, TCP) from the start command, with the stand-in
 * device (stubs/host) presenting a light sensor, a voltage sensor, a pH sensor and a photogate.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InterfaceJobsTest {
	private final AppDriver app = new AppDriver();

	@After
	public void close() {
		app.close();
	}

	/** Scan, pair and pick the device at the address, as a user does in the scan dialog. */
	private void pickLinker(String address) throws Exception {
		app.menu("Bluetooth");
		app.tap("btn_bluetooth_scan");
		app.tap(address);
		app.tap(address);
		app.waitSeconds(2);
	}

	private String text(int id) {
		return ((TextView) app.current().findViewById(id)).getText().toString();
	}

	/** Sets the lab sensors' values and checks the small snapshot and a two-second measurement. */
	private void assertSnapshotAndMeasurement(String interfaceInfo) throws Exception {
		app.device("A 250");
		app.device("B 1.5");
		app.device("C 7.25");
		app.device("D 1");
		app.waitSeconds(2);
		assertEquals(interfaceInfo, text(R.id.layout_device_info_text));
		assertArrayEquals(new String[] { "Light\n250.0lx", "Voltage\n1.500V", "pH\n7.25pH", "Photogate\n1" },
				new String[] { text(R.id.textView_snapshot_values_sa), text(R.id.textView_snapshot_values_sb),
						text(R.id.textView_snapshot_values_sc), text(R.id.textView_snapshot_values_sd) });

		app.menu("Start measurement");
		app.waitSeconds(2);
		app.menu("Stop measurement");
		List<XYSeries> data = ((MainActivity) app.current()).GetTeslaProject().getCurrentActivity().mSensorDatas;
		double[] expected = { 250, 1.5, 7.25, 1 };
		assertEquals(4, data.size());
		for (int i = 0; i < 4; i++) {
			XYSeries series = data.get(i);
			// 5 samples a second (the default setting), the first at 0 s
			assertTrue(series.getTitle(), series.getItemCount() >= 5);
			assertEquals(0.2 * (series.getItemCount() - 1), series.getX(series.getItemCount() - 1), 1e-9);
			for (int k = 0; k < series.getItemCount(); k++) {
				assertEquals(series.getTitle(), expected[i], series.getY(k), 1e-9);
			}
		}
	}

	@Test
	public void scanPicksAndConnectsEachLinkerKindAndAFailedOneComesBackToTheDialog() throws Exception {
		app.start(null);
		app.attach("freelinker FreeLinker-009 00:11:22:33:44:09 off");
		app.menu("Bluetooth");
		app.tap("00:11:22:33:44:09");
		app.waitSeconds(2);
		// The dialog stays, says so and offers the devices again.
		assertTrue(app.texts().contains("  " + app.current().getString(R.string.bluetooth_connect_fail) + "  #text_title_bluetooth"));
		app.tap("btn_bluetooth_exit");

		String[][] kinds = { { "freelinker", "FreeLinker-001", "FreeLinker" }, { "freelinker2", "FreeLinker2-002", "FreeLinker2" },
				{ "max_cube_tab_plus", "FreeLinker2-003", "MAX CUBE TAB PLUS" }, { "sensorbox", "SmartSensorBox-004", "SmartSensorBox" },
				{ "smartcart", "SmartCart-005", "SmartCart" }, { "kd_weather", "KD-Weather-006", "KD Weather" },
				{ "smartlinker", "SmartLinker-007", "SmartLinker" } };
		for (int i = 0; i < kinds.length; i++) {
			String address = "00:11:22:33:44:0" + (i + 1);
			app.attach(kinds[i][0] + " " + kinds[i][1] + " " + address);
			pickLinker(address);
			// The dialog closed, and the interface reports its kind (decoded from its version) and firmware.
			assertEquals(kinds[i][0], kinds[i][2] + "(BT)\n(20221125)", text(R.id.layout_device_info_text));
			assertEquals(-1, app.texts().indexOf("[dialog]"));
			app.menu("Disconnect");
		}
	}

	@Test
	public void linkerSensorsAreDetectedSnapshotAndMeasured() throws Exception {
		app.start(null);
		app.attach("freelinker SmartLinkerF-010 00:11:22:33:44:10");
		pickLinker("00:11:22:33:44:10");
		assertSnapshotAndMeasurement("FreeLinker(BT)\n(20221125)");
		// The photogate got its gate mode over the linker's MBL commands when the measurement started.
		assertTrue(app.lastAttached().getMblCommands().contains("s{11,1}"));
	}

	@Test
	public void olderFirmwareIsUpdatedWithTheDeviceNumberAndByTheDevicesSide() throws Exception {
		app.start(null);
		app.attach("freelinker2 FreeLinker2-001 00:11:22:33:44:55");
		app.device("firmware 20200612");
		pickLinker("00:11:22:33:44:55");
		app.tap("Update");
		app.type("7");
		app.tap("OK");
		app.waitSeconds(8);
		assertEquals(app.current().getString(R.string.firmware_update_done), ShadowToast.getTextOfLatestToast());
		byte[] expected = Files.readAllBytes(Paths.get("src/main/assets/freelinker2_firmware.bin"));
		expected[59736] = '0';
		expected[59737] = '0';
		expected[59738] = '7';
		assertArrayEquals(expected, app.lastAttached().getFirmwareImage());

		// A SmartLinker with two firmware images takes the one for the side its init reports.
		app.menu("Disconnect");
		app.attach("smartlinker SmartLinker-002 00:11:22:33:44:56");
		app.device("firmware 1000");
		app.lastAttached().setFirmwareSide(1);
		pickLinker("00:11:22:33:44:56");
		app.tap("Update");
		app.waitSeconds(3);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/smartlinker_frimware_b.bin")), app.lastAttached().getFirmwareImage());
	}

	@Test
	public void usbInterfaceAsksPermissionThenConnectsOverItsBulkEndpoints() throws Exception {
		app.start(null);
		UsbManager usb = (UsbManager) app.current().getSystemService(Context.USB_SERVICE);
		// Vendor and product ids the app does not know: no permission is asked.
		app.attach("usb 0x1234 0x5678");
		app.waitSeconds(2);
		assertEquals(app.current().getString(R.string.message_connect_interface), text(R.id.textView_snapshot_small_msg));

		app.attach("usb 0x0483 0x5740");
		app.waitSeconds(2);
		UsbDevice device = usb.getDeviceList().get("/dev/bus/usb/001/003");
		assertTrue(usb.hasPermission(device));
		assertSnapshotAndMeasurement("FreeLinker2(USB)\n(20221125)");
		// Frames went out through the data interface's bulk OUT endpoint, not its interrupt one.
		assertEquals(0x01, ShadowStandInUsbDeviceConnection.lastOutEndpoint(device).getAddress());
	}

	@Test
	public void tcpInterfaceConnectsOnceItListens() throws Exception {
		app.start(null);
		app.menu("TCP");
		app.waitSeconds(1);
		assertEquals(app.current().getString(R.string.message_connect_interface), text(R.id.textView_snapshot_small_msg));

		app.attach("tcp");
		app.waitSeconds(2);
		assertSnapshotAndMeasurement("TCP\n(20221125)");
	}
}
