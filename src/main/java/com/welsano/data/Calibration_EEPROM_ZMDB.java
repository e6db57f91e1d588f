package com.welsano.data;

import com.welsano.enums.CALIBRATION_FORMULA;

import java.nio.ByteBuffer;

/**
 * Positive/negative-slope calibration (ZMD bridge sensor and AI part) kept in a sensor's
 * calibration EEPROM. Layout, little-endian from the buffer's position: factory kind byte, user
 * kind byte (CAL_NONE = no user calibration), two unused bytes, then 10 floats factory and 10
 * floats user, each in the order zero level, positive gain, positive offset, negative gain,
 * negative offset of the ZMD part, then the same five of the AI part.
 */
public class Calibration_EEPROM_ZMDB {

	public CALIBRATION_FORMULA m_calctype_factory = CALIBRATION_FORMULA.CAL_NONE;
	private CALIBRATION_FORMULA m_calctype_user = CALIBRATION_FORMULA.CAL_NONE;

	public float m_Zmdzerolevel;
	public float m_Zmdpositivegain;
	public float m_Zmdpositiveoffset;
	public float m_Zmdnegativegain;
	public float m_Zmdnegativeoffset;
	public float m_Aizerolevel;
	public float m_Aipositivegain;
	public float m_Aipositiveoffset;
	public float m_Ainegativegain;
	public float m_Ainegativeoffset;

	public float m_Zmdzerolevel_user;
	public float m_Zmdpositivegain_user;
	public float m_Zmdpositiveoffset_user;
	public float m_Zmdnegativegain_user;
	public float m_Zmdnegativeoffset_user;
	public float m_Aizerolevel_user;
	public float m_Aipositivegain_user;
	public float m_Aipositiveoffset_user;
	public float m_Ainegativegain_user;
	public float m_Ainegativeoffset_user;

	public Calibration_EEPROM_ZMDB() {}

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

		m_Zmdzerolevel = buffer.getFloat();
		m_Zmdpositivegain = buffer.getFloat();
		m_Zmdpositiveoffset = buffer.getFloat();
		m_Zmdnegativegain = buffer.getFloat();
		m_Zmdnegativeoffset = buffer.getFloat();
		m_Aizerolevel = buffer.getFloat();
		m_Aipositivegain = buffer.getFloat();
		m_Aipositiveoffset = buffer.getFloat();
		m_Ainegativegain = buffer.getFloat();
		m_Ainegativeoffset = buffer.getFloat();

		m_Zmdzerolevel_user = buffer.getFloat();
		m_Zmdpositivegain_user = buffer.getFloat();
		m_Zmdpositiveoffset_user = buffer.getFloat();
		m_Zmdnegativegain_user = buffer.getFloat();
		m_Zmdnegativeoffset_user = buffer.getFloat();
		m_Aizerolevel_user = buffer.getFloat();
		m_Aipositivegain_user = buffer.getFloat();
		m_Aipositiveoffset_user = buffer.getFloat();
		m_Ainegativegain_user = buffer.getFloat();
		m_Ainegativeoffset_user = buffer.getFloat();
	}
}
