package com.welsano.enums;

/**
 * Result of SMBLDevice.connect(), compared through _state.
 */
public enum SMBL_DEVICE_STATE
{
	DEVICE_NOT_CONNECT(0),
	DEVICE_CONNECTING(1),
	DEVICE_CONNECTED(2);

	public final int _state;

	private SMBL_DEVICE_STATE(int state)
	{
		_state = state;
	}
}
