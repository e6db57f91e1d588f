package com.welsano.data;

import com.welsano.enums.CALIBRATION_FORMULA;

import java.nio.ByteBuffer;

/**
 * Two-point calibration kept in a sensor's calibration EEPROM (128 bytes from address 0x80).
 * Layout, little-endian from the buffer's position: factory kind byte, user kind byte, two unused
 * bytes, then the factory points (2 int AD values, 2 float values) and the user points (same).
 */
public class Calibration_EEPROM {

	public CALIBRATION_FORMULA m_calctype_factory = CALIBRATION_FORMULA.CAL_NONE;
	public CALIBRATION_FORMULA m_calctype_user = CALIBRATION_FORMULA.CAL_NONE;

	public int[] m_cal_ad_data_factory = new int[2];
	public float[] m_cal_point_factory = new float[2];
	public int[] m_cal_ad_data_user = new int[2];
	public float[] m_cal_point_user = new float[2];

	public Calibration_EEPROM() {}

	/**
	 * Reads with relative gets, so the buffer must be positioned at the start of the data and
	 * ordered little-endian.
	 */
	public void DeserializeData(ByteBuffer buffer)
	{
		m_calctype_factory = CALIBRATION_FORMULA.fromValue(buffer.get() & 0xFF);
		m_calctype_user = CALIBRATION_FORMULA.fromValue(buffer.get() & 0xFF);
		buffer.get();
		buffer.get();

		for (int i = 0; i < 2; i++)
		{
			m_cal_ad_data_factory[i] = buffer.getInt();
		}
		for (int i = 0; i < 2; i++)
		{
			m_cal_point_factory[i] = buffer.getFloat();
		}
		for (int i = 0; i < 2; i++)
		{
			m_cal_ad_data_user[i] = buffer.getInt();
		}
		for (int i = 0; i < 2; i++)
		{
			m_cal_point_user[i] = buffer.getFloat();
		}
	}
}
