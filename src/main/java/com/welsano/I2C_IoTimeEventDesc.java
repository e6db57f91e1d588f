package com.welsano;

import com.welsano.enums.HBL_INTRRUPT_MODE;
import com.welsano.enums.I2C_CLK_SPEED;
import com.welsano.enums.I2C_PROTOCOL_TYPE;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * What to read from the sensors of the four channels, once (snapshot, 0x10000006) or repeatedly
 * (run, 0x1000000A). Per-channel arrays have 4 entries; per-unit arrays have 8 slots per channel,
 * at index ch * 8 + unit.
 * <p>
 * serializeData writes, little-endian: the 7 ints INT_mode (ordinal), TimeInterval_US,
 * ReadWriteCount, AppEvnet, AppEventCount, Reserved1, EventOption; then per channel the 10 ints
 * ChannelEnable, Reserved4, IIC_Ptype (mValue, -1 for none), SlaveAddr (0..255), MultiCount,
 * IIC_clk (mValue, -1 for none), IIC_Bnum, SamplingTime_US, Data_Index, Data_MaxSize; then per slot
 * the bytes WordAddr, Setup_Write_WordAddr, Setup_Write_Bnum and one zero byte, and the ints
 * DataBitMask, Setup_Write_Ptype, Setup_Write_Data, Setup_Write_Delay. That is 828 bytes.
 */
public class I2C_IoTimeEventDesc {
	public static final int CHANNEL_NUM = 4;
	public static final int UNIT_SLOT_NUM = 8;
	public static final int SERIALIZED_SIZE = 7 * 4 + CHANNEL_NUM * 10 * 4 + CHANNEL_NUM * UNIT_SLOT_NUM * 20;

	public HBL_INTRRUPT_MODE INT_mode;
	public int TimeInterval_US;
	/**
	 * Number of reads of a run; Integer.MAX_VALUE runs until stopped.
	 */
	public int ReadWriteCount;
	public int AppEvnet;
	public int AppEventCount;
	public int Reserved1;
	public int EventOption;

	/**
	 * 1 for a channel in use.
	 */
	public int[] ChannelEnable = new int[CHANNEL_NUM];
	/**
	 * The sensor's SENSOR_ID_CODE mValue.
	 */
	public int[] Reserved4 = new int[CHANNEL_NUM];
	public I2C_PROTOCOL_TYPE[] IIC_Ptype = new I2C_PROTOCOL_TYPE[CHANNEL_NUM];
	public int[] SlaveAddr = new int[CHANNEL_NUM];
	/**
	 * Number of units (word addresses) read per channel.
	 */
	public byte[] MultiCount = new byte[CHANNEL_NUM];
	public I2C_CLK_SPEED[] IIC_clk = new I2C_CLK_SPEED[CHANNEL_NUM];
	/**
	 * Bytes per value, 1..4, or 0 for 4 bytes in the device's own order (IIC_READ_BYTE_NUM).
	 */
	public int[] IIC_Bnum = new int[CHANNEL_NUM];
	public int[] SamplingTime_US = new int[CHANNEL_NUM];
	public int[] Data_Index = new int[CHANNEL_NUM];
	public int[] Data_MaxSize = new int[CHANNEL_NUM];

	public byte[] WordAddr = new byte[CHANNEL_NUM * UNIT_SLOT_NUM];
	public int[] DataBitMask = new int[CHANNEL_NUM * UNIT_SLOT_NUM];
	public int[] Setup_Write_Ptype = new int[CHANNEL_NUM * UNIT_SLOT_NUM];
	public byte[] Setup_Write_WordAddr = new byte[CHANNEL_NUM * UNIT_SLOT_NUM];
	public byte[] Setup_Write_Bnum = new byte[CHANNEL_NUM * UNIT_SLOT_NUM];
	public int[] Setup_Write_Data = new int[CHANNEL_NUM * UNIT_SLOT_NUM];
	public int[] Setup_Write_Delay = new int[CHANNEL_NUM * UNIT_SLOT_NUM];

	public I2C_IoTimeEventDesc() {
	}

