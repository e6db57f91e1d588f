package com.welsano.enums;

/**
 * How the interface device is reached; the TCP device counts as WIFI.
 */
public enum ConnectionType
{
	USB,
	BLUETOOTH,
	WIFI,
	INTERNAL
}
