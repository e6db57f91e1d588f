package com.welsano;

import java.nio.ByteBuffer;

/**
 * One short I2C read (0x15A00001) or write (0x15A00002) on one channel. Serialized as the bytes
 * Channel, SlaveAddr, IIC_clk, RWCount and then the 32 bytes of RWData, so RWData starts at byte 4
 * of the payload; a read reply carries the same layout with the data read in RWData.
 */
public class I2C_ReadWriteSimpleDesc {
	public static final int RWDATA_SIZE = 32;
	public static final int SERIALIZED_SIZE = 4 + RWDATA_SIZE;

	public byte Channel;
	public byte SlaveAddr;
	/**
	 * An I2C_CLK_SPEED mValue.
	 */
	public int IIC_clk;
	/**
	 * Number of bytes to read or write.
	 */
	public byte RWCount;
	public byte[] RWData = new byte[RWDATA_SIZE];

	public I2C_ReadWriteSimpleDesc() {
	}

	public byte[] serializeData() {
		byte[] data = new byte[SERIALIZED_SIZE];
		data[0] = Channel;
		data[1] = SlaveAddr;
		data[2] = (byte) IIC_clk;
		data[3] = RWCount;
		System.arraycopy(RWData, 0, data, 4, RWDATA_SIZE);
		return data;
	}

	/**
	 * Reads what serializeData wrote, from absolute offset start of buf.
	 */
	public void DeserializeData(ByteBuffer buf, int start) {
		Channel = buf.get(start);
		SlaveAddr = buf.get(start + 1);
		IIC_clk = buf.get(start + 2) & 0xFF;
		RWCount = buf.get(start + 3);
		for (int i = 0; i < RWDATA_SIZE; i++) {
			RWData[i] = buf.get(start + 4 + i);
		}
	}
}
