package com.welsano;

import android.util.Log;

import com.koreadigital.common.ArrayUtil;
import com.koreadigital.common.DoubleCircularBuffer;
import com.welsano.data.ScScanInfo;
import com.welsano.data.ScSensorInfo;
import com.welsano.data.ScSensorInformations;
import com.welsano.data.UnitAccess;
import com.welsano.enums.HBL_INTRRUPT_MODE;
import com.welsano.enums.IIC_READ_BYTE_NUM;
import com.welsano.enums.InterfaceType;
import com.welsano.enums.PHOTOGATE_MODE;
import com.welsano.enums.SENSOR_ID_CODE;
import java.nio.ByteBuffer;

public class SMBLInterface {
	// 0 . CONFIG -----------------------------------------------------
	private ByteBuffer SensorSnapshotData;
	private I2C_IoTimeEventDesc m_measure_I2CDesc;
	private double m_measure_sampling_sec[]; // 채널별 sampling time (second)
	// 3. MEASURE   -------------------------------------------------------------------------------
	private int[][] m_MeasureBuff_data;
	private double[][] m_MeasureBuff_time;
	private int m_MeasureCount_ch[];
	private int m_MeasureWrite_index_ch[];
	private int m_MeasureRead_index_ch[];
	private boolean m_Measure_enable_ch[];

	// photogate sensor variable
	private long mSMBLPhotogateLastData[];
	private int mSMBLPhotogateDataCount[];
	private int mSMBLPhotogateDropCount[];

	// raingage sensor variable
	private double raingauge_cc_sum;
	private double raingauge_starttime_tick;
	private double raingauge_short_time_tick;
	private double raingauge_time_sec_sum;
	private double mlperhour, mlpermin;

	//
	// 명령 응답(ACK) 대기용 동기화 오브젝트
	//
	private SyncObject mWaitAckSyncObj;
	private Boolean writecalibration_for_command_skip;
	public Boolean sensordetect_for_command_skip;

	SpeedAcceleration motionmeterTospeed;
	private DoubleCircularBuffer mHeartRateSensorCache_inner;
	private DoubleCircularBuffer mHeartRateSensorCache_inner_avg;
	private DoubleCircularBuffer mHeartRateSensorCache_inner_avg_bpm;
	private double sensordetecskipindex;
	private DoubleCircularBuffer raingauge_time_sec;
	private DoubleCircularBuffer raingauge_cc;

	private boolean isInterfaceConnected;
	private boolean Issnapshotdatavalid;

	// 2. MEMBERS  -------------------------------------------------------

	public SMBLDevice InterfaceDevice = null;

	/**
	 * State of the command ACK shared through mWaitAckSyncObj.
	 */
	private enum CommandStatus {
		WAIT, OK, FAIL
	}

