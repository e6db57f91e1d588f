package com.welsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;

import com.ixvivik.kd.host.WirelessRadio;
import com.welsano.WirelessSensorMessage.Command;
import com.welsano.data.ScScanInfo;
import com.welsano.data.ScSensorInfo;
import com.welsano.data.ScanDetectValue;
import com.welsano.enums.BluetoothType;
import com.welsano.enums.SENSOR_ID_CODE;
import com.welsano.wireless_connection.WirelessConnection;

import host.StandInWirelessSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the wireless sensor jobs: radio frames, value layouts per kind, channel slots, motion times. */
@RunWith(RobolectricTestRunner.class)
public class WirelessSensorRulesTest {

	/** "{{" + Base64 (no padding) of command, data 1..10 and the byte sum of bytes 0..10 + "}}". */
	private static byte[] frame(int... body) {
		byte[] b = new byte[12];
		for (int i = 0; i < body.length; i++) {
			b[i] = (byte) body[i];
		}
		for (int i = 0; i < 11; i++) {
			b[11] += b[i];
		}
		return ("{{" + Base64.getEncoder().withoutPadding().encodeToString(b) + "}}").getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void framesCarryAByteSumInBase64BetweenBracesAndBadOnesAreDropped() {
		// Requests put their data big-endian from byte 1: the measure interval, the calibration value.
		assertArrayEquals(frame('M', 0, 50), new WirelessSensorMessage(Command.REQ_MEASURE, (short) 50).getByteArray());
		assertArrayEquals(frame('C', 0xBF, 0xC0, 0, 0), new WirelessSensorMessage(Command.REQ_USER_CALIBRATION, -1.5f).getByteArray());

		// Replies: data from byte 2, little-endian. Keep-alive zeros, a wrong sum and a wrong length are skipped.
		byte[] snapshot = frame('s', 0, 0, 0, 0xBC, 0x41);
		byte[] badSum = frame('n', 0, 'w', 'l');
		badSum[5] ^= 0x01;
		byte[] stream = concat(new byte[20], snapshot, badSum, "{{c2hvcnQ}}".getBytes(StandardCharsets.US_ASCII),
				frame('n', 0, 'w', 'l', '1', '0', '0', 't'));
		WirelessSensorMessage.WirelessSensorMessageRecvParser parser = new WirelessSensorMessage.WirelessSensorMessageRecvParser(1024);
		parser.pushBytes(stream, 0, stream.length);
		WirelessSensorMessage first = parser.createFromRecvBuffer();
		assertEquals(Command.ACK_SNAPSHOT, first.Cmd);
		assertEquals(23.5f, ((ByteBuffer) first.Params[1]).getFloat(), 0);
		assertNull(parser.createFromRecvBuffer());
		assertNull(parser.createFromRecvBuffer());
		WirelessSensorMessage name = parser.createFromRecvBuffer();
		assertEquals(Command.ACK_NAME, name.Cmd);
		assertEquals("wl100t", ((String) name.Params[1]).trim());
		assertNull(parser.createFromRecvBuffer());
	}

	private static byte[] concat(byte[]... parts) {
		ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] p : parts) all.put(p);
		return all.array();
	}

	/** Values come as float32 or int16 per kind, scaled by 10000 (the fourth energy value by 1000000). */
	@Test
	public void valuesDecodePerSensorKindAndTheCatalogueAgrees() {
		WirelessConnection connection = new WirelessConnection(null, 0, null);
		Object[][] cases = {
				{SENSOR_ID_CODE.WIRELESS_TEMPERATURE_100, le().putFloat(23.5f), new double[] {235000}},
				{SENSOR_ID_CODE.WIRELESS_HUMIDITY_117, le().putShort((short) 455).putShort((short) -12), new double[] {4550000, -120000}},
				{SENSOR_ID_CODE.WIRELESS_ENERGE_131, le().putShort((short) 1).putShort((short) 2).putShort((short) 3).putShort((short) 4),
						new double[] {10000, 20000, 30000, 4000000}},
		};
		for (Object[] c : cases) {
			connection.SetSensorConnect((SENSOR_ID_CODE) c[0]);
			double[] expected = (double[]) c[2];
			assertEquals(c[0].toString(), expected.length, connection.getSensorValuesfrombuffer(((ByteBuffer) c[1]).flip()));
			assertArrayEquals(c[0].toString(), expected, Arrays.copyOf(connection.mSensorDoubleValue, expected.length), 0);
		}

		// The scan at 0x44 knows each presented kind by its detect code, and reads as many values as it sends.
		assertTrue(WELSANO.loadSensorinfoFromXml("src/main/assets/english/SMBLSensors.xml"));
		int kinds = 0;
		for (ScScanInfo scan : WELSANO.SMBLSensorInfos.ScanList) {
			for (ScanDetectValue detect : scan.DetectList) {
				ScSensorInfo info = detect.sensorInfo;
				if (scan.nsccAddress == WirelessDevice.WIRELESS_SENSOR_SLAVEADDRESS) {
					kinds++;
					assertEquals(WirelessDevice.WLSensorUtil.getSensorDetectcode(info.uid_code), detect.nminV);
					connection.SetSensorConnect(info.uid_code);
					assertEquals(info.uid_code.toString(), connection.unitCount, info.SCCAccess.unitAccessList.size());
				}
			}
		}
		assertEquals(StandInWirelessSensor.WLNAMES.size(), kinds);
	}

	private static ByteBuffer le() {
		return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Sensors take the lowest free slot of four; a disconnect frees its slot and keeps the others. */
	@Test
	public void slotsFillLowestFirstUpToFourAndADisconnectFreesOne() {
		Context ctx = RuntimeEnvironment.getApplication();
		WirelessDevice device = new WirelessDevice(ctx, null, "00:00:00:00:00:00", BluetoothType.WIRELESS_SENSOR.Value, "SC:TEMP-0000");
		String[] addresses = new String[5];
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = "00:00:00:00:00:0" + (i + 1);
			// LE sensors that were never paired: the slot is taken, no link is opened.
			shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addresses[i])).setType(BluetoothDevice.DEVICE_TYPE_LE);
		}
		for (int i = 0; i < 4; i++) {
			assertTrue(device.addSensorEnabled());
			assertEquals(i, device.addSensor(addresses[i]));
		}
		assertFalse(device.addSensorEnabled());
		assertEquals(-1, device.addSensor(addresses[4]));

		device.disconnectIndividualSensor(1);
		assertTrue(device.addSensorEnabled());
		assertEquals(Arrays.asList(addresses[0], addresses[2], addresses[3]), device.getConnectedSensorAddressList());
		assertEquals(1, device.addSensor(addresses[4]));
		assertEquals(addresses[4], device.getWirelessConnections()[1].getDeviceAddress());
	}

	/** A motion sensor sends distances; each gives distance, speed and acceleration, all with the sample's time. */
	@Test
	public void motionValuesTakeTheirSampleTime() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		assertTrue(WELSANO.loadSensorinfoFromXml("src/main/assets/english/SMBLSensors.xml"));
		WirelessRadio radio = new WirelessRadio();
		StandInWirelessSensor sensor = new StandInWirelessSensor("wl106m", "v100");
		sensor.setValues(0.5);
		radio.classic(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:06"), sensor);
		WELSANO sdk = new WELSANO();
		sdk.SMTOpen(ctx, (UsbManager) ctx.getSystemService(Context.USB_SERVICE), null, (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
		sdk.changeInterface(ctx, 3, BluetoothType.WIRELESS_SENSOR.Value, "00:11:22:33:44:06", "SC:MOTI-0006");
		for (int i = 0; i < 50 && sdk.SMTGetConnectSensorCount() < 1; i++) {
			synchronized (sdk) {
				if (sdk.SMTDetectSensor() == 1) sdk.SMTRecognizeSensor();
			}
			Thread.sleep(100);
		}
		assertEquals(SENSOR_ID_CODE.WIRELESS_MOTION_106, sdk.getSensorList()[0].uid_code);
		synchronized (sdk) {
			assertTrue(sdk.SMTMeasureStart(0x01, 50000, 0, false, 0, false));
		}
		// Room for the three values of each of at most 10 samples, as measureReadDatas asks.
		double[] data = new double[30];
		double[] time = new double[30];
		int count = 0;
		for (int i = 0; i < 5 && count == 0; i++) {
			Thread.sleep(1000); // 20 samples a second
			synchronized (sdk) {
				count = sdk.SMTMeasureReadDatas(0, data, time, 10, 0.05f);
			}
		}
		synchronized (sdk) {
			assertTrue(sdk.SMTMeasureStop());
			sdk.SMTSetInterfaceDisconnect();
		}
		radio.close();
		assertEquals(30, count);
		for (int k = 0; k < count; k++) {
			assertEquals(k % 3 == 0 ? 0.5 : 0, data[k], 1e-6);
			assertEquals(time[0] + 0.05 * (k / 3), time[k], 1e-9);
		}
	}
}
