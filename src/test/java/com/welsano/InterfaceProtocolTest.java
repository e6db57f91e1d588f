/*
 * Drives WELSANO over interface 2 against a StandInInterfaceDevice that listens on
 * SMBLTCPDevice.portnum. openTcp loads the English catalogue, opens the SDK, and switches
 * interfaces; it returns false when nothing listens. close shuts down the SDK before the device.
 * Detect and recognise run inside synchronized(sdk), as their callers do.
 */
package com.welsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;

import com.welsano.data.ScSensorInfo;
import com.welsano.enums.BluetoothType;
import com.welsano.enums.SENSOR_ID_CODE;

import host.StandInInterfaceDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SMBL protocol rules the interface devices rest on, through WELSANO as MainActivity and
 * SensorDetectTimer call it, with the stand-in device (stubs/host) on the TCP interface.
 */
@RunWith(RobolectricTestRunner.class)
public class InterfaceProtocolTest {
	/**
	 * JUnit makes a new instance per test, so each test gets its own device, closed in close.
	 */
	private final StandInInterfaceDevice device = new StandInInterfaceDevice(BluetoothType.NONE);
	private WELSANO sdk;

	@After
	public void close() {
		// The frame test never calls openTcp, so sdk can be null here.
		if (sdk != null) {
			sdk.SMTClose();
		}
		device.close();
	}

	private boolean openTcp() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Recognition maps the ids from the device onto this catalogue, so it must be loaded
		// before the scan.
		assertTrue(WELSANO.loadSensorinfoFromXml("src/main/assets/english/SMBLSensors.xml"));
		sdk = new WELSANO();
		sdk.SMTOpen(ctx, (UsbManager) ctx.getSystemService(Context.USB_SERVICE), null,
				(SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
		return sdk.changeInterface(ctx, 2, 0, null, null);
	}

	@Test
	public void framesCarryCommandLengthAndChecksumBeforeThePayload() {
		// Sends the four bytes from offset 1, leaving out the leading 9.
		SMBLMessage msg = SMBLMessage.createMessage(0x10000028, new byte[] { 9, 1, 2, 3, 4 }, 1, 4);
		// Little-endian ints; the checksum adds every other byte: 0x28 + 0x10 + 4 + 1 + 2 + 3 + 4.
		assertArrayEquals(new byte[] { 0x28, 0, 0, 0x10, 4, 0, 0, 0, 0x46, 0, 0, 0, 1, 2, 3, 4 }, msg.getByteArray());
		// The payload starts at byte 12, after command, length and checksum; reading it
		// little-endian gives 0x04030201.
		assertEquals(0x04030201, SMBLMessage.parsePacket(msg.getByteArray(), msg.length()).getBuffer().getInt(12));
	}

	@Test
	public void tcpConnectFailureIsReportedAsNotConnected() {
		// No device listens, so the interface switch fails and detection reports -2.
		assertFalse(openTcp());
		synchronized (sdk) {
			assertEquals(-2, sdk.SMTDetectSensor());
		}
	}

	@Test
	public void scanMapsEachChannelsIdToItsCatalogueSensor() throws Exception {
		device.setSensor(0, new StandInInterfaceDevice.Sensor("pH", 0x22, 105, 1, 1000));
		device.setSensor(1, new StandInInterfaceDevice.Sensor("unknown id", 0x22, 999, 1, 1));
		device.setSensor(2, new StandInInterfaceDevice.Sensor("no scan entry", 0x30, 100, 1, 1000));
		device.setSensor(3, new StandInInterfaceDevice.Sensor("voltage", 0x22, 100, 1, 1000));
		device.listen(SMBLTCPDevice.portnum);
		assertTrue(openTcp());
		// Ten rounds give every changed channel a chance to be detected and recognised.
		for (int i = 0; i < 10; i++) {
			synchronized (sdk) {
				if (sdk.SMTDetectSensor() == 1) {
					sdk.SMTRecognizeSensor();
				}
			}
		}
		ScSensorInfo[] list = sdk.getSensorList();
		assertEquals(SENSOR_ID_CODE.MBL_PH_005, list[0].uid_code);
		// Channels 1 and 2 have no catalogue match and stay empty.
		assertEquals(null, list[1]);
		assertEquals(null, list[2]);
		assertEquals(SENSOR_ID_CODE.MBL_VOLTAGE_000, list[3].uid_code);
		// Only recognised sensors are counted: 2 of the 4 channels.
		assertEquals(2, sdk.SMTGetConnectSensorCount());
	}

	@Test
	public void anUnansweredCommandTimesOutAfterItsRetries() throws Exception {
		device.listen(SMBLTCPDevice.portnum);
		assertTrue(openTcp());
		assertEquals("20221125", sdk.SMTGetFrimwareVersion());

		// While muted, the device leaves commands unanswered, and the version comes back as "0".
		device.setMute(true);
		long start = System.nanoTime();
		assertEquals("0", sdk.SMTGetFrimwareVersion());
		// Two tries, each waiting the TCP interface's 100 ms
		assertTrue((System.nanoTime() - start) / 1000000 >= 200);

		device.setMute(false);
		// Unmuting restores answers, so a timeout does not leave the connection unusable.
		assertEquals("20221125", sdk.SMTGetFrimwareVersion());
	}
}
