package com.welsano;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;
import com.welsano.enums.BluetoothType;
import com.welsano.enums.ConnectionType;
import com.welsano.enums.InterfaceType;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Each command sets a SyncObject flag to WAIT, writes a message through InterfaceDevice, then
 * calls WaitforACK with a timeout; true is taken as acknowledged.
 */
public class SMBLInterface {

	/**
	 * Every public method dereferences this, so it must be set first.
	 */
	public SMBLDevice	InterfaceDevice = null;

	private int SensorConnectFlg;
	private int SensorConnectFlg_old;
	private int SensorConnectFlg_error_cnt;	// consecutive sensor check failures; after more than 5 the status is reported as -1
	private int[] mSensorDetectFlg;
	private int FirmwareVersion;
	private int FirmwareUpdate_side;
	private int FirmwareUpdate_version_index;

	private SyncObject mWaitAckSyncObj;
	private SyncObject mWaitAckSyncObj_Read;
	private SyncObject mWaitAckSyncObj_ReadSimple;
	private SyncObject mWaitAckSyncObj_CheckConnect;
	private SyncObject mWaitAckSyncObj_SensorCheck;
	private SyncObject mWaitAckSyncObj_FirmwareUpdate;

	private byte[] oneshotmsgbuff;
	private int oneshotmsg_check_count;

	private enum CommandStatus {
		WAIT,
		OK,
		FAIL
	}

	public String getInterfaceName(){
		return InterfaceDevice.getDeviceType().Name;
	}

	public ConnectionType getInterfaceConnectType(){
		return InterfaceDevice.getDeviceConnectType();
	}

	public String getFirmwareVer(){

		String FwVer = null;
		int ver = 0;

		Log.d("kbm","getFirmwareVer : dtype : "+ InterfaceDevice.getDeviceType().toString());

		if(InterfaceDevice.getDeviceType() != InterfaceType.TCP || InterfaceDevice.getDeviceType() != InterfaceType.INTERNAL){
			SMBLMessage msg = SMBLMessage.createMessage(268435495, null , 0, 0);
			for(int i = 0; i <2 ;i++){//retry 2(0~1)
				mWaitAckSyncObj.mFlag = CommandStatus.WAIT;
				InterfaceDevice.writeBytes(msg.getByteArray(), msg.length() , null);
				if(WaitforACK(InterfaceDevice.getAckTimeoutMS()) == true){
					Log.d("kbm","FirmwareVersion _ack= "+FirmwareVersion);
					ver = FirmwareVersion;

					// Wireless sensors skip the type decoding, so their version is the raw
					// FirmwareVersion.
					if(InterfaceDevice.getDeviceType() == InterfaceType.WIRELESSSENSOR){
						((WirelessDevice)InterfaceDevice).setDeviceType(BluetoothType.WIRELESS_SENSOR);
						break;
					}

					BluetoothType type;
					// Thresholds are strict, so 600000123 gives SMARTCART version 123, but exactly
					// 700000000 gives SMARTCART version 100000000. At or below 200000000 the type
					// is SMARTLINKER and the raw value is kept as the version.
					if(FirmwareVersion > 700000000){
						type = BluetoothType.KD_WEATHER;
						ver = FirmwareVersion -700000000;
					}
					else if(FirmwareVersion > 600000000){
						type = BluetoothType.SMARTCART;
						ver = FirmwareVersion -600000000;
					}
					else if(FirmwareVersion > 500000000){
						type = BluetoothType.MAX_CUBE_TAB_PLUS;
						ver = FirmwareVersion -500000000;
					}
					else if(FirmwareVersion > 400000000){
						type = BluetoothType.FREELINKER2;
						ver = FirmwareVersion -400000000;
					}
					else{
						if(FirmwareVersion > 200000000){
							type = BluetoothType.SENSORBOX;
							ver = FirmwareVersion -200000000;
						}
						else{
							type = BluetoothType.SMARTLINKER;
						}
					}

					if(InterfaceDevice instanceof SMBLBluetoothDevice){
						((SMBLBluetoothDevice)InterfaceDevice).setDeviceType(type);
					}
					else if(InterfaceDevice instanceof SMBLUSBDevice){
						((SMBLUSBDevice)InterfaceDevice).setDeviceType(type);
					}

					// FreeLinker returns its own version string here, ignoring the decoded ver.
					if(InterfaceDevice instanceof  FreeLinker){

						FreeLinker flk = (FreeLinker)InterfaceDevice;

						Log.e("sjh","getFirmwareVer : "+flk.getFirmwareVersion());
						return flk.getFirmwareVersion();
					}
					break;
				}
				else{
					Log.e("kbm","getFirmwareVer= WaitforACK timeout");
				}
			}

			// If both attempts time out, ver is still 0 and "0" is returned.
			FwVer = Integer.toString(ver);

		}
		else {
			FwVer = Integer.toString(0);
		}

		return  FwVer;
	}

