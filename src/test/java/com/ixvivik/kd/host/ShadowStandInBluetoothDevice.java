/*
 * Host side of the Bluetooth stand-in devices (stubs/host/StandInInterfaceDevice): Robolectric's
 * BluetoothDevice shadow hands every device the same RFCOMM socket, so this one gives each call its
 * own socket and joins it to the stand-in attached at the device's address (an insecure one, which
 * Robolectric does not shadow, to the wireless sensor there: WirelessRadio). Registered in
 * src/test/resources/robolectric.properties. Not part of the app.
 */
package com.ixvivik.kd.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import host.StandInInterfaceDevice;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowStandInBluetoothDevice extends ShadowBluetoothDevice {
	/** The stand-ins that answer, by Bluetooth address. An address without one does not answer. */
	private static final Map<String, StandInInterfaceDevice> DEVICES = new ConcurrentHashMap<>();

	@RealObject
	private BluetoothDevice real;

	/** Wireless sensors (WirelessRadio) by address: they take the insecure sockets the app opens to them. */
	private static final Map<String, Consumer<BluetoothSocket>> INSECURE = new ConcurrentHashMap<>();

	public static void put(String address, StandInInterfaceDevice device) {
		DEVICES.put(address, device);
	}

	public static void putInsecure(String address, Consumer<BluetoothSocket> sensor) {
		INSECURE.put(address, sensor);
	}

	@Resetter
	public static void reset() {
		for (StandInInterfaceDevice device : DEVICES.values()) {
			device.close();
		}
		DEVICES.clear();
		INSECURE.clear();
		ShadowBluetoothDevice.reset();
	}

	/**
	 * A new socket whose pipes lead to the stand-in at this address; without one, connect fails
	 * as with a device out of reach.
	 */
	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		final ShadowBluetoothSocket link = Shadow.extract(socket);
		StandInInterfaceDevice device = DEVICES.get(real.getAddress());
		if (device == null) {
			link.setConnectException(new IOException("no answer from " + real.getAddress()));
			socket.close();
			return socket;
		}
		// The socket's close leaves its pipes open: the link ends when the socket, once
		// connected, is no longer.
		final boolean[] connected = new boolean[1];
		device.serve(link.getOutputStreamSink(), link.getInputStreamFeeder(), true, () -> {
			boolean now = socket.isConnected();
			connected[0] |= now;
			return connected[0] && !now;
		});
		return socket;
	}

	/** A new socket handed to the wireless sensor at this address; without one, connect fails. */
	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		Consumer<BluetoothSocket> sensor = INSECURE.get(real.getAddress());
		if (sensor == null) {
			((ShadowBluetoothSocket) Shadow.extract(socket)).setConnectException(new IOException("no answer from " + real.getAddress()));
			socket.close();
		} else {
			sensor.accept(socket);
		}
		return socket;
	}
}