	public int measureReadDatas(ScSensorInfo[] SensorInfo_ch, int ch, double DataF[], double Time[], int maxRead,
			float CalibrationType) {
		// iread: raw samples taken from the buffer, icount: values produced by calibration
		int iread = 0;
		int icount = 0;
		int i, iIndex;
		// -1 marks a channel that is not measuring, unlike 0, which means nothing new is buffered
		// yet.
		if (m_Measure_enable_ch[ch] == false) {
			return -1;
		}
		// Raw samples buffered but not yet read. The read index moves by this raw count at the
		// end, not by the number of calibrated values.
		iread = m_MeasureWrite_index_ch[ch] - m_MeasureRead_index_ch[ch];

		if (iread > maxRead) {
			iread = maxRead;
		}
		if (iread <= 0) {
			return 0;
		}
		if (SensorInfo_ch[ch].isWirelessSensor()) {
			int DataI[] = new int[iread];
			int readposition = m_MeasureRead_index_ch[ch];
			System.arraycopy(m_MeasureBuff_data[ch], readposition, DataI, 0, iread);
			System.arraycopy(m_MeasureBuff_time[ch], readposition, Time, 0, iread);
			icount = SensorCalibrations(SensorInfo_ch[ch], ch, DataI, iread, DataF, iread, CalibrationType);
			// For this sensor each raw sample's time is repeated three times, overwriting the
			// one-per-sample copy above, so Time must hold at least 3 * iread entries.
			if (SensorInfo_ch[ch].uid_code == SENSOR_ID_CODE.WIRELESS_MOTION_106) {
				for (i = 0; i < icount; i++) {
					Time[i * 3 + 0] = m_MeasureBuff_time[ch][readposition + i];
					Time[i * 3 + 1] = m_MeasureBuff_time[ch][readposition + i];
					Time[i * 3 + 2] = m_MeasureBuff_time[ch][readposition + i];
				}
			}
		} else {
			int DataI[] = new int[iread];
			int readposition = m_MeasureRead_index_ch[ch];
			System.arraycopy(m_MeasureBuff_data[ch], readposition, DataI, 0, iread);
			switch (SensorInfo_ch[ch].uid_code) {
				case SMBL_KTYPE_MOTION_B:
				case MBL_DISTANCE_025:
				case WIRELESS_MOTION_106:
				case SMBL_KTYPE_WHEATHER_RAINGAUGE:
				case SMBL_KTYPE_HUMIDITY:
					// One time entry per output value: each raw sample time repeated three times,
					// so Time needs 3 * iread entries.
					for (i = 0; i < iread; i++) {
						Time[i * 3 + 0] = m_MeasureBuff_time[ch][i + readposition];
						Time[i * 3 + 1] = m_MeasureBuff_time[ch][i + readposition];
						Time[i * 3 + 2] = m_MeasureBuff_time[ch][i + readposition];
					}
					break;
				case SMBL_HERTRATE_INNER:
				case MBL_HGH_076:
				case MBL_PRESSURE_099:
				case SMBL_KTYPE_DUST:
				case SMBL_CTYPE_HUMIDITY_HDC1000:
					// Two entries per raw sample, so Time needs 2 * iread entries.
					for (i = 0; i < iread; i++) {
						Time[i * 2 + 0] = m_MeasureBuff_time[ch][i + readposition];
						Time[i * 2 + 1] = m_MeasureBuff_time[ch][i + readposition];
					}
					break;
				case SMBL_GEOMEGNETIC_3110_INNER:
					// Takes every third stored time stamp and repeats it four times.
					for (i = 0; i < iread; i++) {
						Time[i * 4 + 0] = m_MeasureBuff_time[ch][i * 3 + readposition];
						Time[i * 4 + 1] = m_MeasureBuff_time[ch][i * 3 + readposition];
						Time[i * 4 + 2] = m_MeasureBuff_time[ch][i * 3 + readposition];
						Time[i * 4 + 3] = m_MeasureBuff_time[ch][i * 3 + readposition];
					}
					break;
				case SMBL_COLOR:
					// Takes every fourth stored time stamp and repeats it three times.
					for (i = 0; i < iread; i++) {
						Time[i * 3 + 0] = m_MeasureBuff_time[ch][i * 4 + readposition];
						Time[i * 3 + 1] = m_MeasureBuff_time[ch][i * 4 + readposition];
						Time[i * 3 + 2] = m_MeasureBuff_time[ch][i * 4 + readposition];
					}
					break;
				case SMBL_KTYPE_WEATHER:
					// Takes every fifth stored time stamp and repeats it four times.
					for (i = 0; i < iread; i++) {
						Time[i * 4 + 0] = m_MeasureBuff_time[ch][i * 5 + readposition];
						Time[i * 4 + 1] = m_MeasureBuff_time[ch][i * 5 + readposition];
						Time[i * 4 + 2] = m_MeasureBuff_time[ch][i * 5 + readposition];
						Time[i * 4 + 3] = m_MeasureBuff_time[ch][i * 5 + readposition];
					}
					break;

				default:
					System.arraycopy(m_MeasureBuff_time[ch], readposition, Time, 0, iread);
					break;
			}

			icount = SensorCalibrations(SensorInfo_ch[ch], ch, DataI, iread, DataF, iread, CalibrationType);

			if (SensorInfo_ch[ch].uid_code == SENSOR_ID_CODE.SMBL_PHOTOGATE_DIGITAL) {
				// In photo-count mode the time axis becomes a running event count. It keeps
				// counting across calls until measureStart_normal or measureStop resets it.
				if (SensorInfo_ch[ch].BasicInfo.UnitList.get(0).uRangeSelectedIndex == 1) { // photo count
					for (iIndex = 0; iIndex < icount; iIndex++) {
						Time[iIndex] = ++mSMBLPhotogateDataCount[ch];
					}
				}
			}
		}
		m_MeasureRead_index_ch[ch] += iread;

		return icount;
	}

