package com.welsano;

import android.content.Context;

import com.welsano.enums.InterfaceType;

import java.nio.ByteBuffer;

/**
 * The first FreeLinker. Its version reply does not follow the numbering that SMBLInterface
 * decodes into a device type, so it stays a FREELINKER and reports the version itself.
 */
public class FreeLinker extends SMBLBluetoothDevice {

	private String mFirmwareVersion = "0";

	public FreeLinker(Context context, SMBLInterface smblInterface, String deviceAddress, int deviceType, String deviceName) {
		super(context, smblInterface, deviceAddress, deviceType, deviceName);
	}

	@Override
	public InterfaceType getDeviceType() {
		return InterfaceType.FREELINKER;
	}

	/**
	 * Keeps the version from each version reply before SMBLInterface handles it.
	 */
	@Override
	public SMBLMessage preprocessMessage(SMBLMessage msg, SMBLInterface smblInterface) {
		if (msg.getCommand() == SMBLInterface.MTSYNC_CMD_GET_VERSION_ACK) {
			ByteBuffer buffer = msg.getBuffer();
			if (buffer.capacity() >= 16) {
				mFirmwareVersion = Integer.toString(buffer.getInt(SMBLMessage.HEADER_SIZE));
			}
		}
		return msg;
	}

	/**
	 * @return the version of the last version reply, "0" before the first one
	 */
	public String getFirmwareVersion() {
		return mFirmwareVersion;
	}
}
