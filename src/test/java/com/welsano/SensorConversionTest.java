package com.welsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welsano.data.CalibrationFunction;
import com.welsano.data.SensorCalibration;
import com.welsano.enums.SENSOR_CAL_FUNCS;
import com.welsano.enums.SENSOR_DATA_TYPE;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of SMBLInterface that a snapshot of the phone's accelerometer passes through. The
 * device sends the fed values (1.5, -2.25, 9.75) as the signed 32-bit raw values 1500, -2250, 9750;
 * each test changes the calibration of the sensor on channel 0 and reads a snapshot.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorConversionTest {
	private WELSANO sdk;
	private SensorCalibration cal;

	@Before
	public void connectAccelerometer() {
		sdk = InternalSensorPathTest.connect(0x01);
		cal = sdk.getSensorList()[0].CalibrationInfo;
	}

	@After
	public void close() {
		sdk.SMTClose();
	}

	private double[] read(SENSOR_CAL_FUNCS function, double[] params, double[] zeroOffset) throws InterruptedException {
		CalibrationFunction f = cal.calFuncList.get(0);
		f.ncalFunction = function;
		f.FunctionParams = params;
		cal.ZeroOffset = zeroOffset;
		return Arrays.copyOf(InternalSensorPathTest.snapshot(sdk, 0x01)[0], 3);
	}

	@Test
	public void polynomialRulesAddEachUnitsZeroOffset() throws Exception {
		double[] offsets = {10, 20, 30};
		// a·x + b, with the offset of the value's own unit (X, Y, Z).
		assertArrayEquals(new double[] {14, 16.5, 50.5}, read(SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1, new double[] {0.002, 1}, offsets), 1e-9);
		// The inverse form negates the whole sum, offset included.
		assertArrayEquals(new double[] {-14, -16.5, -50.5}, read(SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1_INVERSE, new double[] {0.002, 1}, offsets), 1e-9);
		// a·x² + b·x + c.
		assertArrayEquals(new double[] {15.75, 24.8125, 136.8125}, read(SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_2, new double[] {1e-6, 0.001, 2}, offsets), 1e-9);
	}

	@Test
	public void airTemperatureWordsCarryTheirSignInBitTwelve() throws Exception {
		// 1500 is 0x05DC: 5·16 + 0xDC/16 = 93.75. -2250 ends in 0xF736: sign set, 7·16 + 0x36/16 − 256.
		sdk.getSensorList()[0].SCCAccess.nsccDataType = SENSOR_DATA_TYPE.SC_DTYPE_AIRTEMP_INNER;
		double[] values = read(SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1, new double[] {1, 0}, new double[] {0, 0, 0});
		assertEquals(93.75, values[0], 1e-9);
		assertEquals(-140.625, values[1], 1e-9);
	}

	@Test
	public void functionIsPickedByTheSelectedRangeOfUnitZero() throws Exception {
		CalibrationFunction second = new CalibrationFunction(cal.calFuncList.get(0));
		second.FunctionParams = new double[] {0.01, 0};
		cal.calFuncList.add(second);
		sdk.getSensorList()[0].BasicInfo.UnitList.get(0).Ranges.get(0).cal_func_index = 1;
		assertArrayEquals(new double[] {15, -22.5, 97.5}, Arrays.copyOf(InternalSensorPathTest.snapshot(sdk, 0x01)[0], 3), 1e-9);
	}

	@Test
	public void pointRulesUseTheFirstZeroOffsetAndKeepTheRawValue() throws Exception {
		double[] offsets = {1, 100, 100};
		// Two points: p1·x + p2 + offset[0] for every unit.
		assertArrayEquals(new double[] {11, -26.5, 93.5}, read(SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT, new double[] {0.01, -5}, offsets), 1e-9);
		assertEquals(1500, sdk.SMTGetOneShotADCValue(0), 0);
		assertArrayEquals(new double[] {-11, 26.5, -93.5}, read(SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_INVERSE, new double[] {0.01, -5}, offsets), 1e-9);
		// Three points: a·(x − f) + b up to the break point e (2000 here), c·(x − e) + d above it.
		double[] threePoint = {0.01, 1, 0.002, 100, 2000, 500};
		assertArrayEquals(new double[] {12, -25.5, 116.5}, read(SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_3POINT, threePoint, offsets), 1e-9);
	}

	@Test
	public void withoutCalibrationOnlyTheFirstZeroOffsetIsAdded() throws Exception {
		cal.ncalibrationType = SensorCalibration.CALIBRATION_TYPE.CAL_TYPE_NONE;
		assertArrayEquals(new double[] {1505, -2245, 9755}, read(SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1, new double[] {0.001, 0}, new double[] {5, 7, 9}), 1e-9);
	}
}
