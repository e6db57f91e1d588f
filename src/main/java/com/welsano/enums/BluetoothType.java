package com.welsano.enums;

/**
 * Kind of Bluetooth interface. Value is the constant's position, which is what
 * SMBLInterface.initDevice takes as subType and looks up with values()[subType].
 */
public enum BluetoothType
{
	NONE(0),
	FREELINKER(1),
	FREELINKER2(2),
	MAX_CUBE_TAB_PLUS(3),
	SENSORBOX(4),
	SMARTCART(5),
	KD_WEATHER(6),
	SMARTLINKER(7),
	WIRELESS_SENSOR(8);

	public final int Value;

	private BluetoothType(int value)
	{
		Value = value;
	}
}
