package com.welsano;

import android.content.Context;

/**
 * The FreeLinker2 and the MAX CUBE TAB PLUS over Bluetooth. They take MBL text commands, which
 * SMBLBluetoothDevice sends for their types.
 */
public class FreeLinker2 extends SMBLBluetoothDevice {

	public FreeLinker2(Context context, SMBLInterface smblInterface, String deviceAddress, int deviceType, String deviceName) {
		super(context, smblInterface, deviceAddress, deviceType, deviceName);
	}
}
