package com.welsano.enums;

/**
 * Kind of interface device. Name is shown to the user; prifix holds the texts that a Bluetooth
 * device name of this kind contains (BluetoothScanDialog picks the kind by them, in a fixed order:
 * a FREELINKER2 name must not contain a FREELINKER text, and SMARTLINKER's second text marks a
 * SmartLinker that speaks like a FreeLinker). WIRELESSSENSOR's text is the "SC:" that starts the
 * names in WirelessDevice.WLSensorUtil.
 */
public enum InterfaceType
{
	NONE("Unknown"),
	TCP("TCP"),
	INTERNAL("Internal sensors"),
	WIRELESSSENSOR("Wireless sensor", "SC:"),
	FREELINKER("FreeLinker", "FreeLinker-", "FreeLinker_"),
	FREELINKER2("FreeLinker2", "FreeLinker2-"),
	MAX_CUBE_TAB_PLUS("MAX CUBE TAB PLUS"),
	SMARTLINKER("SmartLinker", "SmartLinker-", "SmartLinkerF-"),
	SMARTSENSORBOX("SmartSensorBox", "SmartSensorBox-"),
	SMARTCART("SmartCart", "SmartCart"),
	KD_WEATHER("KD Weather", "KD-Weather-");

	public final String Name;
	public final String[] prifix;

	private InterfaceType(String name, String... prifix)
	{
		this.Name = name;
		this.prifix = prifix;
	}
}