	public boolean measureStop(ScSensorInfo[] SensorInfo_ch) {
		int retry = 5;
		boolean flag = false;

		// Tries HBL_ReadWriteStop up to five times. Only its result is returned; the per-channel
		// motion stop writes below do not affect it.
		while (retry-- != 0) {
			flag = HBL_ReadWriteStop();
			if (true == flag)
				break;
		}
		boolean result = false;
		for (int ch = 0; ch < SensorInfo_ch.length; ch++) {
			ScSensorInfo info = SensorInfo_ch[ch];
			if (info == null) {
				continue;
			}
			switch (info.uid_code) {
				case SMBL_KTYPE_MOTION_B:
				case SMBL_KTYPE_MOTION_B_PENDULUM:
					Log.d("SK", "SMBL_KTYPE_MOTION_B Stop Command");
					retry = 5;
					byte b[] = new byte[4];
					// 0x85 is the motion sensor's stop byte. The rate command in measureStart_init
					// starts at 0x80.
					b[0] = (byte) 0x85;
					while (retry-- != 0) {
						result = writeSimpleI2C_32Byte(ch, (byte) info.SCCAccess.nsccAddress, b,
								IIC_READ_BYTE_NUM.IIC_DATA8.mValue);
						if (true == result) {
							break;
						}
						Log.e("SK", "SMBL_KTYPE_MOTION_B Stop Command ACK FAIL!!!!!");
					}

					break;
				default:
					break;
			}
		}

		// Same photogate reset as at measurement start, so the next run counts from zero.
		ArrayUtil.fill(mSMBLPhotogateDataCount, 0);
		ArrayUtil.fill(mSMBLPhotogateDropCount, 0);
		ArrayUtil.fill(mSMBLPhotogateLastData, 0xFFFFFFFFL);

		return flag;
	}

	private boolean measureStart_init(int ch, ScSensorInfo Sensor, double sampling_us, ScSensorInfo[] SensorInfo_ch) {
		boolean result;
		// cases are SENSOR_ID_CODE ordinals
		switch (Sensor.uid_code.ordinal()) {
			// Ordinals 2 and 3 break out of the switch and go on to send the sampling-rate
			// command; every other case returns before it.
			case 2:
				motionmeterTospeed.init();
				break;
			case 3:
				break;
			case 102:
			case 159:
				motionmeterTospeed.init();
				return true;
			case 73:
				raingauge_time_sec.clear();
				raingauge_cc.clear();
				raingauge_starttime_tick = System.currentTimeMillis();
				raingauge_cc_sum = 0;
				raingauge_short_time_tick = 0;
				raingauge_time_sec_sum = 0;
				mlperhour = 0;
				mlpermin = 0;
				return true;
			case 100:
			case 9:
			case 175:
				SetSensorControl(Sensor, ch);
				return true;
			case 54:
				Init_photogate_digital0x1e(ch, Sensor);
				return true;
			default:
				return true;
		}

		// send the sampling rate command to the motion sensor
		int retry = 5;
		// The byte sent is 0x80 plus the sample rate in Hz, e.g. sampling_us 10000 gives 100 Hz,
		// so 0x80 + 100 = 228. Only the low 8 bits reach the sensor.
		long command = 0x80 + Math.round(1000000 / sampling_us);
		byte b[] = new byte[4];
		b[0] = (byte) command;

		while (retry-- != 0) {
			result = writeSimpleI2C_32Byte(ch, (byte) Sensor.SCCAccess.nsccAddress, b,
					IIC_READ_BYTE_NUM.IIC_DATA8.mValue);
			if (true == result) {
				break;
			}
		}

		// Returns true even when all five rate writes fail.
		return true;
	}

