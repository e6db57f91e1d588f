/*
 * Lists sensor sample data types, each carrying a fixed integer code in mValue, and maps a type
 * name to its constant. isSigned reports which types hold signed values, and parse converts a name
 * through valueOf.
 */
package com.welsano.enums;

import android.util.Log;

public enum SENSOR_DATA_TYPE
{
	SC_DTYPE_NONE(0),
	SC_DTYPE_INT8(1),
	SC_DTYPE_INT16(2),
	SC_DTYPE_INT32(3),
	SC_DTYPE_UINT8(4),
	SC_DTYPE_UINT16(5),
	SC_DTYPE_UINT32(6),
	SC_DTYPE_FLOAT(10),

	SC_DTYPE_USER_DEFINE(20),

	SC_DTYPE_AIRTEMP_INNER(30),
	SC_DTYPE_HUMIDITY_INNER(31),
	SC_DTYPE_LIGHT_INNER(32),

	SC_DTYPE_INT16_BYTESWAP(102),
	SC_DTYPE_UINT16_BYTESWAP(103),
	
	
	SC_DTYPE_U32_DIV_INT16(110),
	SC_DTYPE_UINT10_BYTESWAP(111),      //소형기상대 16진수 
	SC_DTYPE_UINT32_WEATHER(112),		//소형기상대 16진수 
	SC_DTYPE_INT32_DIGITAL_PHOTOGATE(113),		//포토게이트 
	SC_DTYPE_SMBL_ZMD_UINT14(114),		//교실 온습도계
	SC_DTYPE_UINT32_HUMIDITY_HDC1000(115),		//스마트 폰 온습도 센서
	SC_DTYPE_U32_DIV_INT16_DUST(117),

	;

	public final int mValue;

	private SENSOR_DATA_TYPE(int i)
	{
		mValue = i;
	}

	/**
	 * True for the INT8, INT16 and INT32 types, FLOAT, the byte-swapped INT16 and the photogate
	 * INT32; unsigned, user, inner and other device types return false.
	 */
	public boolean isSigned()
	{
		switch (this)
		{
		case SC_DTYPE_INT8:
		case SC_DTYPE_INT16:
		case SC_DTYPE_INT32:
		case SC_DTYPE_FLOAT:
		case SC_DTYPE_INT16_BYTESWAP:
		case SC_DTYPE_INT32_DIGITAL_PHOTOGATE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Matches the exact constant name, e.g. "SC_DTYPE_FLOAT"; an unknown or null name is logged
	 * and SC_DTYPE_NONE is returned instead of throwing.
	 */
	public static SENSOR_DATA_TYPE parse(String val)
	{
		SENSOR_DATA_TYPE result = SC_DTYPE_NONE;
		try
		{
			result = valueOf(val);
		}
		catch (Exception exp)
		{
			Log.e("SDK Error", "SENSOR_DATA_TYPE.parse : " + val);
		}
		return result;
	}

}
