package com.welsano;

import android.content.Context;

/**
 * The SmartLinker, the smart sensor box, the smart cart and the weather station over Bluetooth.
 * The version reply tells which of them it is (SMBLInterface.getFirmwareVer).
 */
public class SmartLinker extends SMBLBluetoothDevice {

	public SmartLinker(Context context, SMBLInterface smblInterface, String deviceAddress, int deviceType, String deviceName) {
		super(context, smblInterface, deviceAddress, deviceType, deviceName);
	}
}