	// 다채널연속
	public boolean measureStart_normal(long channel, ScSensorInfo[] SensorInfo_ch, double sampling_us, double sampling_ms) {
		int ch, unit, index;
		m_measure_I2CDesc.INT_mode = HBL_INTRRUPT_MODE.HBL_INTERRUPT;
		m_measure_I2CDesc.TimeInterval_US = (int) sampling_us;
		// Number of reads for the whole run, e.g. sampling_ms 5000 and sampling_us 10000 give 5 *
		// 100 = 500.
		m_measure_I2CDesc.ReadWriteCount = (int) ((sampling_ms / 1000) * (1000000.0 / sampling_us));
		// A zero or negative count (e.g. sampling_ms 0) becomes Integer.MAX_VALUE, so measurement
		// runs until measureStop.
		if (m_measure_I2CDesc.ReadWriteCount <= 0) {
			m_measure_I2CDesc.ReadWriteCount = Integer.MAX_VALUE;
		}
		m_measure_I2CDesc.AppEvnet = 0x00;
		m_measure_I2CDesc.AppEventCount = 1;
		m_measure_I2CDesc.Reserved1 = 0;
		m_measure_I2CDesc.EventOption = 0;

		this.InterfaceDevice.MBLSetPhotogateMode(PHOTOGATE_MODE.PHOTOGATE_MODE_NONE);

		// Bits 0..3 of channel select the four channels. Each enabled channel needs a non-null
		// SensorInfo_ch entry.
		for (ch = 0; ch < 4; ch++) {
			m_measure_I2CDesc.SamplingTime_US[ch] = 0; /* sampling 하는 데이터 주기 */
			m_measure_sampling_sec[ch] = 0;
			m_measure_I2CDesc.ChannelEnable[ch] = 0;
			m_Measure_enable_ch[ch] = false;
			m_measure_I2CDesc.Data_Index[ch] = 0;
			if (((channel >> ch) & 0x1) == 0x1) {
				measureStart_init(ch, SensorInfo_ch[ch], sampling_us, SensorInfo_ch);
				m_Measure_enable_ch[ch] = true;
				m_measure_I2CDesc.Reserved4[ch] = SensorInfo_ch[ch].uid_code.mValue;
				m_measure_I2CDesc.ChannelEnable[ch] = 1; /* 채널 사용유무 */
				m_measure_I2CDesc.SamplingTime_US[ch] = m_measure_I2CDesc.TimeInterval_US; /* sampling 하는 데이터 주기 */
				m_measure_sampling_sec[ch] = (double) m_measure_I2CDesc.SamplingTime_US[ch] / 1000000.0;
				m_measure_I2CDesc.IIC_Ptype[ch] = SensorInfo_ch[ch].SCCAccess.nsccAccessType; /* IIC protocol */
				m_measure_I2CDesc.SlaveAddr[ch] = SensorInfo_ch[ch].SCCAccess.nsccAddress; /* Slave address */
				m_measure_I2CDesc.IIC_clk[ch] = SensorInfo_ch[ch].SCCAccess.nsccSpeed; /* IIC clock */
				m_measure_I2CDesc.IIC_Bnum[ch] = SensorInfo_ch[ch].SCCAccess.nsccReadbyteNum; /* read byte num */

				if (SensorInfo_ch[ch].uid_code == SENSOR_ID_CODE.MBL_PRESSURE_099) {
					// The pressure sensor reads only its first unit, whatever its unit list holds.
					m_measure_I2CDesc.MultiCount[ch] = 1;

				} else {
					m_measure_I2CDesc.MultiCount[ch] = (byte) SensorInfo_ch[ch].SCCAccess.unitAccessList.size(); /* word address 갯수 */
				}
				m_measure_I2CDesc.Data_MaxSize[ch] = Integer.MAX_VALUE;

				for (unit = 0; unit < m_measure_I2CDesc.MultiCount[ch]; unit++) {
					UnitAccess buff = SensorInfo_ch[ch].SCCAccess.unitAccessList.get(unit);
					// Per-unit tables use 8 slots per channel, so a channel may describe at most 8
					// units.
					m_measure_I2CDesc.WordAddr[ch * 8 + unit] = (byte) buff.nsccWordAddress; /* word address */
					m_measure_I2CDesc.DataBitMask[ch * 8 + unit] = buff.nsccReadBitmask; /* bit mask operation  */

					m_measure_I2CDesc.Setup_Write_Ptype[ch * 8 + unit] = buff.nsccSetupType.mValue; /* IIC setup protocol */
					m_measure_I2CDesc.Setup_Write_WordAddr[ch * 8 + unit] = (byte) buff.nsccSetupWordAddress; /* word address */
					m_measure_I2CDesc.Setup_Write_Bnum[ch * 8 + unit] = (byte) buff.nsccSetupBytenum; /* write byte number */
					m_measure_I2CDesc.Setup_Write_Data[ch * 8 + unit] = buff.sccSetupDatas; /* setup data */
					m_measure_I2CDesc.Setup_Write_Delay[ch * 8 + unit] = buff.sccSetupDelay; /* setup write delay time */
				}
			}
		}
		Log.e("kbm ", "ReadWriteCount=" + m_measure_I2CDesc.ReadWriteCount);
		Log.e("kbm ", "TimeInterval_US=" + m_measure_I2CDesc.TimeInterval_US);

		ArrayUtil.fill(mSMBLPhotogateDataCount, 0);
		ArrayUtil.fill(mSMBLPhotogateDropCount, 0);
		ArrayUtil.fill(mSMBLPhotogateLastData, 0xFFFFFFFFL);


		mHeartRateSensorCache_inner_avg.clear();
		mHeartRateSensorCache_inner_avg_bpm.clear();


		mHeartRateSensorCache_inner = null;

		// Sized to hold 21 seconds of samples, e.g. a 10000 us interval gives 2100 entries.
		// TimeInterval_US must not be 0 here, or the integer division throws.
		int cache_size = 21000000 / m_measure_I2CDesc.TimeInterval_US;
		mHeartRateSensorCache_inner = new DoubleCircularBuffer(cache_size, true);


		// Set to WAIT before the run request so an acknowledgement arriving during the request is
		// not overwritten afterwards.
		mWaitAckSyncObj.mFlag = CommandStatus.WAIT;
		for (index = 0; index < 5; index++) {
			boolean flag = readHBLDataMeasureRun(m_measure_I2CDesc);
			if (flag == true) {
				// Buffer indexes are reset only after the device accepted the run; after five
				// failures the previous indexes stay.
				for (ch = 0; ch < 4; ch++) {
					m_MeasureCount_ch[ch] = 0;
					m_MeasureWrite_index_ch[ch] = 0; /* 쓰기 버퍼 위치 */
					m_MeasureRead_index_ch[ch] = 0; /* 읽기 버퍼 위치 */
				}

				return true;
			}
		}
		Log.e("kbm ", "Measure start error=");
		return false;
	}

