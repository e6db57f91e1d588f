package com.ixvivik.kd.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import host.StandInWirelessSensor;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The phone's Bluetooth radio between the app and stand-in wireless sensors (host.StandInWirelessSensor)
 * under Robolectric. Classic: the sensor answers on the pipes of the insecure RFCOMM socket the app opens
 * to its address (ShadowStandInBluetoothDevice hands the socket over). BLE: when the app connects GATT to
 * the sensor's address (ShadowBluetoothDevice's connection interceptor), the radio offers a serial service
 * with a notifying and a writable characteristic (ShadowBluetoothGatt), hands the sensor what the app
 * writes and notifies what it answers. As a real stack does, the radio delivers GATT callbacks on its own
 * thread, never inside the app's call.
 */
public class WirelessRadio {
	static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** The app's classic sockets: the sensor serving it (null once closed), and whether the app connected it already. */
	private final Map<BluetoothSocket, Object[]> sockets = new IdentityHashMap<>();
	private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> daemon(r, "WirelessRadio"));
	private final List<StandInWirelessSensor> sensors = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;

	public WirelessRadio() {
		daemon(this::pumpClassic, "WirelessRadio-classic").start();
	}

	/** The sensor answers the insecure RFCOMM sockets the app opens to device. */
	public void classic(BluetoothDevice device, StandInWirelessSensor sensor) {
		sensors.add(sensor);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		ShadowStandInBluetoothDevice.putInsecure(device.getAddress(), socket -> {
			PipedOutputStream toApp = ((ShadowBluetoothSocket) shadowOf(socket)).getInputStreamFeeder();
			sensor.serve(frame -> {
				toApp.write(frame);
				toApp.flush(); // wakes the app's waiting read at once
			});
			synchronized (sockets) {
				sockets.put(socket, new Object[] {sensor, false});
			}
		});
	}

	/** The sensor answers the GATT connection the app opens to device (an LE device, bonded). */
	public void ble(BluetoothDevice device, StandInWirelessSensor sensor) {
		sensors.add(sensor);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setGattConnectionInterceptor(gatt -> offer(device, gatt, sensor));
	}

	/** The radio goes off: the sensors fall silent. */
	public void close() {
		running = false;
		for (StandInWirelessSensor sensor : sensors) {
			sensor.close();
		}
		radio.shutdownNow();
	}

	private void offer(BluetoothDevice device, BluetoothGatt gatt, StandInWirelessSensor sensor) {
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(notify);
		service.addCharacteristic(write);
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					sensor.close();
				}
				post(() -> app.onConnectionStateChange(g, status, newState));
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				post(() -> app.onServicesDiscovered(g, status));
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				post(() -> app.onDescriptorWrite(g, descriptor, status));
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				byte[] value = characteristic.getValue();
				if (characteristic == write && value != null) {
					sensor.receive(value, 0, value.length);
				}
				post(() -> app.onCharacteristicWrite(g, characteristic, status));
			}
		});
		sensor.serve(frame -> post(() -> {
			if (shadow.isConnected() && !shadow.isClosed()) {
				notify.setValue(frame);
				app.onCharacteristicChanged(gatt, notify, frame.clone());
			}
		}));
		// The link comes up after connectGatt has returned, as the remote device answers.
		post(() -> shadow.notifyConnection(device.getAddress()));
	}

	/**
	 * Carries what the app writes to its classic sockets to their sensors. Reads only what is there: a pipe
	 * read that waits fails once the app's thread that wrote last has ended, which a socket does not.
	 */
	private void pumpClassic() {
		byte[] buffer = new byte[1024];
		while (running) {
			synchronized (sockets) {
				for (Map.Entry<BluetoothSocket, Object[]> entry : sockets.entrySet()) {
					Object[] served = entry.getValue();
					StandInWirelessSensor sensor = (StandInWirelessSensor) served[0];
					ShadowBluetoothSocket shadow = shadowOf(entry.getKey());
					try {
						PipedInputStream fromApp = shadow.getOutputStreamSink();
						for (int n; fromApp.available() > 0 && (n = fromApp.read(buffer, 0, Math.min(buffer.length, fromApp.available()))) > 0; ) {
							sensor.receive(buffer, 0, n);
						}
						if (entry.getKey().isConnected()) {
							served[1] = true;
						} else if ((Boolean) served[1]) {
							// The app closed its socket: the sensor hears no more and its end closes.
							sensor.close();
							shadow.getInputStreamFeeder().close();
							served[0] = null;
						}
					} catch (IOException e) {
						sensor.close();
						served[0] = null;
					}
				}
				sockets.values().removeIf(served -> served[0] == null);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs on the radio's thread, while the radio is on. */
	private void post(Runnable r) {
		if (running) {
			radio.execute(r);
		}
	}

	private static Thread daemon(Runnable r, String name) {
		Thread thread = new Thread(r, name);
		thread.setDaemon(true);
		return thread;
	}
}
