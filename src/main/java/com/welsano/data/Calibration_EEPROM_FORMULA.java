package com.welsano.data;

import com.welsano.enums.CALIBRATION_FORMULA;

import java.nio.ByteBuffer;

/**
 * Formula calibration kept in a sensor's calibration EEPROM. Layout, little-endian from the
 * buffer's position: factory kind byte, user kind byte (CAL_NONE = no user calibration), two
 * unused bytes, 8 float factory coefficients, 8 float user coefficients.
 */
public class Calibration_EEPROM_FORMULA {

	private static final int COEFFICIENT_NUM = 8;

	public CALIBRATION_FORMULA m_calctype_factory = CALIBRATION_FORMULA.CAL_NONE;
	private CALIBRATION_FORMULA m_calctype_user = CALIBRATION_FORMULA.CAL_NONE;

	public float[] m_cal_formula_factory = new float[COEFFICIENT_NUM];
	public float[] m_cal_formula_user = new float[COEFFICIENT_NUM];

	public Calibration_EEPROM_FORMULA() {}

	public boolean hasUserCalibration()
	{
		return m_calctype_user != CALIBRATION_FORMULA.CAL_NONE;
	}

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

		for (int i = 0; i < COEFFICIENT_NUM; i++)
		{
			m_cal_formula_factory[i] = buffer.getFloat();
		}
		for (int i = 0; i < COEFFICIENT_NUM; i++)
		{
			m_cal_formula_user[i] = buffer.getFloat();
		}
	}
}
