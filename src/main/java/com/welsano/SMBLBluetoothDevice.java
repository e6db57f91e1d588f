package com.welsano;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.welsano.data.ScSensorInfo;
import com.welsano.enums.BluetoothType;
import com.welsano.enums.ConnectionType;
import com.welsano.enums.InterfaceType;
import com.welsano.enums.SMBL_DEVICE_STATE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A Bluetooth interface device. The linkers keep one RFCOMM serial link in channel slot 0 and pass
 * SMBLMessage frames both ways; WirelessDevice replaces the link handling with up to four sensor
 * links. Received frames go into a queue that SMBLInterface's waiter thread reads through readBytes.
 */
public abstract class SMBLBluetoothDevice extends SMBLDevice {

	private static final String TAG = "SMBLBluetoothDevice";
	/**
	 * Serial Port Profile.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public int ACK_CMD_TIMEOUT_MS = 400;

	public enum ConnectState {
		NONE,
		CONNECTING,
		CONNECTED
	}

	protected Context mContext;
	protected SMBLInterface mInterface;
	protected String mDeviceAddress;
	protected String mDeviceName;
	protected BluetoothAdapter mAdapter;
	private BluetoothType BTDeviceType = BluetoothType.NONE;

	/**
	 * One state per channel slot. The linkers use slot 0 only.
	 */
	protected ConnectState[] mState = new ConnectState[4];
	/**
	 * Connection attempts made so far. Like WirelessDevice, a linker tries only once; a new
	 * attempt takes a new device object.
	 */
	protected int connectcount = 0;

	protected I2C_IoTimeEventDesc mdescrun = new I2C_IoTimeEventDesc();
	protected int mMeasureInterval_ms = 0;
	protected double mMeasureIntervl_sec = 0;

	/**
	 * notify() on it wakes a waiter in waitReadData.
	 */
	protected Object mReadSyncObj = new Object();
	private Queue<ByteBuffer> mRecvQueue = new LinkedBlockingQueue<ByteBuffer>();

	private BluetoothSocket mSocket;
	private ConnectedThread mConnectedThread;

	/**
	 * @param deviceAddress the Bluetooth address to connect to
	 * @param deviceType    a BluetoothType ordinal
	 */
	public SMBLBluetoothDevice(Context context, SMBLInterface smblInterface, String deviceAddress, int deviceType, String deviceName) {
		mContext = context;
		mInterface = smblInterface;
		mDeviceAddress = deviceAddress;
		mDeviceName = deviceName;
		BTDeviceType = BluetoothType.values()[deviceType];
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		for (int i = 0; i < mState.length; i++) {
			mState[i] = ConnectState.NONE;
		}
	}

	@Override
	public ConnectionType getDeviceConnectType() {
		return ConnectionType.BLUETOOTH;
	}

	@Override
	public InterfaceType getDeviceType() {
		// Follows the type given to the constructor until setDeviceType replaces it.
		switch (BTDeviceType) {
			case MAX_CUBE_TAB_PLUS:
				return InterfaceType.MAX_CUBE_TAB_PLUS;
			case FREELINKER2:
				return InterfaceType.FREELINKER2;
			case FREELINKER:
				return InterfaceType.FREELINKER;
			case SMARTLINKER:
				return InterfaceType.SMARTLINKER;
			case SENSORBOX:
				return InterfaceType.SMARTSENSORBOX;
			case SMARTCART:
				return InterfaceType.SMARTCART;
			case KD_WEATHER:
				return InterfaceType.KD_WEATHER;
			case WIRELESS_SENSOR:
				return InterfaceType.WIRELESSSENSOR;
			default:
				return InterfaceType.NONE;
		}
	}

	public void setDeviceType(BluetoothType devicetype) {
		BTDeviceType = devicetype;
	}

	@Override
	public String getDeviceName() {
		return mDeviceName;
	}

	@Override
	public int getAckTimeoutMS() {
		return ACK_CMD_TIMEOUT_MS;
	}

	public int getSleepTimeoutMS() {
		return ACK_CMD_TIMEOUT_MS;
	}

