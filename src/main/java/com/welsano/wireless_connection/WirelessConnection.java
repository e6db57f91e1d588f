/*
 * Base class for a sensor link: subclasses supply connect, write and disconnect. It also holds
 * per-link decoding state. SetSensorConnect picks, from the sensor code, how many values each
 * buffer holds, whether they are floats or shorts, and the scale for each. The two getSensorValues
 * methods read that many values from a buffer and scale them. GetSensorIndex maps some sensor
 * codes to a sub-index, and setPhotogaetmode stores photogate settings.
 */
package com.welsano.wireless_connection;

import android.bluetooth.BluetoothDevice;

import com.welsano.SMBLBluetoothDevice;
import com.welsano.WirelessSensorMessage;
import com.welsano.enums.SENSOR_ID_CODE;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class WirelessConnection {
      
	
	/**
	 * Output of getSensorValuesfrombuffer; only the first unitCount slots are written per call.
	 */
	public double mSensorDoubleValue[] = new double[256];
	public int unitCount = 1; //블루투스로 던진 센서 개수 
	private boolean isFloatRead = true; //블루투스로 던진 센서 타입  float / int
	/**
	 * Per-value scale factors, indexed like the values in a buffer; SetSensorConnect sets
	 * unitCount to at most 4, matching this array's length.
	 */
	private double []floatTOint = new double[4];
	
	private SENSOR_ID_CODE mWirelessSensorCodes;
	private int photogate_mode = -1;
	private int photogate_mode_param = -1;
	public boolean issensor_realtime = false;

	protected WirelessConnectionListener mListener;
	protected BluetoothDevice mDevice;
	protected int mSensorIndex;
	protected String bluetoothConnectionType;
	public WirelessSensorMessage.WirelessSensorMessageRecvParser mWirelessParser;
	public int mRemainedIgnoreDataCount ;
	public Queue<ByteBuffer> SensorDataQueue; //소켓을 통해 들어오는 버퍼 
	
	public interface WirelessConnectionListener {
		public  void onReceivedData(int index, byte[] data, int size);
		public  void onDisconnected(int index);
		public  void onConnectStateChanged(int index, SMBLBluetoothDevice.ConnectState state);
		public  void onConnected(int index);
	}
	
	public WirelessConnection(BluetoothDevice device, int mIndex, WirelessConnectionListener listener){
      mDevice = device;
      mSensorIndex = mIndex;
      mListener = listener;
      // Receive parser created with a capacity argument of 64*1024 = 65536.
      mWirelessParser = new WirelessSensorMessage.WirelessSensorMessageRecvParser(64*1024);
      mWirelessSensorCodes =  SENSOR_ID_CODE.SC_UNKNOWN;
      SensorDataQueue = new LinkedBlockingQueue<ByteBuffer>();
	}
	

	public void disconnect(){
		// All three transport methods throw IllegalArgumentException in this class, so only
		// subclass instances can connect, write or disconnect.
		throw new IllegalArgumentException("반드시 오버라이드를 하세요");
	}


	public int write(byte[] packet,int startoffset,int endoffset){ 		
		throw new IllegalArgumentException("반드시 오버라이드를 하세요");
	}

	public void connect(){
		throw new IllegalArgumentException("반드시 오버라이드를 하세요");
	}
	
	public String getDevicename()
	{
		return mDevice.getName();
	}
	public String getDeviceAddress()
	{
		return mDevice.getAddress();
	}
	public String getWirelessConnectionType(){
		return bluetoothConnectionType;
	}
	public void setPhotogaetmode(int mode,int paramid,int phogatemode)
	{
		photogate_mode = mode;
		photogate_mode_param = paramid;
		// Modes 2 and 3 turn issensor_realtime on; other values leave it as it was rather than
		// clearing it.
		if( (phogatemode == 2) || (phogatemode == 3))
			issensor_realtime = true;
		
	}
	public void SetSensorConnect(SENSOR_ID_CODE sensorid){
		
		mWirelessSensorCodes =  sensorid;
		// Resets to the default of one float value scaled by 10000 before the switch overrides it
		// per sensor; codes not listed keep this default.
		unitCount = 1;
		isFloatRead = true;
		floatTOint[0] = 10000;
		floatTOint[1] = 10000;
		floatTOint[2] = 10000;
		floatTOint[3] = 10000;
		
		
		switch(mWirelessSensorCodes)
		{
			case WIRELESS_MAGNETIC_FIELD_108_50:
		    case WIRELESS_MAGNETIC_FIELD_108:
		    case WIRELESS_RGB_112C:
		    case WIRELESS_MULTICO2_133:
		    	unitCount = 3;
				isFloatRead = false;
				break;
		    case WIRELESS_HUMIDITY_117:
	    	case WIRELESS_PRESSURE_TEMP_134:
	    	case WIRELESS_FINE_DUST_115:
		    	unitCount = 2;
				isFloatRead = false;
				break;
	    	case WIRELESS_FORCE_105:	    
	    	case WIRELESS_WATERTEMP_132:	
	    		unitCount =4;
				isFloatRead = false;
				break;
					
			// Keeps unitCount at 1 but reads a short instead of a float.
			case WIRELESS_CO2_111C:
				isFloatRead = false;
				break;
			case WIRELESS_ENERGE_131:
				unitCount = 4;
				isFloatRead = false;
				floatTOint[0] = 10000;
				floatTOint[1] = 10000;
				floatTOint[2] = 10000;
				// The fourth value gets a larger scale: a raw short of 5 becomes 5000000.0 instead
				// of 50000.0.
				floatTOint[3] = 1000000;
				break;
			case WIRELESS_SMART_CART:
				unitCount = 3;
				isFloatRead = false;

            floatTOint[0] = 10000;
            floatTOint[1] = 10000;
            // The third value is scaled by 9806.65f instead of 10000, so a raw short of 2 becomes
            // about 19613.3.
            floatTOint[2] = 9806.65f;
				break;	
	    	default:
				break;	    			
		}		               		  				   
	}
	
	
	public int getSensorValuesfrombuffer(ByteBuffer buffer)
	{
		
		// Reads unitCount consecutive values from the buffer's current position, advancing it;
		// e.g. for a two-value short sensor, raw shorts 12 and -3 become 120000.0 and -30000.0.
		for(int i = 0; i< unitCount ;i++)
		{
			if(isFloatRead)
				mSensorDoubleValue[i] = buffer.getFloat();
			else
				mSensorDoubleValue[i] = buffer.getShort();
			
			mSensorDoubleValue[i] *=  floatTOint[i]; 

		}
		
		return unitCount;
		
	}
		
	/**
	 * Takes the next queued buffer, and an empty queue yields null. Fills values[index ..
	 * index+unitCount-1] and stamps each with time in times.
	 */
	public void getSensorValuesfrombufferdouble(double [] values,int index,double []times,double time)
	{
		ByteBuffer buffer = SensorDataQueue.poll();
		
		for(int i = 0; i< unitCount ;i++)
		{
			if(isFloatRead)
				values[index + i] = buffer.getFloat() *  floatTOint[i];
			else
				values[index + i] = buffer.getShort() * floatTOint[i];
			
			// Every value from one buffer shares the same timestamp, time.
			times[index+i] = time;
		}
	}
	
	public void SetSensorDisConnect(){
		// Only resets the code; unitCount, isFloatRead and the scales stay as last set until the
		// next SetSensorConnect.
		mWirelessSensorCodes =  SENSOR_ID_CODE.SC_UNKNOWN;
	}
	public SENSOR_ID_CODE GetSensorIDCODE(){
		return mWirelessSensorCodes;
	}	
	public int GetSensorIndex(){
		
    	int sensorindex = 0;
    	// Sensors not listed return 0; e.g. WIRELESS_COLORIMETER_128_D gives 3, and both
    	// WIRELESS_RGB_112C and WIRELESS_MAGNETIC_FIELD_108_50 give 1.
    	switch(mWirelessSensorCodes){
    	
    	    case WIRELESS_RGB_112C:
    	    case WIRELESS_COLORIMETER_128_B:
    	    	sensorindex = 1;
                break;
    	    case WIRELESS_RGB_112U:
    	    case WIRELESS_COLORIMETER_128_C: sensorindex = 2; break;
    	    case WIRELESS_COLORIMETER_128_D: sensorindex = 3; break;
    	    case WIRELESS_COLORIMETER_128_E: sensorindex = 4; break;
    	    case WIRELESS_COLORIMETER_128_F: sensorindex = 5; break;
    	    case WIRELESS_TURBIDITY_128_T:   sensorindex = 6; break;
    	    case WIRELESS_MAGNETIC_FIELD_108_50: sensorindex = 1; break;
    	    default:  sensorindex = 0; break;
    	    
    	}
		return sensorindex;		
	}

}