	public boolean oneshot_nonblocking_multichannel(int channel, ScSensorInfo[] SensorInfo_ch, double DataF[][], float callmode) {

		if (isInterfaceConnected == false) {
			return false;
		}
		// No snapshot is taken while a calibration write or a sensor detection is in progress.
		if (writecalibration_for_command_skip || sensordetect_for_command_skip) {
			return false;
		}

		int ch, unit, index, readidx;
		int DataI[] = new int[16];


		I2C_IoTimeEventDesc m_snapshot_I2CDesc = new I2C_IoTimeEventDesc();
		m_snapshot_I2CDesc.INT_mode = HBL_INTRRUPT_MODE.HBL_ONESHOT;
		m_snapshot_I2CDesc.TimeInterval_US = 0;
		m_snapshot_I2CDesc.ReadWriteCount = 1;
		m_snapshot_I2CDesc.AppEvnet = 0x00;
		m_snapshot_I2CDesc.AppEventCount = 1;

		for (ch = 0; ch < 4; ch++) {
			m_snapshot_I2CDesc.ChannelEnable[ch] = 0;
			if (((channel >> ch) & 0x1) == 1) {
				m_snapshot_I2CDesc.Reserved4[ch] = SensorInfo_ch[ch].uid_code.mValue;
				m_snapshot_I2CDesc.ChannelEnable[ch] = 1;
				m_snapshot_I2CDesc.IIC_Ptype[ch] = SensorInfo_ch[ch].SCCAccess.nsccAccessType; /* IIC protocol */
				m_snapshot_I2CDesc.SlaveAddr[ch] = SensorInfo_ch[ch].SCCAccess.nsccAddress; /* Slave address */
				m_snapshot_I2CDesc.IIC_clk[ch] = SensorInfo_ch[ch].SCCAccess.nsccSpeed; /* IIC clock */
				m_snapshot_I2CDesc.IIC_Bnum[ch] = SensorInfo_ch[ch].SCCAccess.nsccReadbyteNum; /* read byte num */
				m_snapshot_I2CDesc.MultiCount[ch] = (byte) SensorInfo_ch[ch].SCCAccess.unitAccessList.size();

				for (unit = 0; unit < m_snapshot_I2CDesc.MultiCount[ch]; unit++) {
					UnitAccess buff = SensorInfo_ch[ch].SCCAccess.unitAccessList.get(unit);
					m_snapshot_I2CDesc.WordAddr[ch * 8 + unit] = (byte) buff.nsccWordAddress; /* word address */
					m_snapshot_I2CDesc.DataBitMask[ch * 8 + unit] = buff.nsccReadBitmask; /* bit mask operation  */

					m_snapshot_I2CDesc.Setup_Write_Ptype[ch * 8 + unit] = buff.nsccSetupType.mValue; /* IIC setup protocol */
					m_snapshot_I2CDesc.Setup_Write_WordAddr[ch * 8 + unit] = (byte) buff.nsccSetupWordAddress; /* word address */
					m_snapshot_I2CDesc.Setup_Write_Bnum[ch * 8 + unit] = (byte) buff.nsccSetupBytenum; /* write byte number */
					m_snapshot_I2CDesc.Setup_Write_Data[ch * 8 + unit] = buff.sccSetupDatas; /* setup data */
					m_snapshot_I2CDesc.Setup_Write_Delay[ch * 8 + unit] = buff.sccSetupDelay; /* setup write delay time */

				}

			}
		}

		// The result below depends on Issnapshotdatavalid as it stands right after this call
		// returns.
		readHBLDataNonblocking(m_snapshot_I2CDesc);

		if (Issnapshotdatavalid == true) // read return true
		{
			for (ch = 0; ch < 4; ch++) {
				if (((channel >> ch) & 0x1) == 1) {
					for (unit = 0; unit < m_snapshot_I2CDesc.MultiCount[ch]; unit++) {
						// Each channel occupies 8 ints (32 bytes) of the snapshot, e.g. ch 1, unit
						// 2 is at byte 40.
						index = ch * 8 * 4 + unit * 4;
						readidx = unit;
						// DataI is reused for every channel and holds at most 8 units per channel,
						// indexed by unit.
						DataI[readidx] = SensorSnapshotData.getInt(index);
					}
					SensorCalibrations(SensorInfo_ch[ch], ch, DataI, m_snapshot_I2CDesc.MultiCount[ch], DataF[ch], m_snapshot_I2CDesc.MultiCount[ch], callmode);
				}
			}
			return true;
		}
		return false;
	}