	public synchronized ConnectState getState() {
		return mState[0];
	}

	public synchronized void setState(ConnectState state, int idx) {
		Log.d(TAG, "setState " + idx + " : " + mState[idx] + " -> " + state);
		mState[idx] = state;
	}

	@Override
	public int checkSensorConnected(int index) {
		if (index < 0 || index >= mState.length) {
			return SMBLInterface.SMBL_CONNECT_STATUS_FALSE;
		}
		return mState[index] == ConnectState.CONNECTED ? SMBLInterface.SMBL_CONNECT_STATUS_TRUE : SMBLInterface.SMBL_CONNECT_STATUS_FALSE;
	}

	@Override
	public int connect() {
		ConnectState state = getState();
		if (state == ConnectState.CONNECTED)
			return SMBL_DEVICE_STATE.DEVICE_CONNECTED._state;
		if (state == ConnectState.CONNECTING)
			return SMBL_DEVICE_STATE.DEVICE_CONNECTING._state;
		if (connectcount >= 1 || mAdapter == null || mDeviceAddress == null)
			return SMBL_DEVICE_STATE.DEVICE_NOT_CONNECT._state;

		connectcount++;
		final BluetoothDevice device = mAdapter.getRemoteDevice(mDeviceAddress);
		try {
			mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.e(TAG, "create socket failed", e);
			return SMBL_DEVICE_STATE.DEVICE_NOT_CONNECT._state;
		}
		setState(ConnectState.CONNECTING, 0);

		// The socket connect blocks, so it runs on its own thread and the result shows in the
		// state that later calls report.
		final BluetoothSocket socket = mSocket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Discovery slows a connection down.
				mAdapter.cancelDiscovery();
				try {
					socket.connect();
				} catch (IOException e) {
					Log.e(TAG, "connect to " + mDeviceAddress + " failed : " + e);
					try {
						socket.close();
					} catch (IOException e2) {
						Log.e(TAG, "close after failed connect", e2);
					}
					setState(ConnectState.NONE, 0);
					return;
				}
				synchronized (SMBLBluetoothDevice.this) {
					// A setDisconnect during the connect wins.
					if (mSocket != socket) {
						try {
							socket.close();
						} catch (IOException e) {
							Log.e(TAG, "close of a dropped socket", e);
						}
						return;
					}
					mConnectedThread = new ConnectedThread(socket);
					mConnectedThread.start();
					setState(ConnectState.CONNECTED, 0);
				}
			}
		}).start();
		return SMBL_DEVICE_STATE.DEVICE_CONNECTING._state;
	}

	@Override
	public synchronized void setDisconnect() {
		ConnectedThread thread = mConnectedThread;
		mConnectedThread = null;
		BluetoothSocket socket = mSocket;
		mSocket = null;
		if (thread != null) {
			thread.cancel();
		} else if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of socket failed", e);
			}
		}
		setState(ConnectState.NONE, 0);
	}

	@Override
	public void closeDevice() {
		setDisconnect();
	}

	/**
	 * The link was lost: the whole interface is disconnected, as long as this device is still the
	 * one SMBLInterface uses.
	 */
	protected void disconnect() {
		Log.d(TAG, "disconnect " + mDeviceAddress);
		if (mInterface != null && mInterface.InterfaceDevice == this) {
			mInterface.setInterfaceDisconnect();
		}
	}

	/**
	 * Writes length bytes from offset to the link of channel slot idx.
	 *
	 * @return the bytes written, or -1 when that link is not up
	 */
	protected synchronized int write(byte[] buffer, int offset, int length, int idx) {
		if (idx != 0 || mState[0] != ConnectState.CONNECTED || mConnectedThread == null) {
			return -1;
		}
		return mConnectedThread.write(buffer, offset, length);
	}

	@Override
	public int writeBytes(byte[] buffer, int length, I2C_IoTimeEventDesc eventDesc) {
		return write(buffer, 0, length, 0);
	}

	/**
	 * Queues received bytes (a whole frame or a part of the stream) for readBytes and wakes the
	 * waiter.
	 */
	public void addMsgSmartLinkerQueue(byte[] buffer, int length) {
		ByteBuffer copy = ByteBuffer.allocate(length);
		copy.put(buffer, 0, length);
		copy.position(0);
		mRecvQueue.add(copy);
		synchronized (mReadSyncObj) {
			mReadSyncObj.notify();
		}
	}

	@Override
	public int readBytes(byte[] buffer, int count) {
		int sendSize = 0;
		// A queued buffer that does not fit keeps its position, and the next call goes on from
		// there.
		while (sendSize < count) {
			ByteBuffer front = mRecvQueue.peek();
			if (front == null) {
				break;
			}
			int copySize = Math.min(front.remaining(), count - sendSize);
			front.get(buffer, sendSize, copySize);
			sendSize += copySize;
			if (!front.hasRemaining()) {
				mRecvQueue.poll();
			}
		}
		return sendSize;
	}

	@Override
	public boolean hasReadData() {
		return !mRecvQueue.isEmpty();
	}

	@Override
	public void waitReadData(int timeOut) {
		synchronized (mReadSyncObj) {
			// Data queued since the last check would not notify again.
			if (!mRecvQueue.isEmpty()) {
				return;
			}
			try {
				mReadSyncObj.wait(timeOut);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void userCalibrationInfo(ScSensorInfo tsi, int startchannel, double[][] caldata, boolean isApplySensorValue) {
		if (isMBLLinker()) {
			// For example, startchannel 0 with isApplySensorValue true gives "S{22,1,0}\r\n".
			String gaincmd = "S{22," + (startchannel + 1) + ",";
			gaincmd += (isApplySensorValue ? 0 : 1) + "}\r\n";
			MBLSimpleCommand(gaincmd, 100, 100);
		}
	}

	/**
	 * The linkers of the FreeLinker family take MBL text commands wrapped in command 0x16000001 with
	 * a 32-byte payload, the same as over USB. Other types ignore them. No reply is read.
	 */
	@Override
	public String MBLSimpleCommand(String command, int delayforfirst, int delayforlast) {
		String retdata = null;
		if (isMBLLinker()) {
			SystemClock.sleep(delayforfirst);
			byte[] payload = new byte[32];
			byte[] command_str_arr = command.toLowerCase().trim().getBytes();
			System.arraycopy(command_str_arr, 0, payload, 0, Math.min(command_str_arr.length, payload.length));
			SMBLMessage mmsg = SMBLMessage.createMessage(369098753, payload, 0, payload.length);
			this.writeBytes(mmsg.getByteArray(), mmsg.length(), null);
			SystemClock.sleep(delayforlast);
		}
		return retdata;
	}

	private boolean isMBLLinker() {
		InterfaceType mtype = getDeviceType();
		return mtype == InterfaceType.FREELINKER || mtype == InterfaceType.FREELINKER2 || mtype == InterfaceType.MAX_CUBE_TAB_PLUS;
	}

	/**
	 * Reads the RFCOMM link and queues what arrives. A loss that setDisconnect did not cause
	 * disconnects the interface.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private volatile boolean isClosed = false;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
		}

		@Override
		public void run() {
			setName("SMBLBluetoothDevice@ConnectedThread");
			byte[] buffer = new byte[1024];
			try {
				InputStream input = mmSocket.getInputStream();
				while (!isClosed) {
					int bytes = input.read(buffer);
					if (bytes < 0) {
						break;
					}
					if (bytes > 0) {
						addMsgSmartLinkerQueue(buffer, bytes);
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "disconnected isClosed: " + isClosed, e);
			}
			if (!isClosed) {
				cancel();
				setState(ConnectState.NONE, 0);
				disconnect();
			}
		}

		int write(byte[] buffer, int offset, int length) {
			if (isClosed) {
				return -1;
			}
			try {
				OutputStream output = mmSocket.getOutputStream();
				output.write(buffer, offset, length);
				output.flush();
				return length;
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
				return -1;
			}
		}

		void cancel() {
			if (isClosed)
				return;
			isClosed = true;
			try {
				// Closing the socket ends a blocked read.
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
