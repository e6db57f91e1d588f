/*
 * Host side of the USB stand-in device (stubs/host/StandInInterfaceDevice): Robolectric's
 * UsbManager shadow, plus the system's permission request, which the host answers (AppDriver)
 * as a user who allows it. Registered in src/test/resources/robolectric.properties. Not part of
 * the app.
 */
package com.ixvivik.kd.host;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowStandInUsbManager extends ShadowUsbManager {
	/** Permission requests not answered yet: the device and the app's PendingIntent. */
	private final List<Object[]> requests = new ArrayList<>();

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		synchronized (requests) {
			requests.add(new Object[] { device, pi });
		}
	}

	/** Takes the pending permission requests, oldest first. */
	public List<Object[]> takeRequests() {
		synchronized (requests) {
			List<Object[]> taken = new ArrayList<>(requests);
			requests.clear();
			return taken;
		}
	}

	/** Grants the app the permission for the device, as the system does when the user allows. */
	public void allow(UsbDevice device) {
		grantPermission(device);
	}

	@Resetter
	public static void reset() {
		ShadowUsbManager.reset();
	}
}
