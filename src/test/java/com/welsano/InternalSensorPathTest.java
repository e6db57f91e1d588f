package com.welsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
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
 * The phone's own sensors through the whole SMBL protocol: connect, detect, scan, snapshot and a
 * measurement run.
 */
@RunWith(RobolectricTestRunner.class)
public class InternalSensorPathTest {

	@Test
	public void detectsSnapshotsAndMeasuresPhoneSensors() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(light);
		assertTrue(WELSANO.loadSensorinfoFromXml("src/main/assets/english/SMBLSensors.xml"));

		SMBLInterface si = new SMBLInterface(() -> { });
		// Bits 0 and 1: accelerometer and light sensor.
		assertTrue(si.initDevice(ctx, SMBLInterface.SMBL_INTERFACE_DEVICE_TYPE_INTERNAL, 3, null, null, null, null, sm));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {1.5f, -2.25f, 9.75f}).build());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {321f}).build());

		// Like the app's detection timer: detect again and again, and scan whenever a change shows.
		ScSensorInfo[] infos = new ScSensorInfo[4];
		for (int i = 0; i < 20 && (infos[0] == null || infos[1] == null); i++) {
			if (si.SensorDetect() == 1) {
				si.ScanSensor(infos);
			}
		}
		assertEquals(SENSOR_ID_CODE.SC_TRIAXIALACCELERATION_INNER, infos[0].uid_code);
		assertEquals(SENSOR_ID_CODE.SC_LIGHT_INNER, infos[1].uid_code);
		assertTrue(si.InitSensor(infos));
		assertTrue(si.SetI2cSensorCheckData(infos));

		// A snapshot returns the reply to the previous request.
		double[][] values = new double[4][16];
		si.oneshot_nonblocking_multichannel(3, infos, values, 0.1f);
		Thread.sleep(100);
		assertTrue(si.oneshot_nonblocking_multichannel(3, infos, values, 0.1f));
		assertEquals(-2.25, values[0][1], 1e-9);
		assertEquals(321.0, values[1][0], 1e-9);

		assertTrue(si.measureStart_normal(3, infos, 10000, 0));
		for (int i = 0; i < 10; i++) {
			// The device counts samples by wall-clock time, the timer by looper time.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		Thread.sleep(100);
		double[] data = new double[4096];
		double[] time = new double[4096];
		int count = si.measureReadDatas(infos, 1, data, time, 1000, 0.01f);
		assertTrue(count > 0);
		assertEquals(321.0, data[count - 1], 1e-9);
		assertEquals(0.01 * (count - 1), time[count - 1], 1e-9);
		assertTrue(si.measureStop(infos));
		si.closeinterface();
	}
}