	/**
	 * True only for the device types that take the newer block update.
	 */
	public boolean isnewInterface_for_update(){
		boolean ret = false;

		switch ( InterfaceDevice.getDeviceType() ){
			case MAX_CUBE_TAB_PLUS:
			case FREELINKER2:
			case WIRELESSSENSOR:
			case SMARTCART:
			case KD_WEATHER:
				ret = true;
				break;
		}

		return ret;
	}

	public boolean frimwareUpdate_for_kdprotocol(byte[] binary){
		Log.d("kbm","frimwareUpdate_for_kdprotocol  length="+binary.length);

		//-------init msg------
		ByteBuffer phdb = ByteBuffer.allocate(4);
		// ByteBuffer defaults to big-endian, and every header int here is written little-endian.
		phdb.order(ByteOrder.LITTLE_ENDIAN);	//need!
		phdb.clear();
		phdb.putInt(binary.length);
		SMBLMessage msg1 = SMBLMessage.createMessage(268435483, phdb.array() , 0, phdb.capacity());
		mWaitAckSyncObj.mFlag = CommandStatus.WAIT;
		InterfaceDevice.writeBytes(msg1.getByteArray(), msg1.length() , null);
		if(WaitforACK(2000) != true){
			Log.e("kbm","frimwareUpdate_for_newinterface init  error..");
			return false;
		}
		//----------------------

		int checksum = 0;
		int binsize = binary.length;
		// This always adds a block. 1000 bytes gives 4 blocks in a 1024-byte buffer, and 512 bytes
		// gives 3 blocks, the last all 0xFF.
		int mdivnum = binsize/256 + 1;
		int msize = mdivnum*256;

		byte[] tmp = new byte[msize];

		for(int i = 0; i< tmp.length;i++){
			tmp[i] = (byte)0xFF;
		}
		for(int i = 0; i< binary.length;i++){
			// The checksum sums the real bytes as unsigned 0..255, so the 0xFF padding never
			// counts.
			checksum += (0xFF & binary[i]);
			tmp[i] = binary[i];

		}
		//-------------------------------
		ByteBuffer phdb2 = ByteBuffer.allocate(256+8);
		phdb2.order(ByteOrder.LITTLE_ENDIAN);	//need!

		for(int i = 0; i< mdivnum;i++){
			phdb2.clear();
			int index = (256*i);
			// This protocol sends the byte offset of the block, for example 512 for the third
			// block.
			phdb2.putInt(index);
			phdb2.put(tmp, index, 256);
			Log.i("kbm","try firmware write // block="+i);
			SMBLMessage msg2 = SMBLMessage.createMessage(268435487, phdb2.array() , 0, 256+8);
			mWaitAckSyncObj_FirmwareUpdate.mFlag = CommandStatus.WAIT;

			boolean wait_ret= false;
			for(int j= 0;j< 3;j++){
				Log.i("kbm","Send CheckSum = 0x"+Integer.toHexString(msg2.getCheckSum()));	//DEBUG
				InterfaceDevice.writeBytes(msg2.getByteArray(), msg2.length() , null);
				wait_ret = WaitforACK(mWaitAckSyncObj_FirmwareUpdate, 1000);
				if(wait_ret == true){break;}
				Log.e("kbm","frimwareUpdate_for_newinterface download wait ack TIMEOUT!! ....block="+i);
			}
			if(wait_ret != true){
				Log.e("kbm","frimwareUpdate_for_newinterface download error...block="+i+" downerrorcount : "+1);
				return false;
			}

		}

		//----------end msg-----------------

		ByteBuffer phdb3 = ByteBuffer.allocate(12);
		phdb3.order(ByteOrder.LITTLE_ENDIAN);	//need!

		phdb3.clear();
		// The end message carries the version index plus one, the checksum and the real (unpadded)
		// size.
		phdb3.putInt(FirmwareUpdate_version_index+1);
		phdb3.putInt(checksum);
		phdb3.putInt(binsize);
		Log.i("kbm","frimwareUpdate_for_newinterface FirmwareUpdate_version_index="+FirmwareUpdate_version_index+",checksum="+checksum+",binsize="+binsize);

		SMBLMessage msg3 = SMBLMessage.createMessage(268435485, phdb3.array() , 0, 12);
		mWaitAckSyncObj.mFlag = CommandStatus.WAIT;
		boolean wait_ret2 = true;
		// The same end message is sent up to five times, waiting 2000 ms each.
		for(int j= 0;j< 5;j++){
			InterfaceDevice.writeBytes(msg3.getByteArray(), msg3.length() , null);
			//wait
			if(true == WaitforACK(2000)){
				Log.i("kbm","frimwareUpdate_for_newinterface end OK...");
				wait_ret2 = true;
				break;
			}
			Log.e("kbm","frimwareUpdate_for_newinterface end error...");
			wait_ret2 = false;
		}
		if(wait_ret2 != true){
			return false;
		}
		//------------------------------

		return true;
	}

