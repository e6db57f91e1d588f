package com.welsano.data;

import com.welsano.enums.I2C_CLK_SPEED;
import com.welsano.enums.I2C_PROTOCOL_TYPE;
import com.welsano.enums.IIC_READ_BYTE_NUM;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * One probe of the sensor scan: how to read an identification value at an I2C address, and which
 * value ranges identify which sensor. Numbers are written as in Java source ("0x10" or "16");
 * XmlStringToNumber fills the n-prefixed fields.
 */
@Root
public class ScScanInfo {

	@Attribute
	public String sccAddress;
	public int nsccAddress;

	@Attribute
	public String sccAccessType;
	public I2C_PROTOCOL_TYPE nsccAccessType;

	@Attribute
	public String sccSpeed;
	public I2C_CLK_SPEED nsccSpeed;

	@Attribute
	public String sccReadbyteNum;
	public IIC_READ_BYTE_NUM nsccReadbyteNum;

	@Attribute
	public String sccWordAddress;
	public int nsccWordAddress;

	@Attribute
	public String sccReadBitmask;
	public int nsccReadBitmask;

	@ElementList
	public List<ScanDetectValue> DetectList;

	public void XmlStringToNumber()
	{
		nsccAddress = Long.decode(sccAddress).intValue();
		nsccAccessType = I2C_PROTOCOL_TYPE.valueOf(sccAccessType);
		nsccSpeed = I2C_CLK_SPEED.valueOf(sccSpeed);
		nsccReadbyteNum = IIC_READ_BYTE_NUM.valueOf(sccReadbyteNum);
		nsccWordAddress = Long.decode(sccWordAddress).intValue();
		nsccReadBitmask = Long.decode(sccReadBitmask).intValue();

		for (ScanDetectValue detect : DetectList)
		{
			detect.XmlStringToNumber();
		}
	}
}
