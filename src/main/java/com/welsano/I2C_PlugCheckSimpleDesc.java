package com.welsano;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * What the interface checks to notice plugging and unplugging (0x12004000): the kind of sensor
 * on each channel and the sensor addresses of the scan list. Serialized little-endian as the int
 * Max_addr_count, the 4 bytes of IsCable and the first Max_addr_count bytes of SlaveAddr.
 */
public class I2C_PlugCheckSimpleDesc {
	public int Max_addr_count;
	/**
	 * Per channel: 0 no sensor, 1 a cable, 2 another sensor.
	 */
	public byte[] IsCable = new byte[4];
	public byte[] SlaveAddr = new byte[256];

	public I2C_PlugCheckSimpleDesc() {
	}

	public byte[] serializeData() {
		ByteBuffer buffer = ByteBuffer.allocate(4 + IsCable.length + Max_addr_count);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(Max_addr_count);
		buffer.put(IsCable);
		buffer.put(SlaveAddr, 0, Max_addr_count);
		return buffer.array();
	}
}
