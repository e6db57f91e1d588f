package com.welsano.data;

import android.util.Log;

import com.welsano.enums.SENSOR_ID_CODE;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * Root of SMBLSensors.xml: the addresses probed by the sensor scan (ScanList) and one template
 * per sensor kind (SensorList). Call postLoadProc once after reading.
 */
@Root
public class ScSensorInformations {

	@Attribute
	public String XMLVersion;

	@ElementList
	public List<ScScanInfo> ScanList;

	@ElementList
	public List<ScSensorInfo> SensorList;

	/**
	 * Turns the XML texts into their numbers and enums and links every detect value of the scan
	 * list to the sensor template its sensorID names.
	 */
	public void postLoadProc()
	{
		for (ScSensorInfo sensor : SensorList)
		{
			sensor.XmlStringToNumber();
		}

		for (ScScanInfo scan : ScanList)
		{
			scan.XmlStringToNumber();
			for (ScanDetectValue detect : scan.DetectList)
			{
				detect.sensorInfo = findSensorInfoBySensorID(SENSOR_ID_CODE.parse(detect.sensorID));
				if (detect.sensorInfo == null)
				{
					Log.e("SDK Error", "ScSensorInformations : no sensor info for " + detect.sensorID);
				}
			}
		}
	}

	/**
	 * Returns the template of the given kind, or null when the XML has none.
	 */
	public ScSensorInfo findSensorInfoBySensorID(SENSOR_ID_CODE sensorID)
	{
		for (ScSensorInfo sensor : SensorList)
		{
			if (sensor.uid_code == sensorID)
			{
				return sensor;
			}
		}
		return null;
	}
}