	public byte[] serializeData() {
		ByteBuffer buffer = ByteBuffer.allocate(SERIALIZED_SIZE);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.putInt(INT_mode == null ? -1 : INT_mode.ordinal());
		buffer.putInt(TimeInterval_US);
		buffer.putInt(ReadWriteCount);
		buffer.putInt(AppEvnet);
		buffer.putInt(AppEventCount);
		buffer.putInt(Reserved1);
		buffer.putInt(EventOption);

		for (int ch = 0; ch < CHANNEL_NUM; ch++) {
			buffer.putInt(ChannelEnable[ch]);
			buffer.putInt(Reserved4[ch]);
			buffer.putInt(IIC_Ptype[ch] == null ? -1 : IIC_Ptype[ch].mValue);
			buffer.putInt(SlaveAddr[ch] & 0xFF);
			buffer.putInt(MultiCount[ch]);
			buffer.putInt(IIC_clk[ch] == null ? -1 : IIC_clk[ch].mValue);
			buffer.putInt(IIC_Bnum[ch]);
			buffer.putInt(SamplingTime_US[ch]);
			buffer.putInt(Data_Index[ch]);
			buffer.putInt(Data_MaxSize[ch]);
		}

		for (int i = 0; i < CHANNEL_NUM * UNIT_SLOT_NUM; i++) {
			buffer.put(WordAddr[i]);
			buffer.put(Setup_Write_WordAddr[i]);
			buffer.put(Setup_Write_Bnum[i]);
			buffer.put((byte) 0);
			buffer.putInt(DataBitMask[i]);
			buffer.putInt(Setup_Write_Ptype[i]);
			buffer.putInt(Setup_Write_Data[i]);
			buffer.putInt(Setup_Write_Delay[i]);
		}
		return buffer.array();
	}

	/**
	 * Reads what serializeData wrote, from absolute offset start of buf. The position of buf does
	 * not change.
	 */
	public void DeserializeData(ByteBuffer buf, int start) {
		ByteBuffer buffer = buf.duplicate();
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(start);

		int mode = buffer.getInt();
		INT_mode = (mode >= 0 && mode < HBL_INTRRUPT_MODE.values().length) ? HBL_INTRRUPT_MODE.values()[mode] : null;
		TimeInterval_US = buffer.getInt();
		ReadWriteCount = buffer.getInt();
		AppEvnet = buffer.getInt();
		AppEventCount = buffer.getInt();
		Reserved1 = buffer.getInt();
		EventOption = buffer.getInt();

		for (int ch = 0; ch < CHANNEL_NUM; ch++) {
			ChannelEnable[ch] = buffer.getInt();
			Reserved4[ch] = buffer.getInt();
			IIC_Ptype[ch] = findProtocolType(buffer.getInt());
			SlaveAddr[ch] = buffer.getInt();
			MultiCount[ch] = (byte) buffer.getInt();
			IIC_clk[ch] = findClockSpeed(buffer.getInt());
			IIC_Bnum[ch] = buffer.getInt();
			SamplingTime_US[ch] = buffer.getInt();
			Data_Index[ch] = buffer.getInt();
			Data_MaxSize[ch] = buffer.getInt();
		}

		for (int i = 0; i < CHANNEL_NUM * UNIT_SLOT_NUM; i++) {
			WordAddr[i] = buffer.get();
			Setup_Write_WordAddr[i] = buffer.get();
			Setup_Write_Bnum[i] = buffer.get();
			buffer.get();
			DataBitMask[i] = buffer.getInt();
			Setup_Write_Ptype[i] = buffer.getInt();
			Setup_Write_Data[i] = buffer.getInt();
			Setup_Write_Delay[i] = buffer.getInt();
		}
	}

	private static I2C_PROTOCOL_TYPE findProtocolType(int value) {
		for (I2C_PROTOCOL_TYPE type : I2C_PROTOCOL_TYPE.values()) {
			if (type.mValue == value) {
				return type;
			}
		}
		return null;
	}

	private static I2C_CLK_SPEED findClockSpeed(int value) {
		for (I2C_CLK_SPEED speed : I2C_CLK_SPEED.values()) {
			if (speed.mValue == value) {
				return speed;
			}
		}
		return null;
	}
}
