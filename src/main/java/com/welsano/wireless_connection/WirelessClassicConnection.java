/*
 * Opens an RFCOMM socket to a classic Bluetooth device and runs the link on background threads.
 * connect creates the socket, reports CONNECTING and starts a thread that blocks on the socket
 * connect. On success that thread starts a ConnectedThread and reports CONNECTED and onConnected;
 * on failure it reports onDisconnected. The ConnectedThread passes what it reads to a listener
 * callback and sends a periodic keep-alive, and write and disconnect go through it once it exists.
 * mSocket and mConnectedThread are shared between the caller's thread and the connect thread.
 */
package com.welsano.wireless_connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.welsano.SMBLBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class WirelessClassicConnection extends WirelessConnection {

	private BluetoothDevice mDevice;
	private ConnectedThread mConnectedThread;
	private BluetoothSocket mSocket;
	private String TAG = "WIRELESSClassicConnection";
	private String mSocketType;
	protected final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	protected final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Fixed to false, so connect uses the insecure socket call and mSocketType reads "Insecure".
	 */
	private boolean SECURE = false;

	public WirelessClassicConnection(BluetoothDevice device, int mIndex, WirelessConnectionListener listener) {
		super(device, mIndex, listener);
		this.mDevice = device;
		this.mSensorIndex = mIndex;
		mSocketType = SECURE ? "Secure" : "Insecure";
		this.bluetoothConnectionType = "CLASSIC";
		Log.e(TAG,"WirelessClassicConnection  type: "+mDevice.getType());
	}

	@Override
	public void connect() {
		// Get a BluetoothSocket for a connection with the
		// given BluetoothDevice

		BluetoothSocket socket = null;
		try {
			if (SECURE) {
				socket = mDevice.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
			} else {
				socket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
			}
		} catch (IOException e) {
			Log.e(TAG, "Socket Type: " + mSocketType + "create() failed", e);
		}
		// If socket creation threw, mSocket is null here, and the connect thread's catch-all
		// branch reports onDisconnected.
		mSocket = socket;
		Log.d(TAG, "connect to: " + mDevice);
		mListener.onConnectStateChanged(mSensorIndex, SMBLBluetoothDevice.ConnectState.CONNECTING);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "BEGIN mConnectThread SocketType:" + mSocketType +"mmSocket="+mSocket);
				// Make a connection to the BluetoothSocket

				try {
					Log.d(TAG, "mmSocket.connect() start");
					// Runs off the caller's thread because this call blocks until the link is set
					// up or fails.
					mSocket.connect();
				} catch (IOException e) {
					Log.e(TAG, "mmSocket.connect() fail.."+e.toString());
					try {
						mSocket.close();
						// State NONE is reported only when closing succeeds; onDisconnected below
						// is reported either way.
						mListener.onConnectStateChanged(mSensorIndex, SMBLBluetoothDevice.ConnectState.NONE);
					} catch (IOException e2) {
						Log.e(TAG, "unable to close() " + mSocketType + " socket during connection failure", e2);
					}

					mListener.onDisconnected(mSensorIndex);
					return;
				}catch (Exception exp){
					mListener.onDisconnected(mSensorIndex);
					return;
				}

				Log.d(TAG, "connected, Socket Type:" + mSocketType);

				// The thread is created only after connect succeeds, so write returns -1 until
				// then.
				mConnectedThread = new ConnectedThread(mSocket, mSocketType,mDevice.getAddress(),mSensorIndex);
				mConnectedThread.start();
				mListener.onConnectStateChanged(mSensorIndex, SMBLBluetoothDevice.ConnectState.CONNECTED);
				mListener.onConnected(mSensorIndex);
			}
		}).start();
		
	}

	@Override
	public int write(byte[] packet, int startoffset, int endoffset) {
		// Returns -1 with no connected thread, otherwise the thread's result, which is 0 on a
		// write error or after cancel.
		if (mConnectedThread != null)
			return mConnectedThread.write(packet, startoffset, endoffset);
		else
			return -1;
	}

	/**
	 * While the connect attempt is still running, mConnectedThread is null and closing the socket
	 * ends the attempt.
	 */
	@Override
	public void disconnect() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		} else if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "unable to close() " + mSocketType + " socket during connection", e);
			}
		}
	}

	/**
	 * This thread runs during a connection with a remote device. It handles
	 * all incoming and outgoing transmissions.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final int mIndex;
		/**
		 * Set once by cancel; read and write check it before touching the socket streams.
		 */
		private boolean isClosed = false;
		private boolean isthreadrun = false;

		public ConnectedThread(BluetoothSocket socket, String socketType, String address, int mIndex) {
			Log.d(TAG, "create ConnectedThread: " + socketType);
			mmSocket = socket;
			this.mIndex = mIndex;
			isthreadrun = true;
		}

		@Override
		public void run() {

			Log.i(TAG, "BEGIN mConnectedThread");
			setName("SMBLBluetoothDevice@ConnectedThread");

			// Each read fills at most 256 bytes, and the same array is handed to the listener, so
			// its contents are overwritten by the next read.
			byte[] buffer = new byte[256];
			int bytes;
			long current_time = System.currentTimeMillis();
			long lastUpdateTime = current_time;

			// Keep listening to the InputStream while connected
			while (isthreadrun) {
				try {
					if (!isClosed) {
						InputStream input = mmSocket.getInputStream();
						bytes = input.read(buffer);
						if (bytes > 0) {
							mListener.onReceivedData(mIndex, buffer, bytes);
							
							// 10초마다 빈 패킷을 보내 연결 유지
							current_time = System.currentTimeMillis();
							// Same 10-second keep-alive as the BLE path, checked only after a read
							// returns data.
							if((current_time-lastUpdateTime) >= 10*1000)
							{
								write(new byte[20], 0,20);
								lastUpdateTime = current_time;
								Log.d("CounterThread","lastUpdateTime: " + lastUpdateTime);
							}
						}
					}
				} catch (IOException e) {
					Log.e(TAG, "disconnected isClosed: " + isClosed, e);

					// A read failure reports onDisconnected, then cancel stops the loop; cancel
					// returns at once if the link was already closed.
					mListener.onDisconnected(mIndex);
					cancel();
					break;
				}
             
			}
			Log.e(TAG, "thread run out.... ");

		}

		/**
		 * Write to the connected OutStream.
		 */
		public int write(byte[] packet, int startoffset, int endoffset) {
			int result = 0;
			try {
				if (!isClosed) {
			         Log.i(TAG,"WirelessClassicConnection write : "+endoffset);
					OutputStream output = mmSocket.getOutputStream();
					// The third argument is passed as a length, so callers pass a byte count in
					// endoffset; the result is that count, or 0 when closed or on IOException.
					output.write(packet, startoffset, endoffset);
					result = endoffset;
				}

			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
			return result;
		}

		public void cancel() {

			// Repeat calls are ignored, so both the read loop's failure path and disconnect can
			// call it.
			if (isClosed)
				return;

			try {
				Log.d("kbm","Bluetooth Device # ConnectedThread@cancel");
				isClosed = true;
				mmSocket.close();
				// Cleared in both branches so the read loop exits even if close fails.
				isthreadrun = false;

			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
				isthreadrun = false;
			}
		}
	}

}