	/**
	 * Block size, tries per block and ack timeout depend on the device type. progressDialog and
	 * activity must not be null, since progress text is posted through runOnUiThread.
	 */
	public boolean frimwareUpdate_for_newinterface(byte[] binary, final ProgressDialog progressDialog, final Activity activity){

		int BLOCK_SIZE = 2048;
		int erase_wait = 20;
		int download_wait_ack_milisec = 200;

		switch ( InterfaceDevice.getDeviceType() ){
			case SMARTCART:
				BLOCK_SIZE = 2048;
				erase_wait = 100;
				download_wait_ack_milisec = 300;
				break;
			case KD_WEATHER:
				BLOCK_SIZE = 256;
				erase_wait = 10;
				download_wait_ack_milisec = 2000;
				break;
			default:
				BLOCK_SIZE = 256;
				erase_wait = 20;
				download_wait_ack_milisec = 200;
				break;
		}

		//-------init msg------
		SMBLMessage msg1 = SMBLMessage.createMessage(268435483, null , 0, 0);
		Log.d("kbm","frimwareUpdate_for_newinterface// startmsg.length()="+msg1.length());
		mWaitAckSyncObj.mFlag = CommandStatus.WAIT;
		InterfaceDevice.writeBytes(msg1.getByteArray(), msg1.length() , null);
		//wait ack
		if(WaitforACK(2000) != true){
			Log.e("kbm","frimwareUpdate_for_newinterface init  error..");
			return false;
		}
		//----------------------

		int checksum = 0;
		int binsize = binary.length;
		int mdivnum = 0;

		// An exact multiple adds no extra block: with 256-byte blocks, 512 bytes gives 2 blocks
		// and 513 gives 3. An empty binary sends no blocks and goes straight to the end message.
		if((binsize%BLOCK_SIZE) != 0)
		{
			mdivnum = binsize/BLOCK_SIZE + 1;
		}
		else
		{
			mdivnum = binsize/BLOCK_SIZE;
		}

		int msize = mdivnum*BLOCK_SIZE;

		byte[] tmp = new byte[msize];

		for(int i = 0; i< tmp.length;i++){
			tmp[i] = (byte)0xFF;
		}
		for(int i = 0; i< binary.length;i++){
			checksum += (0xFF & binary[i]);
			tmp[i] = binary[i];

		}
		//-------------------------------

		ByteBuffer phdb2 = ByteBuffer.allocate(BLOCK_SIZE+8);
		phdb2.order(ByteOrder.LITTLE_ENDIAN);	//need!
		int downerrorcount = 0;

		for(int i = 0; i< mdivnum;i++){
			phdb2.clear();
			// Block number, not byte offset.
			int offset = i;
			int index = (BLOCK_SIZE*i);

			phdb2.putInt(offset);
			phdb2.putInt(BLOCK_SIZE);
			phdb2.put(tmp, index, BLOCK_SIZE);
			Log.i("kbm","try firmware write // block="+i+" / "+mdivnum);
			SMBLMessage msg2 = SMBLMessage.createMessage(268435487, phdb2.array() , 0, BLOCK_SIZE+8);
			boolean wait_ret= false;
			// erase_wait is the number of tries per block; for KD_WEATHER that is 10 tries of 2000
			// ms, up to 20 s per block.
			for(int j= 0;j< erase_wait;j++){
				// The float cast keeps the percentage from truncating to 0. For example, index 768
				// of msize 1024 gives 75.
				final int progress = (int)((float)index/msize*100.0f);
				// The values are copied into finals because the Runnable runs later on the UI
				// thread.
				final int currentSize = index;
				final int fullSize = msize;
				final int retry = j;

				Log.i("kbm","Send CheckSum = 0x"+Integer.toHexString(msg2.getCheckSum()) +" length : "+msg2.length());	//DEBUG

				InterfaceDevice.writeBytes(msg2.getByteArray(), msg2.length() , null);
				mWaitAckSyncObj_FirmwareUpdate.mFlag = CommandStatus.WAIT;
				wait_ret = WaitforACK(mWaitAckSyncObj_FirmwareUpdate, download_wait_ack_milisec);
				if(wait_ret == true){
					activity.runOnUiThread(new Runnable() {
						public void run() {
							String message = progress + "% (" + currentSize + "/" +fullSize+ ")";
							progressDialog.setMessage(message);
						}
					});
					downerrorcount++;
					break;
				}
				Log.e("kbm","frimwareUpdate_for_newinterface download wait ack TIMEOUT!! ....block="+i+" retry : "+j);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						String message = progress + "% (" + currentSize + "/" +fullSize+ ") retry : " + retry;
						progressDialog.setMessage(message);
					}
				});


			}
			if(wait_ret != true){
				Log.e("kbm","frimwareUpdate_for_newinterface download error...block="+i+" downerrorcount : "+downerrorcount);
				return false;
			}

		}

		//----------end msg-----------------

		ByteBuffer phdb3 = ByteBuffer.allocate(12);
		phdb3.order(ByteOrder.LITTLE_ENDIAN);	//need!

		phdb3.clear();
		phdb3.putInt(FirmwareUpdate_version_index+1);
		phdb3.putInt(checksum);
		phdb3.putInt(binsize);
		Log.i("kbm","frimwareUpdate_for_newinterface FirmwareUpdate_version_index="+FirmwareUpdate_version_index+",checksum="+checksum+",binsize="+binsize);

		SMBLMessage msg3 = SMBLMessage.createMessage(268435485, phdb3.array() , 0, 12);
		mWaitAckSyncObj.mFlag = CommandStatus.WAIT;
		boolean wait_ret2 = true;
		for(int j= 0;j< 5;j++){
			InterfaceDevice.writeBytes(msg3.getByteArray(), msg3.length() , null);
			//wait
			if(true == WaitforACK(2000)){
				Log.i("kbm","frimwareUpdate_for_newinterface end OK...");
				wait_ret2 = true;
				break;
			}
			Log.e("kbm","frimwareUpdate_for_newinterface end error...");
			wait_ret2 = false;
		}
		if(wait_ret2 != true){
			return false;
		}
		//------------------------------

		return true;
	}


	public boolean frimwareUpdate(byte[] binary_new, byte[] binary_old)
	{
		SMBLMessage msg1 = SMBLMessage.createMessage(268435483, null , 0, 0);

		InterfaceDevice.writeBytes(msg1.getByteArray(), msg1.length() , null);
		boolean wait_ret = WaitforACK(2000);
		if(!wait_ret){
			//error...
			Log.e("kbm","firmware update init  error..");
			return false;
		}

		int FIRMWARE_BLOCK_SIZE = 2048;
		byte[] binary;
		// This side check runs only after the init message was already acknowledged.
		if(FirmwareUpdate_side < 0){
			Log.e("kbm","firmware update side  error...side="+FirmwareUpdate_side);
			return false;
		}
		else if(FirmwareUpdate_side == 0)
		{
			binary = binary_new;
		}
		else
		{
			binary = binary_old;
		}

		int checksum = 0;
		int binsize = binary.length;
		int mdivnum = binsize/FIRMWARE_BLOCK_SIZE + 1;
		int msize = mdivnum*FIRMWARE_BLOCK_SIZE;


		byte[] tmp = new byte[msize];

		for(int i = 0; i< tmp.length;i++){
			tmp[i] = (byte)0xFF;
		}
		for(int i = 0; i< binary.length;i++){
			checksum += (0xFF & binary[i]);
			tmp[i] = binary[i];

		}

		//-------------------------------

		ByteBuffer phdb2 = ByteBuffer.allocate(FIRMWARE_BLOCK_SIZE+8);
		phdb2.order(ByteOrder.LITTLE_ENDIAN);	//need!
		for(int i = 0; i< mdivnum;i++){
			phdb2.clear();
			phdb2.putInt(i);
			// This equals FIRMWARE_BLOCK_SIZE, so the two must change together.
			phdb2.putInt(2048);
			phdb2.put(tmp, (FIRMWARE_BLOCK_SIZE*i), FIRMWARE_BLOCK_SIZE);
			Log.i("kbm","try firmware write // block="+i);
			SMBLMessage msg2 = SMBLMessage.createMessage(268435487, phdb2.array() , 0, FIRMWARE_BLOCK_SIZE+8);
			mWaitAckSyncObj_FirmwareUpdate.mFlag = CommandStatus.WAIT;
			boolean wait_ret2= false;
			for(int j= 0;j< 10;j++){
				Log.i("kbm","Send CheckSum = 0x"+Integer.toHexString(msg2.getCheckSum()));	//DEBUG
				InterfaceDevice.writeBytes(msg2.getByteArray(), msg2.length() , null);
				//wait ack
				wait_ret2 = WaitforACK(mWaitAckSyncObj_FirmwareUpdate, 2000);
				if(wait_ret2 == true){break;}
				Log.e("kbm","firmware download wait ack TIMEOUT!! ....block="+i);
			}
			if(wait_ret2 != true){
				Log.e("kbm","firmware download error...block="+i);
				return false;
			}

		}

		//----------end msg-----------------

		ByteBuffer phdb3 = ByteBuffer.allocate(12);
		phdb3.order(ByteOrder.LITTLE_ENDIAN);	//need!

		phdb3.clear();
		phdb3.putInt(FirmwareUpdate_version_index+1);
		phdb3.putInt(checksum);
		phdb3.putInt(binsize);
		Log.i("kbm","firmware end...FirmwareUpdate_version_index="+FirmwareUpdate_version_index+",checksum="+checksum+",binsize="+binsize);

		SMBLMessage msg3 = SMBLMessage.createMessage(268435485, phdb3.array() , 0, 12);
		mWaitAckSyncObj.mFlag = CommandStatus.WAIT;
		boolean wait_ret3 = true;
		for(int j= 0;j< 5;j++){
			InterfaceDevice.writeBytes(msg3.getByteArray(), msg3.length() , null);
			//wait
			if(true == WaitforACK(2000)){
				Log.i("kbm","firmware update end OK...");
				wait_ret3 = true;
				break;
			}
			Log.e("kbm","firmware update end error...");
			wait_ret3 = false;
		}
		if(wait_ret3 != true){
			return false;
		}

		//------------------------------

		return true;
	}


	public long getSensorConnectStatus(){
		//check sensor connect
		int i ;
		boolean checkFalg = true;

		// Wireless sensors answer from the cached flag when the detect flags match which
		// connection slots exist. Only a mismatch sends a query to the device.
		if (IsWirelessSensorInterface()) {
			WirelessDevice device = (WirelessDevice)InterfaceDevice;
			for (i = 0; i < 4; i++) {
				if (device.mWirelessConnections[i] != null) {
					if (mSensorDetectFlg [i] == 0) {
						checkFalg = false;
						break;
					}

					// Bit i of the wireless connected flag reports slot i.
					int flag = ((device.getWirelessSensorConnectedFlag() >> i) & 0x01);

					if (flag == 0) {
						//연결된 센서를 없는걸로 판단
						SensorConnectFlg = (byte)(SensorConnectFlg & (~(0x01 << i)));
						return SensorConnectFlg;
					}
				} else {
					if (mSensorDetectFlg[i] == 1) {
						checkFalg = false;
						break;
					}
				}
			}

			if (checkFalg) {
				return SensorConnectFlg;
			} else {
				// When the cache disagrees with the connections, the full device query below is
				// used.
				device.clearAckFlag();
			}
		}

		SMBLMessage msg1 = SMBLMessage.createMessage(268435473, null , 0, 0);
		InterfaceDevice.writeBytes(msg1.getByteArray(), msg1.length() , null);

		/* 응답전까지 대기*/
		mWaitAckSyncObj_CheckConnect.mFlag = CommandStatus.WAIT;
		if(WaitforACK(mWaitAckSyncObj_CheckConnect, InterfaceDevice.getAckTimeoutMS()) == true){
			SensorConnectFlg_error_cnt = 0;
			SensorConnectFlg_old =     SensorConnectFlg;
			return SensorConnectFlg_old;
		}

		// Up to five failures in a row still return the last successfully read value; the sixth
		// returns -1.
		SensorConnectFlg_error_cnt++;
		if(SensorConnectFlg_error_cnt <= 5){
			return SensorConnectFlg_old;
		}
		Log.e("kbm","getSensorConnectStatus error.........SensorConnectFlg= "+SensorConnectFlg);
		return -1;
	}

	private boolean setHBL_I2C_CheckData(I2C_PlugCheckSimpleDesc description) {

		byte[] commandBuff = description.serializeData();

		SMBLMessage msg = SMBLMessage.createMessage(302006272, commandBuff , 0, commandBuff.length);
		InterfaceDevice.writeBytes(msg.getByteArray(), msg.length() , null);
		mWaitAckSyncObj_SensorCheck.mFlag = CommandStatus.WAIT;

		if (WaitforACK(mWaitAckSyncObj_SensorCheck, InterfaceDevice.getAckTimeoutMS()) != true) {

			Log.e("kbm","setHBL_I2C_CheckData error,...==");
		}

		// The result comes from the flag, not from WaitforACK, so both a timeout (flag still WAIT)
		// and a FAIL reply give false.
		boolean result = ( mWaitAckSyncObj_SensorCheck.mFlag == CommandStatus.OK ) ? true:false;

		return result;
	}

	// true once the same message has been seen 5 times in a row
	private boolean isSameOneshotMessage(byte[] message){
		boolean same = true;
		for(int i = 0; i<message.length;i++){
			if(oneshotmsgbuff[i] != message[i]){
				System.arraycopy(message, 0, oneshotmsgbuff, 0, message.length);
				same = false;
				oneshotmsg_check_count = 0;
				break;
			}
		}

		if(same == true){
			oneshotmsg_check_count++;
			if(oneshotmsg_check_count < 5)
			{
				same = false;
			}
		}


		return same;
	}

	private I2C_IoTimeEventDesc m_snapshot_I2CDesc;
	private I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple;

	/**
	 * This returns without waiting for any acknowledgement.
	 */
	private void readHBLDataNonblocking(I2C_IoTimeEventDesc description){

		this.m_snapshot_I2CDesc = description;

		byte[] commandBuff = description.serializeData();

		SMBLMessage msg = null;

		// Once a command has repeated enough, the short message with no payload is sent in place
		// of the full command; the description still goes to writeBytes either way.
		if(isSameOneshotMessage(commandBuff) == false){
			msg = SMBLMessage.createMessage(268435462, commandBuff , 0, commandBuff.length);
		}
		else{
			msg = SMBLMessage.createMessage(352321553, null , 0, 0);
		}

		InterfaceDevice.writeBytes(msg.getByteArray(), msg.length() , description);

		return ;

	}

	private boolean readHBLData(I2C_IoTimeEventDesc description){

		this.m_snapshot_I2CDesc = description;

		byte[] commandBuff = description.serializeData();
		// Resetting the repeat count here means the next non-blocking read sends the full command
		// again.
		oneshotmsg_check_count = 0;

		SMBLMessage msg = SMBLMessage.createMessage(268435462, commandBuff , 0, commandBuff.length);

		InterfaceDevice.writeBytes(msg.getByteArray(), msg.length() , description);

		mWaitAckSyncObj_Read.mFlag = CommandStatus.WAIT;
		if (WaitforACK(mWaitAckSyncObj_Read, InterfaceDevice.getAckTimeoutMS()) == true){/*wait*/}
		else{
			return false;
		}
		return true;

	}

	private boolean readHBLDataSimple(I2C_ReadWriteSimpleDesc description){

		this.m_snapshot_I2CDescSimple = description;

		byte[] commandBuff = description.serializeData();

		SMBLMessage msg = null;

		msg = SMBLMessage.createMessage(362807297, commandBuff , 0, commandBuff.length);
		InterfaceDevice.writeBytes(msg.getByteArray(), msg.length() , null);

		
		mWaitAckSyncObj_ReadSimple.mFlag = CommandStatus.WAIT;
		if (WaitforACK(mWaitAckSyncObj_ReadSimple, InterfaceDevice.getAckTimeoutMS()) == true){/*wait*/}
		else{
			return false;
		}
		return true;

	}

	private boolean readHBLDataMeasureRun(I2C_IoTimeEventDesc description){

		byte[] commandBuff = description.serializeData();

		SMBLMessage msg = SMBLMessage.createMessage(268435466, commandBuff , 0, commandBuff.length);
		InterfaceDevice.writeBytes(msg.getByteArray(), msg.length() , description);

		if (WaitforACK(InterfaceDevice.getAckTimeoutMS()) == true){/*wait*/}
		else{
			return false;
		}
		return true;

	}



}
