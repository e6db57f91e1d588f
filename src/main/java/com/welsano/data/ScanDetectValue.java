package com.welsano.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A read identification value from minV to maxV (both included, unsigned 32-bit) means the
 * sensor named by sensorID; sensorInfo is that sensor's template, linked by
 * ScSensorInformations.postLoadProc.
 */
@Root
public class ScanDetectValue {

	@Attribute
	public String minV;
	public long nminV;

	@Attribute
	public String maxV;
	public long nmaxV;

	@Attribute
	public String sensorID;
	public ScSensorInfo sensorInfo;

	public void XmlStringToNumber()
	{
		nminV = Long.decode(minV);
		nmaxV = Long.decode(maxV);
	}
}
