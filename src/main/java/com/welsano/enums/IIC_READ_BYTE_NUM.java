package com.welsano.enums;

/**
 * Width of one value read from a sensor. IIC_DATA8..IIC_DATA32 are 1 to 4 bytes, most significant
 * byte first; DATA32_NOBYTESWAP (0) is 4 bytes kept in the interface's own (little-endian) order.
 * mValue is the byte count sent to the interface.
 */
public enum IIC_READ_BYTE_NUM
{
	DATA32_NOBYTESWAP(0),
	IIC_DATA8(1),
	IIC_DATA16(2),
	IIC_DATA24(3),
	IIC_DATA32(4);

	public final int mValue;

	private IIC_READ_BYTE_NUM(int i)
	{
		mValue = i;
	}
}
