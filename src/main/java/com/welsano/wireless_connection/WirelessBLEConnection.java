/*
 * Connects to a bonded Bluetooth LE sensor through a WirelessSensor and forwards its events to the
 * WirelessConnectionListener. connect builds the sensor, registers this object for connection and
 * data callbacks, and reports CONNECTING. write and disconnect act on that sensor. Received data
 * is passed on, with a periodic 20-byte write while data keeps arriving.
 */
package com.welsano.wireless_connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.welsano.SMBLBluetoothDevice;
import com.welsano.WirelessSensor;

public class WirelessBLEConnection extends WirelessConnection implements WirelessSensor.OnConnectionListener, WirelessSensor.DataReceivedListener {

	private WirelessSensor mSensor;
	private String TAG = "WirelessBLEConnection";
	private Context mContext;
	/**
	 * Time of the last keep-alive write, starting at construction.
	 */
	private long lastUpdateTime ;
	public WirelessBLEConnection(Context context, BluetoothDevice device, int mIndex,WirelessConnectionListener listener)
	{
		super(device, mIndex, listener);
		this.mContext = context;
		this.bluetoothConnectionType = "BLE";
		lastUpdateTime = System.currentTimeMillis();
	}

	@Override
	public void connect() {
		// BOND 가 된경우만 연결
		if(mDevice.getBondState()  == BluetoothDevice.BOND_BONDED)
		{
			mSensor = new WirelessSensor(mDevice, mContext,(byte)mSensorIndex);
			mSensor.setOnConnectionListener(WirelessBLEConnection.this);
			mSensor.setDataReceiveListener(WirelessBLEConnection.this);
			mSensor.connect();
			Log.d(TAG,mSensorIndex+"번째에 새 객체 만들고 연결 시도");
			mListener.onConnectStateChanged(mSensorIndex, SMBLBluetoothDevice.ConnectState.CONNECTING);
		}
		else
			Log.e("packet/bonding", "연결하려는데 페어링이 안되어있음. : ");
	}

	@Override
	public int write(byte[] packet,int startoffset,int endoffset) {
		if(mSensor != null){
			return mSensor.writeBytes(packet,startoffset,endoffset);
		}
		else
			return -1;
	}

	@Override
	public void disconnect() {
		if(mSensor != null)
		{
			mSensor.close();
			// Clearing the reference makes later write calls return -1 until connect runs again.
			mSensor = null;
		}
	}

	@Override
	public void onWirelessDisconnect(int index) {
		mListener.onDisconnected(index);
	}

	@Override
	public void onWirelessReceivedGatt(int index) {
		mListener.onConnected(index);
	}

	@Override
	public void onWirelessDataReceived(int index,byte[] data,int size)
	{
		mListener.onReceivedData(index, data, size);
		long current_time = System.currentTimeMillis();
		// Keep-alive sends at most one zero-filled 20-byte packet per 10 seconds, and only when
		// data arrives; e.g. data arriving 10.5 s after the last write sends one and resets the
		// timer.
		if((current_time-lastUpdateTime) >= 10*1000)
		{
			write(new byte[20], 0,20);
			lastUpdateTime = current_time;
			Log.d("CounterThread","onWirelessDataReceived lastUpdateTime: " + lastUpdateTime);
		}
	}

}