	public boolean IsFreelinkerInterface() {
		boolean result = false;
		if (InterfaceDevice.getDeviceType() == InterfaceType.MAX_CUBE_TAB_PLUS
				|| InterfaceDevice.getDeviceType() == InterfaceType.FREELINKER
				|| InterfaceDevice.getDeviceType() == InterfaceType.FREELINKER2) {
			result = true;
		}
		return result;
	}

	public boolean IsWirelessSensorInterface() {
		boolean result = false;
		if (InterfaceDevice.getDeviceType() == InterfaceType.WIRELESSSENSOR) {
			result = true;
		}

		return result;
	}

	public boolean IsWirelessSmartCartInterface() {
		boolean result = false;
		if (InterfaceDevice.getDeviceType() == InterfaceType.SMARTCART
				|| InterfaceDevice.getDeviceType() == InterfaceType.KD_WEATHER) {
			result = true;
		}

		return result;
	}

	public boolean IsInnerSensors() {
		boolean result = false;
		if (InterfaceDevice.getDeviceType() == InterfaceType.INTERNAL) {
			result = true;
		}

		return result;
	}

	public boolean SetI2cSensorCheckData(ScSensorInfo[] SensorInfo_ch) {
		// These interfaces skip the I2C check and report success.
		if (IsFreelinkerInterface() || IsWirelessSensorInterface() ) {
			return true;
		}

		Log.d("kbm", "SetI2cSensorCheckData.....");
		ScSensorInformations list = WELSANO.SMBLSensorInfos;

		I2C_PlugCheckSimpleDesc m_snapshot_I2CDesc = new I2C_PlugCheckSimpleDesc();
		m_snapshot_I2CDesc.Max_addr_count = list.ScanList.size();
		for(int ch=0; ch<4; ch++)
		{
			// 0 means no sensor, 1 means a cable, and 2 means any other sensor.
			m_snapshot_I2CDesc.IsCable[ch] = 0;
			ScSensorInfo info = SensorInfo_ch[ch];

			if(info!=null)
			{
				if (info.uid_code == SENSOR_ID_CODE.SC_CABLE)
				{
					m_snapshot_I2CDesc.IsCable[ch] = 1;
				}
				else
				{
					m_snapshot_I2CDesc.IsCable[ch] = 2;
				}
			}

		}


		for (int index = 0; index < m_snapshot_I2CDesc.Max_addr_count; index++) {
			ScScanInfo info = list.ScanList.get(index);
			m_snapshot_I2CDesc.SlaveAddr[index] = (byte) info.nsccAddress;
		}
		sensordetecskipindex = 0;
		// The old snapshot flag and data are cleared before the check so stale results are not
		// read.
		Issnapshotdatavalid = false;
		SensorSnapshotData.clear();

		// Up to five attempts; false only if every attempt fails.
		for (int k = 0; k < 5; k++) {
			Log.d("kbm","sdk SetI2cSensorCheckData ="+m_snapshot_I2CDesc.Max_addr_count);
			boolean result = setHBL_I2C_CheckData(m_snapshot_I2CDesc);
			if (result == true) {
				return true;
			}
		}
		return false;

	}


}
