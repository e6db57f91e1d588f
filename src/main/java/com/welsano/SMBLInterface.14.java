package com.welsano;
import android.os.SystemClock;
import android.util.Log;
import com.koreadigital.common.ByteUtil;
import com.welsano.data.CalibrationFunction;
import com.welsano.data.ScSensorInfo;
import com.welsano.enums.SENSOR_CAL_FUNCS;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class SMBLInterface {
	public SMBLDevice InterfaceDevice = null;
	private enum CommandStatus {
		WAIT,
		OK,
		FAIL
	};

	private static class SyncObject {
		public final String mTag;
		public CommandStatus mFlag = CommandStatus.WAIT;

		public SyncObject(String tag) {
			mTag = tag;
		}
	};

	
	public interface SMBLInterfaceListener {
		void onDisconnectInterface();
	};


	private I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple;

	private int[] mSensorDetectFlg;

	private SyncObject mWaitAckSyncObj_SensorBoxSensorSelect;

	private double[] Snapshot_adc_value;


	/**
	 * True only when compValue lies strictly inside (tempValue - bound, tempValue + points). With
	 * tempValue 10, points 2 and bound 3, it accepts 7 < v < 12.
	 */
	private static boolean checkBound(final double tempValue,double points,final double bound,final double compValue) {
		final double period = points;
		final double base = tempValue;
		final double diff = bound;
		double val = compValue;		
		if ((val < (base + period)) 
				&& (base - diff) < val )
			return true;
		else
			return false;
	}

	private static long getUnsignedInt(int val){
		// Keeps the low 32 bits as a non-negative long: -1 becomes 4294967295.
		return val & 0x00FFFFFFFFl;
	}

	private static long getUnsignedShort(int val){
		// Keeps the low 16 bits: -1 becomes 65535.
		return (long)val & 0x0000FFFF;
	}


	/**
	 * Inverts the sensor's first calibration function to turn a physical value fv into a raw ADC
	 * count. The result is truncated toward zero, and any function other than the three K-type
	 * ones yields 0. adcdata is not read.
	 */
	private int CalibrationPointfloatToADC(ScSensorInfo sensordesc, int adcdata, double fv){
		int retvalue = 0;
		double targetadc;

		CalibrationFunction cf = sensordesc.CalibrationInfo.calFuncList.get(0);
		double[] fZero = sensordesc.CalibrationInfo.ZeroOffset;

		if (cf.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_1POINT){
			// One point through the origin: [0][0]=100 and [0][1]=4000 give 0.025 per count.
			double ratio = cf.ktype_coefficients_factory[0][0] / cf.ktype_coefficients_factory[0][1];
			targetadc = (fv - fZero[0]) / ratio;
			retvalue = (int)targetadc;

		}else if (cf.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT){
			// Line through two [value, adc] points: (100, 4000) and (0, 0) give ratio 0.025 and
			// bpos 0, so fv 50 with zero offset 0 maps to adc 2000. The points need distinct ADC
			// values, or the ratio divides by zero.
			double ratio = (cf.ktype_coefficients_factory[0][0] - cf.ktype_coefficients_factory[1][0]) / (cf.ktype_coefficients_factory[0][1] - cf.ktype_coefficients_factory[1][1]);
			double bpos = cf.ktype_coefficients_factory[1][0] - (ratio * cf.ktype_coefficients_factory[1][1]);

			targetadc = (fv - fZero[0] - bpos) / ratio;
			retvalue = (int)targetadc;

		}else if (cf.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_3POINT){
			// Three points form two line segments, from points 0-1 and 1-2. User coefficients
			// replace factory ones when issetuser is set.
			double ratio1, bpos1;
			double ratio2, bpos2;
			double minpos, maxpos;

			if (cf.issetuser)
			{
				ratio1 = (cf.ktype_coefficients_user[0][0] - cf.ktype_coefficients_user[1][0]) / (cf.ktype_coefficients_user[0][1] - cf.ktype_coefficients_user[1][1]);
				bpos1 = (cf.ktype_coefficients_user[1][0] - (ratio1 * cf.ktype_coefficients_user[1][1]));

				ratio2 = (cf.ktype_coefficients_user[1][0] - cf.ktype_coefficients_user[2][0]) / (cf.ktype_coefficients_user[1][1] - cf.ktype_coefficients_user[2][1]);
				bpos2 = (cf.ktype_coefficients_user[2][0] - (ratio2 * cf.ktype_coefficients_user[2][1]));

				if (cf.ktype_coefficients_user[1][1] > cf.ktype_coefficients_user[0][1]) {
					minpos = bpos1 + (ratio1 * cf.ktype_coefficients_user[0][1]) + fZero[0];
					maxpos = bpos1 + (ratio1 * cf.ktype_coefficients_user[1][1]);
				}else{
					minpos = bpos1 + (ratio1 * cf.ktype_coefficients_user[1][1]) + fZero[0];
					maxpos = bpos1 + (ratio1 * cf.ktype_coefficients_user[0][1]);
				}

			}else{
				ratio1 = (cf.ktype_coefficients_factory[0][0] - cf.ktype_coefficients_factory[1][0]) / (cf.ktype_coefficients_factory[0][1] - cf.ktype_coefficients_factory[1][1]);
				bpos1 = (cf.ktype_coefficients_factory[1][0] - (ratio1 * cf.ktype_coefficients_factory[1][1]));

				ratio2 = (cf.ktype_coefficients_factory[1][0] - cf.ktype_coefficients_factory[2][0]) / (cf.ktype_coefficients_factory[1][1] - cf.ktype_coefficients_factory[2][1]);
				bpos2 = (cf.ktype_coefficients_factory[2][0] - (ratio2 * cf.ktype_coefficients_factory[2][1]));

				if (cf.ktype_coefficients_factory[1][1] > cf.ktype_coefficients_factory[0][1]) {
					minpos = bpos1 + (ratio1 * cf.ktype_coefficients_factory[0][1]) + fZero[0];
					maxpos = bpos1 + (ratio1 * cf.ktype_coefficients_factory[1][1]);
				}else{
					minpos = bpos1 + (ratio1 * cf.ktype_coefficients_factory[1][1]) + fZero[0];
					maxpos = bpos1 + (ratio1 * cf.ktype_coefficients_factory[0][1]);
				}

			}


				// The first segment covers values between its two points. minpos already includes
				// the zero offset and maxpos gets it here; any other value uses the second
				// segment.
				if (fv >= minpos && fv <= maxpos + fZero[0]) {
					targetadc = (fv - fZero[0] - bpos1) / ratio1;
					retvalue = (int)targetadc;
				}else{
					targetadc = (fv - fZero[0] - bpos2) / ratio2;
					retvalue = (int)targetadc;
				}
		}

		Log.e("kbm","CalibrationPointfloatToADC fv=" + fv +",adc=" + retvalue);
		return retvalue;
	}


	public void sensorBoxInnerSensorSelect(int clearflag) {
		final int max_retrycnt = 3;
		ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE/8);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		bb.putInt(clearflag);
		SMBLMessage msg = SMBLMessage.createMessage(335544608, bb.array(), 0, 4);

		// Reset before sending so an earlier acknowledgement cannot end the wait. There are up to
		// three sends, and failure after the last is silent.
		mWaitAckSyncObj_SensorBoxSensorSelect.mFlag = CommandStatus.WAIT;

		for(int i = 0; i < max_retrycnt; i++){
			Log.e("kbm","SensorBox Inner Sensor Select");
			InterfaceDevice.writeBytes(msg.getByteArray(), msg.length(),null);


			if (WaitforACK(mWaitAckSyncObj_SensorBoxSensorSelect,InterfaceDevice.getAckTimeoutMS())) {
				// The four detect flags are cleared only after an ack, and only when clearflag is
				// nonzero.
				if(clearflag != 0) {
					for(int i2 = 0; i2 < 4; i2++){
						mSensorDetectFlg[i2] = 0;
					}
				}
				break;
			}
		}
	}

	public double GetSnapshotADCValue(int adc){
		// There is no range check; a bad index throws ArrayIndexOutOfBoundsException.
		return Snapshot_adc_value[adc];
	}

	private boolean SetKtype_UniqID(int i2caddr , int id , int mypid){
		byte xcomm = 0;
		byte comm_send[] = new byte[16];
		int datalen = 0;

		comm_send[0] = 'W';
		comm_send[1] = 'Z';
		comm_send[2] = (byte) 0xA5;
		comm_send[3] = (byte) 0x78;
		comm_send[4] = 0x04;

		ByteUtil.castInt32_To_ByteArray(id, ByteOrder.BIG_ENDIAN, comm_send, 5);
		datalen = 9;

		xcomm = (byte) 0x71;
		boolean bret = writeSimpleI2C_32Byte(i2caddr,xcomm,comm_send,datalen);
		if (bret == false) return false;
		// -1 skips the second write. Otherwise mypid is cut to 16 bits and sent big-endian to
		// register 0x00. A failed ID write returns before this point.
		if(mypid != -1){
			comm_send[0] = 'W';
			comm_send[1] = 'Z';
			comm_send[2] = (byte) 0xA5;
			comm_send[3] = (byte) 0x00;
			comm_send[4] = 0x02;

			ByteUtil.castInt16_To_ByteArray((short) mypid,ByteOrder.BIG_ENDIAN, comm_send,5);
			datalen = 7;

			xcomm = (byte) 0x71;
			bret = writeSimpleI2C_32Byte(i2caddr,xcomm,comm_send,datalen);
			if (bret == false) return false;
		}


		return true;
	}

	private boolean WriteKtype_Calinfo (ScSensorInfo tempSensorInfo, int busdev, Boolean xbank,int listcount, int[] adcvalarray, float[] fvalarray, int pctype) {
	    int thissensorID = -1;
	    
		// The stop is sent first. A missing sensor ID then returns false before any calibration
		// write. A null xbank throws on unboxing.
		Ktype_Command_Stop(busdev,0x71);
	    thissensorID = getSensorId(tempSensorInfo);
	    
	    if (thissensorID == -1)
	    	return false;
		
		int xtemppos = 0;
		int floatpos = 0;
		int adcpos = 0;
		byte xtempdata = 0;
		byte[] txbyte = new byte[32];
		
		boolean bret = false;
		
		// register positions depend on the selected bank
		if(xbank == false){
			xtemppos		= 0x43;
			floatpos		= 0x44;
			adcpos			= 0x60;
		}else{
			xtemppos        = 0x13;
			floatpos		= 0x14;
			adcpos			= 0x30;
		}
			
			
		txbyte[0] = 'W';
		txbyte[1] = 'Z';
		txbyte[2] = (byte) 0xA5;
		// Frames are 'W', 'Z', 0xA5, register, payload length, then the payload.
		txbyte[3] = (byte) xtemppos;
		txbyte[4] = 1;
		txbyte[5] = (byte) listcount;
		int retrycnt;
		// Each write is tried up to five times, 10 ms apart, and a 100 ms pause follows every
		// successful one.
		for (retrycnt = 0; retrycnt < 5; retrycnt++) {
			if (writeSimpleI2C_32Byte(busdev, (byte) 0x71, txbyte, 6) != true) {
				SystemClock.sleep(10);
			}else{
				bret = true; 
				break;
			}
		}
		
		if (bret == false){
			Log.e("kbm","WriteKtype_Calinfo error-0");
			return bret;
		}
		
		SystemClock.sleep(100);
		
		txbyte[0] = 'W';
		txbyte[1] = 'Z';
		txbyte[2] = (byte) 0xA5;
		txbyte[3] = (byte) floatpos;
		txbyte[4] = 4;

		for (int ix = 0; ix < listcount; ix++) {
			// Floats are 4 bytes apart and ADC words 2 apart. In bank false, point 2 goes to 0x4C
			// and its ADC word to 0x64. Seven points fill the float area up to the start of the
			// ADC area.
			txbyte[3] = (byte) (floatpos + (ix * 4));
			ByteUtil.castFloat_To_ByteArray(fvalarray[ix], ByteOrder.LITTLE_ENDIAN, txbyte, 5);

			for (retrycnt = 0; retrycnt < 5; retrycnt++) {
				if (writeSimpleI2C_32Byte(busdev, (byte) 0x71, txbyte, 9) != true) {
					SystemClock.sleep(10);
					bret = false;
				} else {
					bret = true;
					break;
				}
			}
			if (bret == false){
				Log.e("kbm","WriteKtype_Calinfo error-1=" + ix);
				return bret;
			}
			SystemClock.sleep(100);
			
		}

		xtemppos        = 0x60;
		xtempdata       = 2;
		txbyte[0] = 'W';
		txbyte[1] = 'Z';
		txbyte[2] = (byte) 0xA5;
		txbyte[3] = (byte) xtemppos;
		txbyte[4] = xtempdata;

		int tempvalshort = 0;
		for(int ix = 0 ; ix < listcount ; ix++){
			txbyte[3] = (byte) (ix * 2 + adcpos);
			tempvalshort = adcvalarray[ix];
			ByteUtil.castUint16_To_ByteArray(tempvalshort, ByteOrder.LITTLE_ENDIAN, txbyte, 5);

			for (retrycnt = 0; retrycnt < 5; retrycnt++) {
				if (writeSimpleI2C_32Byte(busdev, (byte) 0x71, txbyte, 7) != true) {
					SystemClock.sleep(10);
					bret = false;
				} else {
					bret = true;
					break;
				}
			}
			if (bret == false){
				Log.e("kbm","WriteKtype_Calinfo error-3=" + ix);
				return bret;
			}
			SystemClock.sleep(100);
		}


		// The sensor ID is read back and rewritten up to ten times, 300 ms apart. The method
		// returns true even if the ID still differs.
		int sensorwhoami = Read_Ktype_SensorID(busdev);
		if(sensorwhoami != thissensorID){
			for (retrycnt = 0; retrycnt < 10; retrycnt++) {
				SetKtype_UniqID(busdev, thissensorID, -1);
						
				Log.e("kbm","error after sensorwhoami =" + Integer.toHexString(sensorwhoami));
				SystemClock.sleep(300);
				sensorwhoami = Read_Ktype_SensorID(busdev);
						
				if(sensorwhoami == thissensorID)
					break;
			}
		}

		Log.e("kbm","----------sensorwhoami =" + Integer.toHexString(sensorwhoami));		
		return true;
	}
	

	public I2C_ReadWriteSimpleDesc getSnapshotI2CDescSimple() {
		return m_snapshot_I2CDescSimple;
	}

	public int addSensor(String address) {
		return InterfaceDevice.addSensor(address);
	}

	public List<String> getConnectedSensorAddressList() {
		return InterfaceDevice.getConnectedSensorAddressList();
	}

	public int checkSensorConnected(int index) {
		return InterfaceDevice.checkSensorConnected(index);
	}

	public void disconnectIndividualSensor(int index) {
		InterfaceDevice.disconnectIndividualSensor(index);
	}

	public boolean addSensorEnabled() {
		return InterfaceDevice.addSensorEnabled();
	}

	public void updateSensor(int index, boolean enable) {
		InterfaceDevice.updateSensor(index, enable);
	}
	
	
	private class WaiterThread extends Thread {
		public boolean isRun = false;	
		public boolean stopflg = false;
		byte[] recvbuf = new byte[4096];
		int recvsize;
		
		@Override
		public void run() {
			setName("SMBLInterface@WaiterThread");
			// The loop runs while stopflg is true.
			while (stopflg) {
				// InterfaceDevice is read once per pass, so a concurrent change cannot switch
				// devices mid-pass.
				SMBLDevice device = InterfaceDevice;
				if (device != null) {
					SMBLMessageSimple smsgsimple = device.getSimpleMsg();
					// Simple messages are drained before any raw read.
					if(smsgsimple != null){
						ProcessPacketsimple(smsgsimple);
						continue;
					}
					
					if (device.hasReadData()) {
						recvsize = device.readBytes(recvbuf, recvbuf.length);
						if (recvsize > 0) {
							SMBLMessage[] msgs = SMBLMessage.createFromRecvBuffer(recvbuf, recvsize);
	
							for (int i = 0; i < msgs.length; ++i) {
								
								boolean processpacketresult = ProcessPacket(device.preprocessMessage(msgs[i], SMBLInterface.this));
	
								// A false result drops the remaining messages from this read.
								if (!processpacketresult) break;
							}
						}
						
					}else{
						try{
							device.waitReadData(1);
						}catch(Exception e){}
					}
				}else {
					// Sleeps when no device is set so the loop does not spin.
					try{Thread.sleep(10);}catch(Exception e){}
				}
			}
		}
	}
	
}
