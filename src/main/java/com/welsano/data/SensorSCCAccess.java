package com.welsano.data;

import com.welsano.enums.I2C_CLK_SPEED;
import com.welsano.enums.I2C_PROTOCOL_TYPE;
import com.welsano.enums.IIC_READ_BYTE_NUM;
import com.welsano.enums.SENSOR_DATA_TYPE;
import com.welsano.enums.SENSOR_TYPE;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * How a sensor is read: its I2C address and protocol, the width and data type of each value and
 * one UnitAccess per value read in a sample. sensorType names the calibration EEPROM, if any.
 */
@Root
public class SensorSCCAccess {

	@Attribute
	public String sccAddress;
	public int nsccAddress;

	@Attribute
	public String sccAccessType;
	public I2C_PROTOCOL_TYPE nsccAccessType;

	@Attribute
	public String sccSpeed;
	public I2C_CLK_SPEED nsccSpeed;

	/**
	 * An IIC_READ_BYTE_NUM name; nsccReadbyteNum holds its mValue.
	 */
	@Attribute
	public String sccReadbyteNum;
	public int nsccReadbyteNum;

	@Attribute
	public String sccDataType;
	public SENSOR_DATA_TYPE nsccDataType;
	public boolean isSigned;

	@Attribute(required = false)
	public String sensorType;
	public SENSOR_TYPE nsensorType;

	@ElementList
	public List<UnitAccess> unitAccessList;

	public void XmlStringToNumber()
	{
		nsccAddress = Long.decode(sccAddress).intValue();
		nsccAccessType = I2C_PROTOCOL_TYPE.valueOf(sccAccessType);
		nsccSpeed = I2C_CLK_SPEED.valueOf(sccSpeed);
		nsccReadbyteNum = IIC_READ_BYTE_NUM.valueOf(sccReadbyteNum).mValue;
		nsccDataType = SENSOR_DATA_TYPE.parse(sccDataType);
		isSigned = nsccDataType.isSigned();
		nsensorType = (sensorType == null) ? null : SENSOR_TYPE.valueOf(sensorType);

		for (UnitAccess unit : unitAccessList)
		{
			unit.XmlStringToNumber();
		}
	}
}
