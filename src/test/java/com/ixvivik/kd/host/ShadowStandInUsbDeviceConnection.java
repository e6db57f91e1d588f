/*
 * Host side of the USB stand-in device (stubs/host/StandInInterfaceDevice): Robolectric's
 * UsbDeviceConnection shadow sends every bulk transfer, in or out, into one pipe, so this one
 * hands bulk OUT transfers to the stand-in attached under the device's name and fills bulk IN
 * transfers from its answers. Registered in src/test/resources/robolectric.properties. Not part of
 * the app.
 */
package com.ixvivik.kd.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import host.StandInInterfaceDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbDeviceConnection extends ShadowUsbDeviceConnection {
	/** The stand-ins behind the USB devices, by device name. */
	private static final Map<String, StandInInterfaceDevice> DEVICES = new ConcurrentHashMap<>();
	/** The bulk OUT endpoint each device's frames came through last, by device name. */
	private static final Map<String, UsbEndpoint> OUT_ENDPOINTS = new ConcurrentHashMap<>();

	@RealObject
	private UsbDeviceConnection real;

	public static void put(UsbDevice usbDevice, StandInInterfaceDevice device) {
		DEVICES.put(usbDevice.getDeviceName(), device);
	}

	public static UsbEndpoint lastOutEndpoint(UsbDevice usbDevice) {
		return OUT_ENDPOINTS.get(usbDevice.getDeviceName());
	}

	@Resetter
	public static void reset() {
		DEVICES.clear();
		OUT_ENDPOINTS.clear();
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		String name = ((UsbDevice) ReflectionHelpers.getField(real, "mDevice")).getDeviceName();
		StandInInterfaceDevice device = DEVICES.get(name);
		if (device == null || endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
			return -1;
		}
		if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
			return device.read(buffer, offset, length, timeout);
		}
		OUT_ENDPOINTS.put(name, endpoint);
		device.receive(buffer, offset, length);
		return length;
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}
}
