package com.welsano;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * The BLE link of one wireless sensor in channel slot index. The sensor's serial service is the
 * first GATT service that has both a notifying characteristic (data from the sensor) and a
 * writable one (commands to the sensor). The link counts as ready once notifications are on.
 */
public class WirelessSensor {

	public interface OnConnectionListener {
		void onWirelessDisconnect(int index);

		/**
		 * The serial service was found and notifications are on, so writes go through.
		 */
		void onWirelessReceivedGatt(int index);
	}

	public interface DataReceivedListener {
		void onWirelessDataReceived(int index, byte[] data, int size);
	}

	private static final String TAG = "WirelessSensor";
	/**
	 * Client Characteristic Configuration descriptor of the Bluetooth specification.
	 */
	private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final BluetoothDevice mDevice;
	private final Context mContext;
	private final int mIndex;
	private OnConnectionListener mConnectionListener;
	private DataReceivedListener mDataListener;

	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	/**
	 * GATT takes one operation at a time, so writes wait here until the previous one is done.
	 */
	private final Queue<byte[]> mWriteQueue = new LinkedList<byte[]>();
	private boolean mWriting = false;

	public WirelessSensor(BluetoothDevice device, Context context, byte index) {
		mDevice = device;
		mContext = context;
		mIndex = index;
	}

	public void setOnConnectionListener(OnConnectionListener listener) {
		mConnectionListener = listener;
	}

	public void setDataReceiveListener(DataReceivedListener listener) {
		mDataListener = listener;
	}

	public synchronized void connect() {
		mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
	}

	/**
	 * Queues len bytes from off for the sensor.
	 *
	 * @return len, or -1 while the link is not ready
	 */
	public synchronized int writeBytes(byte[] buffer, int off, int len) {
		if (mGatt == null || mWriteCharacteristic == null) {
			return -1;
		}
		byte[] packet = new byte[len];
		System.arraycopy(buffer, off, packet, 0, len);
		mWriteQueue.add(packet);
		if (!mWriting) {
			writeNext();
		}
		return len;
	}

	/**
	 * Starts the next queued write. Must be called with this object locked.
	 */
	private void writeNext() {
		mWriting = false;
		byte[] packet;
		while (mGatt != null && (packet = mWriteQueue.poll()) != null) {
			mWriteCharacteristic.setValue(packet);
			// Set before the write, since its completion may be reported before it returns.
			mWriting = true;
			if (mGatt.writeCharacteristic(mWriteCharacteristic)) {
				return;
			}
			mWriting = false;
			Log.e(TAG, mIndex + " write failed, " + packet.length + " bytes dropped");
		}
	}

	/**
	 * Ends the link. No disconnect is reported for it.
	 */
	public synchronized void close() {
		mWriteQueue.clear();
		mWriting = false;
		mWriteCharacteristic = null;
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
			mGatt = null;
		}
	}

	private void onLinkLost(BluetoothGatt gatt) {
		synchronized (this) {
			// A link that close() ended already is not reported again.
			if (mGatt != gatt) {
				return;
			}
			mWriteQueue.clear();
			mWriting = false;
			mWriteCharacteristic = null;
			mGatt.close();
			mGatt = null;
		}
		if (mConnectionListener != null) {
			mConnectionListener.onWirelessDisconnect(mIndex);
		}
	}

	private void onReceived(byte[] value) {
		if (value != null && value.length > 0 && mDataListener != null) {
			mDataListener.onWirelessDataReceived(mIndex, value, value.length);
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, mIndex + " onConnectionStateChange status=" + status + " newState=" + newState);
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
				onLinkLost(gatt);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattCharacteristic notifyCharacteristic = null;
			BluetoothGattCharacteristic writeCharacteristic = null;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				for (BluetoothGattService service : gatt.getServices()) {
					notifyCharacteristic = null;
					writeCharacteristic = null;
					for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
						int properties = characteristic.getProperties();
						if (notifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
							notifyCharacteristic = characteristic;
						}
						if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
								| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
							writeCharacteristic = characteristic;
						}
					}
					if (notifyCharacteristic != null && writeCharacteristic != null) {
						break;
					}
				}
			}
			if (notifyCharacteristic == null || writeCharacteristic == null) {
				Log.e(TAG, mIndex + " no serial service, status=" + status);
				gatt.disconnect();
				return;
			}

			gatt.setCharacteristicNotification(notifyCharacteristic, true);
			BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCCD_UUID);
			synchronized (WirelessSensor.this) {
				if (mGatt != gatt) {
					return;
				}
				mWriteCharacteristic = writeCharacteristic;
				if (descriptor != null) {
					// The link is ready when this write is done (onDescriptorWrite).
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mWriting = true;
					if (gatt.writeDescriptor(descriptor)) {
						return;
					}
					mWriting = false;
				}
			}
			if (mConnectionListener != null) {
				mConnectionListener.onWirelessReceivedGatt(mIndex);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			synchronized (WirelessSensor.this) {
				if (mGatt != gatt) {
					return;
				}
				writeNext();
			}
			if (mConnectionListener != null) {
				mConnectionListener.onWirelessReceivedGatt(mIndex);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (WirelessSensor.this) {
				if (mGatt != gatt) {
					return;
				}
				writeNext();
			}
		}

		// Before Android 13 only this form is called; from 13 on only the one below.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			onReceived(characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			onReceived(value);
		}
	};
}
