package com.welsano.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * How raw sensor values become measured values: by the functions of calFuncList
 * (CAL_TYPE_FUNC_DEFINE), by sensor-specific code (CAL_TYPE_CODE_DEFINE) or not at all
 * (CAL_TYPE_NONE), plus one zero offset per unit. The is* flags (greater than 0 = yes) tell which
 * buttons the snapshot view offers for the sensor.
 */
@Root
public class SensorCalibration {

	public enum CALIBRATION_TYPE
	{
		CAL_TYPE_NONE, CAL_TYPE_FUNC_DEFINE, CAL_TYPE_CODE_DEFINE
	}

	@Attribute
	public String calibrationType;
	public CALIBRATION_TYPE ncalibrationType;

	@Attribute(required = false)
	public int isUserCalibration;

	@Attribute(required = false)
	public int isZeroSet;

	@Attribute(required = false)
	public int isSetting;

	@Attribute(required = false)
	public int isSpecialFucntion;

	@Attribute(required = false)
	public int isGaugeView;

	/**
	 * Needs an entry for every unit of the sensor.
	 */
	@ElementArray
	public double[] ZeroOffset;

	@ElementList
	public List<CalibrationFunction> calFuncList;

	public SensorCalibration() {}

	/**
	 * Copies the functions and offsets too, since sensor initialisation rewrites them per channel.
	 */
	public SensorCalibration(SensorCalibration calibration)
	{
		this();

		calibrationType = calibration.calibrationType;
		ncalibrationType = calibration.ncalibrationType;
		isUserCalibration = calibration.isUserCalibration;
		isZeroSet = calibration.isZeroSet;
		isSetting = calibration.isSetting;
		isSpecialFucntion = calibration.isSpecialFucntion;
		isGaugeView = calibration.isGaugeView;
		ZeroOffset = (calibration.ZeroOffset == null) ? null : calibration.ZeroOffset.clone();

		calFuncList = new ArrayList<CalibrationFunction>();
		for (CalibrationFunction function : calibration.calFuncList)
		{
			calFuncList.add(new CalibrationFunction(function));
		}
	}

	public void XmlStringToNumber()
	{
		ncalibrationType = CALIBRATION_TYPE.valueOf(calibrationType);
		for (CalibrationFunction function : calFuncList)
		{
			function.XmlStringToNumber();
		}
	}
}
