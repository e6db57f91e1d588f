package com.welsano.enums;

/**
 * How the interface reads a sensor: a register read (word address sent first), a plain read
 * without an address, or the interface's own ADC. NONE (0xffffffff, the value the sensor scan
 * writes for "no setup write") marks a unit without a setup write.
 */
public enum I2C_PROTOCOL_TYPE
{
	SCC_READ_ADDRESS_DATA(0),
	SCC_READ_NOADDRESS_DATA(1),
	READ_ADC_DATA(2),
	NONE(0xffffffff);

	public final int mValue;

	private I2C_PROTOCOL_TYPE(int i)
	{
		mValue = i;
	}
}
