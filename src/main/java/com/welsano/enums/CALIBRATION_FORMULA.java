package com.welsano.enums;

/**
 * Calibration kind stored in a sensor's calibration EEPROM; mValue is the stored byte. Kinds above
 * CAL_FORMULA_INDEX keep formula coefficients, CAL_NONE and CAL_2POINT keep two points.
 */
public enum CALIBRATION_FORMULA
{
	CAL_NONE(0),
	CAL_2POINT(1),
	CAL_ZMD_3_PN_A_D(2),
	CAL_FORMULA_INDEX(3),
	CAL_FORMULA_QUAD(4),
	CAL_FORMULA_POWER(5),
	CAL_FORMULA_LINEAR(6);

	public final int mValue;

	private CALIBRATION_FORMULA(int i)
	{
		mValue = i;
	}

	/**
	 * An unknown value (for example an erased EEPROM byte 0xff) gives CAL_NONE.
	 */
	public static CALIBRATION_FORMULA fromValue(int value)
	{
		for (CALIBRATION_FORMULA formula : values())
		{
			if (formula.mValue == value)
			{
				return formula;
			}
		}
		return CAL_NONE;
	}
}
