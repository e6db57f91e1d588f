package com.welsano;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.util.Log;
import com.koreadigital.common.ByteUtil;
import com.welsano.enums.BluetoothType;
import com.welsano.enums.ConnectionType;
import com.welsano.enums.SMBL_DEVICE_STATE;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SMBLInterface {

	public SMBLDevice InterfaceDevice = null;
	public SMBLDevice InterfaceDevice_usb = null; 
	
	public String usb_debug_msg = ""; 

	private WaiterThread mWaiterThread;

	private boolean isInterfaceConnected;
	private ByteBuffer SensorSnapshotData;
	private boolean Issnapshotdatavalid;

	private int SensorConnectFlg;
	private int[] mSensorDetectFlg;
	private int[] m_SensorIOFlg_lo;
	private int[] m_SensorIOFlg_hi;
	private int FirmwareVersion;
	private int FirmwareUpdate_side;
	private int FirmwareUpdate_version_index;
	private int mBatteryFlag;
	private BatteryNotifier.BatteryState mLastBatteryState;
	private int mLastBatteryRemain;
	private byte[] m_Sensor_Detect_Address;
	
	private SyncObject mWaitAckSyncObj;
	private SyncObject mWaitAckSyncObj_Write;
	private SyncObject mWaitAckSyncObj_WriteSimple;
	private SyncObject mWaitAckSyncObj_Read;
	private SyncObject mWaitAckSyncObj_ReadSimple;
	private SyncObject mWaitAckSyncObj_CheckConnect;
	private SyncObject mWaitAckSyncObj_SensorCheck;
	private SyncObject mWaitAckSyncObj_FirmwareUpdate;
	private SyncObject mWaitAckSyncObj_SensorBoxSensorSelect;
	
	private I2C_IoTimeEventDesc m_snapshot_I2CDesc;
	private I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple;

    private byte[] oneshotmsgbuff;
    private int current_interface_type;

	private int[] mSensorRange;

	private enum CommandStatus {
		WAIT,
		OK,
		FAIL,
	}

	private static class SyncObject {
		public CommandStatus mFlag = CommandStatus.WAIT;
		public final String mTag;

		public SyncObject(String tag) {
			mTag = tag;
		}
	}

	// byte Data -> int 변환
	public int convertirOctetEnEntier(byte []octets){
	    // Builds an int from the first four bytes, least significant first; for example {0x01,
	    // 0x02, 0x00, 0x00} gives 513. The array needs at least 4 elements.
	    return    (octets[0] & 0xFF)
	            + ((octets[1] & 0xFF) << 8)
	            + ((octets[2] & 0xFF) << 16)
	            + ((octets[3] & 0xFF) << 24);
	}
	
	/**
	 * Dispatches one device reply by command id. Each ack sets the waiter's flag and calls
	 * notifyAll while holding that object's monitor, so a thread in WaitforACK sees the new flag.
	 * It returns false only when a measurement packet arrives after measuring stopped.
	 */
	private boolean ProcessPacket(SMBLMessage msg) {
		ByteBuffer buffer = msg.getBuffer();
		int command_id = msg.getCommand();

		switch (command_id) {
		
		case 268435457: // CONNECT_OK
			Log.e("kbm","sdk MTSYNC_CMD_CONNECT_OK =");
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case 268435463: // SNAPSHOT_READ_ACK
			Log.d("kbm","MTSYNC_CMD_SNAPSHOT_READ_ACK........");
			// Fixed layout: 4 channels of 8 ints from packet offset 16, 128 bytes in total.
			// Validity is cleared before the overwrite and set again only under the lock, after
			// every value is copied.
			Issnapshotdatavalid = false;
			SensorSnapshotData.clear();
			int int_cnt = 0;
			for (int ch = 0; ch<4; ch++){
				for (int qidx = 0 ; qidx<8; qidx++ ) {
					Log.d("kbm","r="+int_cnt+",d="+buffer.getInt(16+int_cnt));
					SensorSnapshotData.putInt(int_cnt, buffer.getInt(16+int_cnt));
					int_cnt+=4;
				}
			}
			synchronized (mWaitAckSyncObj_Read) {
				Issnapshotdatavalid = true;
				mWaitAckSyncObj_Read.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_Read.notifyAll();
			}
			break;				
		case 268435465:
			synchronized (mWaitAckSyncObj_Write) {
				mWaitAckSyncObj_Write.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_Write.notifyAll();
			}
			break;				
		case 268435467:
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case 268435471:
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case 268435474: // CHECK_SENSORBOX_CONNECT
			SensorConnectFlg = buffer.getInt(12);
			synchronized (mWaitAckSyncObj_CheckConnect) {
				mWaitAckSyncObj_CheckConnect.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_CheckConnect.notifyAll();
			}
			break;
		case 268435484: // OSUPDATE_INIT_ACK
			FirmwareUpdate_side = buffer.getInt(12);
			FirmwareUpdate_version_index = buffer.getInt(16);
			Log.d("kbm","MTSYNC_CMD_OSUPDATE_INIT_ACK......."+"FirmwareUpdate_side="+FirmwareUpdate_side+
					"FirmwareUpdate_version_index="+FirmwareUpdate_version_index);
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case 268435486: // OSUPDATE_END_ACK
			Log.d("kbm","MTSYNC_CMD_OSUPDATE_END_ACK......."+"="+System.currentTimeMillis());
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case 268435488: // OSUPDATE_WRITE_ACK
			Log.d("kbm","MTSYNC_CMD_OSUPDATE_WRITE_ACK......."+"="+System.currentTimeMillis());
			synchronized (mWaitAckSyncObj_FirmwareUpdate) {
				mWaitAckSyncObj_FirmwareUpdate.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_FirmwareUpdate.notifyAll();
			}
			break;
		case 268435496: // GET_VERSION_ACK
			FirmwareVersion = buffer.getInt(12);
			Log.d("kbm","MTSYNC_CMD_GET_VERSION_ACK.....FirmwareVersion.."+"="+FirmwareVersion);
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case 302002176: // snapshot read failed
			Issnapshotdatavalid = false;
			SensorSnapshotData.clear();
			synchronized (mWaitAckSyncObj_Read) {
				mWaitAckSyncObj_Read.mFlag = CommandStatus.FAIL;
				mWaitAckSyncObj_Read.notifyAll();
			}
			break;	
		case 302002178:
			MeasureDataReceiveByteWriteBuff(buffer);
			// Returning false here skips the snapshot update for this packet once measuring has
			// stopped. Otherwise control falls through to the variable-length handler.
			if (!InterfaceDevice.isMeasuring()) {
				HBL_ReadWriteStop();
				return false;
			}
			// falls through to the snapshot data handling below
		case 302002177: // 가변길이 
			Issnapshotdatavalid = false;
			SensorSnapshotData.clear();
			if ( m_snapshot_I2CDesc==null ) {
				synchronized (mWaitAckSyncObj_Read) {
					mWaitAckSyncObj_Read.mFlag = CommandStatus.FAIL;
					mWaitAckSyncObj_Read.notifyAll();
				}
			} else {
				int byte_read_idx = 28; // LEN 저장된 위치
	
				int srcdata_index; 
				int desdata_index;
				
				// 채널 
				for ( int ch = 0; ch<4; ch++){
					if ( m_snapshot_I2CDesc.ChannelEnable[ch]!=0 )  {
						byte nQAvailaibleLen = m_snapshot_I2CDesc.MultiCount[ch]; // 멀티카운트 
						srcdata_index = byte_read_idx;
						// Each channel owns 8 slots of 4 bytes in the snapshot, 32 bytes per
						// channel; for example channel 2 always starts at byte 64, even when lower
						// channels are disabled.
						desdata_index = ch*8*4;
						for (int qidx = 0 ; qidx<nQAvailaibleLen; qidx++ ) {
							int nFieldLen = (m_snapshot_I2CDesc.IIC_Bnum[ch] == 0) ? 4 : m_snapshot_I2CDesc.IIC_Bnum[ch];
							// A field outside the packet fails the whole read and stops parsing.
							// Issnapshotdatavalid stays false, so the partly filled snapshot must
							// not be used.
							if ( srcdata_index>=4096 || srcdata_index<=0 || srcdata_index + nFieldLen > buffer.limit() ) {
								Log.e("kbm","byte_read_idx==============================================================");
								Log.e("kbm","byte_read_idx="+srcdata_index+",srcdata_index="+byte_read_idx+",desdata_index="+desdata_index);
								Log.e("kbm","byte_read_idx==============================================================");
								synchronized (mWaitAckSyncObj_Read) {
									mWaitAckSyncObj_Read.mFlag = CommandStatus.FAIL;
									mWaitAckSyncObj_Read.notifyAll();
								}
								return true;
							}

							switch (m_snapshot_I2CDesc.IIC_Bnum[ch]) {
							
							case 1:
								SensorSnapshotData.put(desdata_index, buffer.get(srcdata_index));
								SensorSnapshotData.put(desdata_index+1, (byte)0);
								SensorSnapshotData.put(desdata_index+2, (byte)0);
								SensorSnapshotData.put(desdata_index+3, (byte)0);
								srcdata_index += 1;
								desdata_index += 4;
								break;									
							// Device fields are reversed into the 4-byte slot and zero-padded; for
							// example source bytes 0x12 0x34 become 0x34 0x12 0x00 0x00.
							case 2:
								SensorSnapshotData.put(desdata_index+0, buffer.get(srcdata_index+1));
								SensorSnapshotData.put(desdata_index+1, buffer.get(srcdata_index));
								SensorSnapshotData.put(desdata_index+2, (byte)0);
								SensorSnapshotData.put(desdata_index+3, (byte)0);
								srcdata_index += 2;
								desdata_index += 4;
								break;
							case 3:
								SensorSnapshotData.put(desdata_index+0, buffer.get(srcdata_index+2));
								SensorSnapshotData.put(desdata_index+1, buffer.get(srcdata_index+1));
								SensorSnapshotData.put(desdata_index+2, buffer.get(srcdata_index+0));
								SensorSnapshotData.put(desdata_index+3, (byte)0);
								srcdata_index += 3;
								desdata_index += 4;
								break;
							case 4:
								SensorSnapshotData.put(desdata_index+0, buffer.get(srcdata_index+3));
								SensorSnapshotData.put(desdata_index+1, buffer.get(srcdata_index+2));
								SensorSnapshotData.put(desdata_index+2, buffer.get(srcdata_index+1));
								SensorSnapshotData.put(desdata_index+3, buffer.get(srcdata_index+0));
								srcdata_index += 4;
								desdata_index += 4;
								break;
							// A width of 0 means a full 4-byte value, copied in the buffer's own
							// byte order rather than reversed like width 4.
							case 0:	// 4byte 정
								SensorSnapshotData.putInt(desdata_index, buffer.getInt(srcdata_index));
								srcdata_index += 4;
								desdata_index += 4;
								break;
							// Other widths are copied byte by byte without reordering, and the
							// destination advances by the field width instead of by 4.
							default:
								boolean nodefine_other_field = false;  
								if ( buffer.capacity() < srcdata_index + m_snapshot_I2CDesc.IIC_Bnum[ch] ) 
									nodefine_other_field = true;
								if (nodefine_other_field == false )
									for (int arr_idx=0; arr_idx<m_snapshot_I2CDesc.IIC_Bnum[ch]; arr_idx++) {
										SensorSnapshotData.put(desdata_index, buffer.get(srcdata_index));
										desdata_index += 1;
										srcdata_index += 1;
									}
								break;
							}

						}
						byte_read_idx += buffer.getInt(12+ch*4);
					}
				}
				synchronized (mWaitAckSyncObj_Read) {
					Issnapshotdatavalid = true;
					mWaitAckSyncObj_Read.mFlag = CommandStatus.OK;
					mWaitAckSyncObj_Read.notifyAll();
				}
			}
			break;
		case 302006273: // sensor check ACK
			synchronized (mWaitAckSyncObj_SensorCheck) {
				mWaitAckSyncObj_SensorCheck.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_SensorCheck.notifyAll();
			}
			break;
		case 303104001: // SNAPSHOT_READ_LARGE_ACK
			Log.d("kbm","MTSYNC_CMD_SNAPSHOT_READ_LARGE_ACK........");
			break;
		case 304218114:
			MeasureDataReceiveWriteBuff(buffer);
			break;
		case 335544321: // connect check with battery
			SensorConnectFlg = buffer.getInt(12);
			int batteryflag = buffer.getInt(16);
			// Only values below 0x10000 are taken as battery data. Otherwise the previous battery
			// flag is kept, but the connect check is still acknowledged.
			if (batteryflag < 0x10000) {
				mBatteryFlag = batteryflag;
				Log.d("SK","Battery remain = " + getBatteryRemains() + " // State = " + getBatteryState() + " // Raw = " + Integer.toHexString(mBatteryFlag) );

				if (mBatteryNotifier != null) {
					BatteryNotifier.BatteryState state = getBatteryState();
					int remain = getBatteryRemains();

					// The listener is told only when state or percentage changes, and it runs on
					// the packet-processing thread.
					if ((mLastBatteryState != state) || (mLastBatteryRemain != remain)) {
						mBatteryNotifier.onBatteryStatusChanged(state, remain);
						mLastBatteryState = state;
						mLastBatteryRemain = remain;
					}
				}
			}
			
			synchronized (mWaitAckSyncObj_CheckConnect) {
				mWaitAckSyncObj_CheckConnect.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_CheckConnect.notifyAll();
			}
			break; 

		case 335544385: // connect check with battery and address
			SensorConnectFlg = buffer.getInt(12);

			int macaddress = buffer.getInt(20);
			// The int at offset 20 is stored little-endian into the first four bytes of
			// m_Sensor_Detect_Address.
			ByteUtil.castInt32_To_ByteArray(macaddress, ByteOrder.LITTLE_ENDIAN, this.m_Sensor_Detect_Address, 0);

			int battflg = buffer.getInt(16);
			if (battflg < 0x10000) {
				mBatteryFlag = battflg;
				Log.e("SK","Battery remain = " + getBatteryRemains() + " // State = " + getBatteryState() + " // Raw = " + Integer.toHexString(mBatteryFlag) );
				notifyBatteryState();
			}
			
			synchronized (mWaitAckSyncObj_CheckConnect) {
				mWaitAckSyncObj_CheckConnect.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_CheckConnect.notifyAll();
			}
			break;

		//SensorBox ACK Processing
		case 335544609:
			synchronized (mWaitAckSyncObj_SensorBoxSensorSelect) {
				mWaitAckSyncObj_SensorBoxSensorSelect.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_SensorBoxSensorSelect.notifyAll();
			}
			break; 

		case 362807312: // simple read ACK
			synchronized (mWaitAckSyncObj_ReadSimple) {
				// The payload is copied from offset 16 inside the lock, so the waiting reader sees
				// complete RWData. RWCount bytes are read whether or not the packet holds that
				// many.
				if ( m_snapshot_I2CDescSimple != null )
					for ( int oneshot_data_idx = 0 ; oneshot_data_idx < m_snapshot_I2CDescSimple.RWCount ; oneshot_data_idx++){
						m_snapshot_I2CDescSimple.RWData[oneshot_data_idx] = buffer.get(oneshot_data_idx+16);
					}
				mWaitAckSyncObj_ReadSimple.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_ReadSimple.notifyAll();
			}
			break;
			
		case 362807328: // simple write ACK
			synchronized (mWaitAckSyncObj_WriteSimple) {
				mWaitAckSyncObj_WriteSimple.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_WriteSimple.notifyAll();
			}
			break;
			
		case 363855873: // simple write NAK
			synchronized (mWaitAckSyncObj_WriteSimple) {
				mWaitAckSyncObj_WriteSimple.mFlag = CommandStatus.FAIL;
				mWaitAckSyncObj_WriteSimple.notifyAll();
			}
			break;
			
		case 363855904: // simple read NAK
			synchronized (mWaitAckSyncObj_ReadSimple) {
				mWaitAckSyncObj_ReadSimple.mFlag = CommandStatus.FAIL;
				mWaitAckSyncObj_ReadSimple.notifyAll();
			}
			break;
			
		case 364904481: // write NAK
			synchronized (mWaitAckSyncObj_Write) {
				mWaitAckSyncObj_Write.mFlag = CommandStatus.FAIL;
				mWaitAckSyncObj_Write.notifyAll();
			}
			break;

		case 1140850707: // CHECKSUM_ERROR
			Log.e("kbm","MTSYNC_CMD_CHECKSUM_ERROR_ACK........"+"="+System.currentTimeMillis()+"chksum="+buffer.getInt(8)+"chksum_cal="+buffer.getInt(16));
			Objectnotifyall();
			break;

		default:
			Log.e("sjh","sdk ProcessPacket Non handled ACK = " + msg.getCommand());
			break;
		}
		return true;
	}
	
	/**
	 * Waits at most maxwaittime ms, or with no limit when it is 0, per Object.wait. The result
	 * comes from the flag, not from being woken, so an ack that arrived before the wait still
	 * counts. The flag is never reset to WAIT here; the caller must do that before sending, or a
	 * stale OK from an earlier ack would be returned.
	 */
	private boolean WaitforACK(SyncObject syncobj, int maxwaittime) {
		long waitTime = maxwaittime;

		synchronized (syncobj) {
			try {
				syncobj.wait(waitTime);
				
				switch (syncobj.mFlag){
				case OK:
					return true;
				default:
					return false;					
				}
	        } catch (InterruptedException e) {
				Log.e("packet/Ack/Exception","WaitforACK InterruptedException.........",e);
				Log.e("kbm","WaitforACK InterruptedException.........");
				return false;
				
			}
		}		 
		
	}
	
	/**
	 * mWaitAckSyncObj is shared by connect, version, update init/end and two other acks. Any of
	 * those replies releases this wait, so only one such command should be outstanding at a time.
	 */
	private boolean WaitforACK(int maxwaittime) {
		long waitTime = maxwaittime;

		synchronized (mWaitAckSyncObj) {
			try {
				mWaitAckSyncObj.wait(waitTime);
				
				switch (mWaitAckSyncObj.mFlag){
				case OK:
					return true;
				default:
					return false;					
				}
	        } catch (InterruptedException e) {
	        	Log.e("packet/Ack/Exception","WaitforACK InterruptedException.........",e);
				Log.e("kbm","WaitforACK InterruptedException.........");
				return false;
				
			}
		}		 
		
	}

	/**
	 * A flag of 10000 or more counts as on charge. For example, 10045 is Charge and 10100 is
	 * FullCharged. Below that, under 15% is LowAlert, so 12 is LowAlert and 60 is Discharge.
	 */
	private BatteryNotifier.BatteryState getBatteryState() {
		if (mBatteryFlag < 0) return BatteryNotifier.BatteryState.Unknown;

		if (10000 <= mBatteryFlag) {
			if (100 <= getBatteryRemains()) {
				return BatteryNotifier.BatteryState.FullCharged;
			} else {
				return BatteryNotifier.BatteryState.Charge;
			}
		}

		if (15 > getBatteryRemains() ) return BatteryNotifier.BatteryState.LowAlert;

		return BatteryNotifier.BatteryState.Discharge;
	}

	/**
	 * The percentage is the last two decimal digits of the flag, or 100 when flag % 1000 is 100 or
	 * more. For example, 10045 gives 45 and 10100 gives 100. A negative flag gives -1.
	 */
	private int getBatteryRemains() {
		if (mBatteryFlag < 0) return -1;

		int nRemainder = 100;

		if (100 > (mBatteryFlag % 1000) ) {
			nRemainder = mBatteryFlag % 100;
		}

		return nRemainder;
	}

	private BatteryNotifier mBatteryNotifier;
	public void setBatteryNotifier(BatteryNotifier inNotifier) {
		mBatteryNotifier = inNotifier;
	}

	public void setBatteryFlag(int inFlag) {
		mBatteryFlag = inFlag;
		notifyBatteryState();
	}

	private void notifyBatteryState() {
		if (mBatteryNotifier != null) {
			BatteryNotifier.BatteryState state = getBatteryState();
			int remains = getBatteryRemains();
			if ((mLastBatteryState != state)
					|| (mLastBatteryRemain != remains)) {
				mBatteryNotifier.onBatteryStatusChanged(
						state, remains
				);
				mLastBatteryState = state;
				mLastBatteryRemain = remains;
			}
		}
	}
	
	public boolean initDevice(Context context, int type, int subType, String address, String name, UsbManager usbManager, PendingIntent permissionIntent, SensorManager sensorManager) {
			
		// The USB device object is kept and reused across calls; only other device kinds are
		// closed and dropped when switching.
		if (InterfaceDevice != null) {
			if ( InterfaceDevice != InterfaceDevice_usb ) {
				InterfaceDevice.setDisconnect();
				InterfaceDevice.closeDevice();
				InterfaceDevice = null;
			}
		}
		isInterfaceConnected = false;
		
		switch(type) {
		case 3: // Bluetooth
			// subType is used as a BluetoothType ordinal, so it must lie within the enum's range.
			switch (BluetoothType.values()[subType]) {
			case NONE:
				break;
			case FREELINKER:
				InterfaceDevice = new FreeLinker(context, this, address, subType, name);
				break;
			case FREELINKER2:
			case MAX_CUBE_TAB_PLUS:
				InterfaceDevice = new FreeLinker2(context, this, address, subType, name);
				break;
			case SENSORBOX:
			case SMARTCART:
			case KD_WEATHER:
			case SMARTLINKER:
				InterfaceDevice = new SmartLinker(context, this, address, subType, name);
				break;
			case WIRELESS_SENSOR:
				InterfaceDevice = new WirelessDevice(context, this, address, subType, name);
				break;
			default:
				throw new IllegalArgumentException("타입이 추가되어야 합니다.");
			}
			break;
			
		case 4: // Android internal sensors
			InterfaceDevice = new SMBLInternalDevice(sensorManager, subType);
			break;
		case 2: // TCP
			InterfaceDevice = new SMBLTCPDevice();
			break; 
		case 1: // USB
			if ( InterfaceDevice_usb == null ) {
				InterfaceDevice_usb = new SMBLUSBDevice(usbManager, permissionIntent);
			}
			InterfaceDevice = InterfaceDevice_usb;
			break;
		}
				
		current_interface_type = type;
		
		if (InterfaceDevice == null) 
			return false;

		// Per-channel detect and I/O flags are reset, and every range defaults to 1, before
		// connecting, so state from a previous device does not carry over.
		for (int ch=0; ch<4; ch++){
			mSensorDetectFlg[ch] = 0x00;
			m_SensorIOFlg_hi[ch] = 0x00;
			m_SensorIOFlg_lo[ch] = 0x00;			
		}
		Arrays.fill(mSensorRange, 1); // Default Range is 1
		setSensorRange(0, null);
		
		// Connect.
		return (SMBL_DEVICE_STATE.DEVICE_CONNECTED._state == CheckInterfaceConnect() );
	}

	 public void closeinterface()
		{
			InterfaceDevice.closeDevice();
			oneshotmsgbuff[0] =  -104;
			oneshotmsgbuff[1] =  39;
			
			// Clearing these flags marks the waiter for stopping; this method does not wait for it
			// to end.
			if (mWaiterThread != null && mWaiterThread.isRun) {
				mWaiterThread.stopflg=false;
				mWaiterThread.isRun=false;
			}
			
			InterfaceDevice = null;
		}
	 
	 public int CheckInterfaceConnect() {
			int result;
			isInterfaceConnected = false;
			result = InterfaceDevice.connect();

			// The USB debug text is copied only for USB connections and otherwise keeps its last
			// value.
			if ( InterfaceDevice.getDeviceConnectType()==ConnectionType.USB ) {
				usb_debug_msg = ((SMBLUSBDevice)InterfaceDevice).debug_msg;
			}
			
			if (result == SMBL_DEVICE_STATE.DEVICE_CONNECTED._state ) {
				
				if (mWaiterThread == null) {
					mWaiterThread = new WaiterThread();
				}
				
				// The waiter thread is started only when it is not already marked running.
				if (!mWaiterThread.isRun) {
					mWaiterThread.isRun = true;
					mWaiterThread.stopflg = true;
					mWaiterThread.start();
					oneshotmsgbuff[0] =  -104;
					oneshotmsgbuff[1] =  39;
				}
				
				isInterfaceConnected = true;
			}
			return result;
		}
	
}
