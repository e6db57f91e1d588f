package com.welsano.data;

import com.welsano.enums.I2C_PROTOCOL_TYPE;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One value of a sensor sample: the register (word address) it is read from and the mask applied
 * to it, plus an optional setup write done before reading (absent: sccSetupType NONE).
 */
@Root
public class UnitAccess {

	@Attribute
	public String sccWordAddress;
	public int nsccWordAddress;

	@Attribute
	public String sccReadBitmask;
	public int nsccReadBitmask;

	@Attribute(required = false)
	public String sccSetupType = "NONE";
	public I2C_PROTOCOL_TYPE nsccSetupType;

	@Attribute(required = false)
	public String sccSetupWordAddress = "0";
	public int nsccSetupWordAddress;

	@Attribute(required = false)
	public String sccSetupBytenum = "0";
	public int nsccSetupBytenum;

	@Attribute(required = false)
	public int sccSetupDatas;

	@Attribute(required = false)
	public int sccSetupDelay;

	public void XmlStringToNumber()
	{
		nsccWordAddress = Long.decode(sccWordAddress).intValue();
		nsccReadBitmask = Long.decode(sccReadBitmask).intValue();
		nsccSetupType = I2C_PROTOCOL_TYPE.valueOf(sccSetupType);
		nsccSetupWordAddress = Long.decode(sccSetupWordAddress).intValue();
		nsccSetupBytenum = Long.decode(sccSetupBytenum).intValue();
	}
}
