package com.welsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.welsano.data.ScSensorInfo;
import com.welsano.enums.SENSOR_ID_CODE;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The phone's own sensors through WELSANO as MainActivity and SensorDetectTimer call it. The
 * device sends each value times 1000, rounded, and the catalogue's calibration multiplies by 0.001,
 * so the values read back are the values fed to the thousandth (0.7 is not cut to 0.699).
 */
@RunWith(RobolectricTestRunner.class)
public class InternalSensorPathTest {
	static final float[] ACC = {1.5f, -2.25f, 9.75f};
	static final float[] LIGHT = {321.5f};
	static final float[] GYRO = {0.7f, -0.5f, 3f};

	/** Opens WELSANO on the internal sensors of subType, feeds ACC/LIGHT/GYRO and detects them. */
	static WELSANO connect(int subType) {
		Context ctx = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LIGHT, Sensor.TYPE_GYROSCOPE};
		float[][] fed = {ACC, LIGHT, GYRO};
		Sensor[] sensors = new Sensor[3];
		for (int i = 0; i < 3; i++) {
			sensors[i] = ShadowSensor.newInstance(types[i]);
			shadowOf(sm).addSensor(sensors[i]);
		}
		assertTrue(WELSANO.loadSensorinfoFromXml("src/main/assets/english/SMBLSensors.xml"));

		WELSANO sdk = new WELSANO();
		sdk.SMTOpen(ctx, (UsbManager) ctx.getSystemService(Context.USB_SERVICE), null, sm);
		assertTrue(sdk.changeInterface(ctx, 4, subType, null, null));
		for (int i = 0; i < 3; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors[i]).setValues(fed[i]).build());
		}
		// SensorDetectTimer: detect under the sdk lock, and recognise when a change shows (code 1).
		for (int i = 0; i < 20 && sdk.SMTGetConnectSensorCount() < Integer.bitCount(subType); i++) {
			synchronized (sdk) {
				if (sdk.SMTDetectSensor() == 1) {
					assertTrue(sdk.SMTRecognizeSensor());
				}
			}
		}
		return sdk;
	}

	/** The snapshot is non-blocking: it answers from the reply to an earlier request. */
	static double[][] snapshot(WELSANO sdk, int channelBits) throws InterruptedException {
		double[][] values = new double[WELSANO.SENSOR_MAX_CHNUM][16];
		for (int i = 0; i < 400; i++) {
			synchronized (sdk) {
				if (sdk.SMTOneShot_multichannel(channelBits, values, 0)) {
					return values;
				}
			}
			Thread.sleep(5);
		}
		fail("no snapshot");
		return null;
	}

	private static void assertFed(float[] fed, double[] values, int count) {
		for (int i = 0; i < count; i++) {
			assertEquals("value " + i, fed[i % fed.length], values[i], 1e-6);
		}
	}

	@Test
	public void detectsSnapshotsMeasuresAndDisconnectsPhoneSensors() throws Exception {
		WELSANO sdk = connect(0x07);
		ScSensorInfo[] list = sdk.getSensorList();
		assertEquals(3, sdk.SMTGetConnectSensorCount());
		assertArrayEquals(new Object[] {SENSOR_ID_CODE.SC_TRIAXIALACCELERATION_INNER, SENSOR_ID_CODE.SC_LIGHT_INNER,
				SENSOR_ID_CODE.SC_GYROSCOPE_INNER, null}, new Object[] {list[0].uid_code, list[1].uid_code, list[2].uid_code, list[3]});

		double[][] values = snapshot(sdk, 0x07);
		assertFed(ACC, values[0], 3);
		assertFed(LIGHT, values[1], 1);
		assertFed(GYRO, values[2], 3);

		// WELSANO's names aside: channel bits, interval 10000 µs, run length 0 = until stopped.
		synchronized (sdk) {
			assertTrue(sdk.SMTMeasureStart(0x07, 10000, 0, false, 0, false));
		}
		double[][] data = new double[3][4096];
		double[][] time = new double[3][4096];
		int[] count = new int[3];
		for (int i = 0; i < 400 && (count[0] <= 0 || count[1] <= 0 || count[2] <= 0); i++) {
			// The device counts samples by wall-clock time and ticks on the main looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			for (int ch = 0; ch < 3; ch++) {
				synchronized (sdk) {
					// Channel index, buffers, most raw values to take, slot time.
					count[ch] = count[ch] > 0 ? count[ch] : sdk.SMTMeasureReadDatas(ch, data[ch], time[ch], 1000, 0.01f);
				}
			}
		}
		float[][] fed = {ACC, LIGHT, GYRO};
		for (int ch = 0; ch < 3; ch++) {
			assertTrue("channel " + ch, count[ch] > 0 && count[ch] % fed[ch].length == 0);
			assertFed(fed[ch], data[ch], count[ch]);
			// Every value of one sample has that sample's time, from its index and the interval.
			int last = count[ch] - 1;
			assertEquals(0.01 * (last / fed[ch].length), time[ch][last], 1e-9);
		}
		synchronized (sdk) {
			assertTrue(sdk.SMTMeasureStop());
			sdk.SMTSetInterfaceDisconnect();
		}
		assertArrayEquals(new ScSensorInfo[4], sdk.getSensorList());
		assertEquals(0, sdk.SMTGetConnectSensorCount());
		sdk.SMTClose();
	}
}
