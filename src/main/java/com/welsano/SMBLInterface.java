package com.welsano;
import android.util.Log;
import com.koreadigital.common.CircularBuffer;
import com.koreadigital.common.DoubleCircularBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SMBLInterface {

	public static final int SMBL_CONNECT_STATUS_TRUE = 1;
	public static final int SMBL_CONNECT_STATUS_FALSE = 0;
	public static final int SMBL_CONNECT_STATUS_INTERFACE = -1;
	public static final int SMBL_CONNECT_STATUS_INTERFACE_NOTCONNECT = -2;
    public static final int SMBL_CONNECT_STATUS_INTERFACE_CONNECTING = -3;


	public static final int SMBL_INTERFACE_DEVICE_TYPE_USB = 1;
	public static final int SMBL_INTERFACE_DEVICE_TYPE_TCP = 2;
	public static final int SMBL_INTERFACE_DEVICE_TYPE_BLUETOOTH = 3;
	public static final int SMBL_INTERFACE_DEVICE_TYPE_INTERNAL = 4;

	public static final int SMARTCART_VERSION_THRESHOLD = 600000000;
	public static final int SMART_SENSORBOX_VERSION_THRESHOLD = 200000000;
	public static final int KD_WEATHER_VERSION_THRESHOLD = 700000000;

	public static final int FREELINKER2_VERSION_THRESHOLD = 400000000;

	public static final int MAX_CUBE_TAB_PLUS_VERSION_THRESHOLD = 500000000;


	/**
	 * Most commands pair a query with an ACK one higher, for example CONNECT_QUERY 0x10000000 with
	 * CONNECT_OK 0x10000001. The I2C, fail and variable ACKs use separate code ranges instead.
	 */
	public static final int MTSYNC_CMD_CONNECT_QUERY = 0x10000000;
	public static final int MTSYNC_CMD_CONNECT_OK = 0x10000001;

	public static final int MTSYNC_CMD_GETDEVICEINFO_QUERY=  0x10000002;
	public static final int MTSYNC_CMD_GETDEVICEINFO_ACK =   0x10000003;

	public static final int MTSYNC_CMD_GETCHANNELINFO_QUERY = 0x10000004;
	public static final int MTSYNC_CMD_GETCHANNELINFO_ACK =   0x10000005;

    public static final int MTSYNC_CMD_SEND_SENSORDATA = 0x10000010;


	public static final int MTSYNC_CMD_SNAPSHOT_READ_QUERY = 0x10000006;
	public static final int MTSYNC_CMD_SNAPSHOT_READ_ACK =  0x10000007;


	public static final int MTSYNC_CMD_SNAPSHOT_READ_SMALL_ACK = 0x12110000;
	public static final int MTSYNC_CMD_SNAPSHOT_READ_LARGE_ACK = 0x12110001;
	public static final int MTSYNC_CMD_SNAPSHOT_READ_VARIABLE_ACK = 0x12110002;


	public static final int MTSYNC_CMD_SNAPSHOT_WRITE_QUERY = 0x10000008;
	public static final int MTSYNC_CMD_SNAPSHOT_WRITE_ACK = 0x10000009;

	public static final int MTSYNC_CMD_STOP_QUERY = 0x1000000E;
	public static final int MTSYNC_CMD_STOP_ACK = 0x1000000F;

	public static final int MTSYNC_CMD_RUN_QUERY = 0x1000000A;
	public static final int MTSYNC_CMD_RUN_ACK = 0x1000000B;


	public static final int MTSYNC_CMD_RUN_READ_ACK = 0x1000000C;


	public static final int MTSYNC_CMD_RUN_READ_SMALL_ACK		= 0x12220000;
	public static final int MTSYNC_CMD_RUN_READ_LARGE_ACK	 = 0x12220001;
	public static final int MTSYNC_CMD_RUN_READ_VARIABLE_ACK		= 0x12220002;




	public static final int MTSYNC_CMD_RUN_READ_N_ACK = 0x12000000;
	public static final int MTSYNC_CMD_RUN_READ_N01_ACK = 0x12000001;
	public static final int MTSYNC_CMD_RUN_READ_N02_ACK = 0x12000002;
	public static final int MTSYNC_CMD_RUN_READ_N03_ACK = 0x12000003;
	public static final int MTSYNC_CMD_RUN_READ_N04_ACK = 0x12000004;


	public static final int MTSYNC_CMD_RUN_READ_WILRLESS_VARIABLE_ACK = 0x99003002;


	public static final int MTSYNC_CMD_RUN_READ_BYTE_VARIABLE_ACK = 0x12003002;

	public static final int MTSYNC_CMD_RUN_WRITE_ACK = 0x1000000D;



	public static final int MTSYNC_CMD_SNAPSHOT_READ_BYTE_ACK = 0x12003001;
	public static final int MTSYNC_CMD_SNAPSHOT_READ_FAIL_ACK = 0x12003000;

	public static final int MTSYNC_CMD_SNAPSHOT_WRITE_FAIL_ACK = 0x15C00021;


	public static final int MTSYNC_CMD_SNAPSHOT_READ_SIMPLE_QUERY = 0x15000011;




	public static final int MTSYNC_CMD_ADC_SNAPSHOT_QUERY = 0x10000013;
	public static final int MTSYNC_CMD_ADC_SNAPSHOT_ACK = 0x10000014;



	public static final int MTSYNC_CMD_ADC_RUN_QUERY = 0x10000015;
	public static final int MTSYNC_CMD_ADC_RUN_ACK = 0x10000016;
	public static final int MTSYNC_CMD_ADC_RUN_READ_ACK = 0x10000017;
	public static final int MTSYNC_CMD_ADC_RUN_WRITE_ACK = 0x10000018;

	public static final int MTSYNC_CMD_ADC_RUN_STOP_QUERY = 0x10000019;
	public static final int MTSYNC_CMD_ADC_RUN_STOP_ACK = 0x1000001A;

	public static final int MTSYNC_CMD_ADC_RUN_READ_SET_INDEX = 0x13000000;

	public static final int MTSYNC_CMD_OSUPDATE_INIT_QUERY = 0x1000001B;
	public static final int MTSYNC_CMD_OSUPDATE_INIT_ACK = 0x1000001C;

	public static final int MTSYNC_CMD_OSUPDATE_END_QUERY = 0x1000001D;
	public static final int MTSYNC_CMD_OSUPDATE_END_ACK = 0x1000001E;
	public static final int MTSYNC_CMD_OSUPDATE_END_FAIL_ACK = 0x21000001;

	public static final int MTSYNC_CMD_OSUPDATE_WRITE_QUERY = 0x1000001F;
	public static final int MTSYNC_CMD_OSUPDATE_WRITE_ACK = 0x10000020;
	public static final int MTSYNC_CMD_OSUPDATE_WRITE_FAIL_ACK = 0x21000000;


	public static final int MTSYNC_CMD_WAVEGEN_START_QUERY = 0x10000021;
	public static final int MTSYNC_CMD_WAVEGEN_START_ACK = 0x10000022;

	public static final int MTSYNC_CMD_WAVEGEN_STOP_QUERY = 0x10000023;
	public static final int MTSYNC_CMD_WAVEGEN_STOP_ACK = 0x10000024;

	public static final int MTSYNC_CMD_SET_BUZZER_QUERY = 0x10000025;
	public static final int MTSYNC_CMD_SET_BUZZER_ACK= 0x10000026;

	public static final int MTSYNC_CMD_SENSOR_CONNECT_STATUS_QUERY = 0x10000011;
	public static final int MTSYNC_CMD_SENSOR_CONNECT_STATUS_ACK = 0x10000012;


	public static final int MTSYNC_CMD_GET_VERSION_QUERY = 0x10000027;
	public static final int MTSYNC_CMD_GET_VERSION_ACK = 0x10000028;

    public static final int MTSYNC_CMD_SENSOR_CONNECT_BATTERY_STATUS_ACK =  0x14000001;


	public static final int MTSYNC_CMD_I2C_ONECHANNEL_WRITE_32BYTE_QUERY = 0x15A00002;
	public static final int MTSYNC_CMD_I2C_ONECHANNEL_WRITE_32BYTE_ACK = 0x15A00020;
	public static final int MTSYNC_CMD_I2C_ONECHANNEL_WRITE_FAIL_ACK = 0x15B00001;

	public static final int MTSYNC_CMD_I2C_ONECHANNEL_READ_32BYTE_QUERY = 0x15A00001;
	public static final int MTSYNC_CMD_I2C_ONECHANNEL_READ_32BYTE_ACK =  0x15A00010;
	public static final int MTSYNC_CMD_I2C_ONECHANNEL_READ_FAIL_ACK = 0x15B00020;




	public static final int MTSYNC_CMD_SET_SENSORCHECKDATA_QUERY = 0x10000029;
	public static final int MTSYNC_CMD_SET_SENSORCHECKDATA_ACK = 0x1000002A;

	public static final int MTSYNC_CMD_SET_SENSORCHECKDATA_SIMPLE_QUERY = 0x12004000;
	public static final int MTSYNC_CMD_SET_SENSORCHECKDATA_SIMPLE_ACK = 0x12004001;

	public static final int MTSYNC_CMD_SENSOR_CONNECT_BATTERY_ADRESS_STATUS_ACK =  0x14000041;
	public static final int MTSYNC_CMD_INNER_SENSOR_ENABLE_ACK =  0x14000121;
	public static final int MTSYNC_CMD_INNER_SENSOR_ENABLE =  0x14000120;



	public static final int MTSYNC_CMD_CHECKSUM_ERROR_ACK = 0x44000013;


	public static final byte EEPROM_SIP_ADDRESS = ((byte)0x57);


    public static final int KD_I2C_SENSOR_KTYPE_BASE_ADDRESS = 0x00;
	public static final int KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS = 0x71;
	public static final int KD_I2C_SENSOR_KTYPE_ATMEL_ADDRESS = 0xf1;


	public static final int ACK_CMD = 1129208147;


	/**
	 * A single acknowledgement may carry up to 16 blocks. The run-read path above also caps each
	 * channel at 16 samples per packet.
	 */
	public static final int MULTISAMPLING_BLOCK_NUM = 16;


	public static final double BAROMETER_MAX_AP = 1200;
	public static final double BAROMETER_MIN_AP = 800;
	/**
	 * The default equals the standard sea-level pressure in hPa. It lies inside the 800–1200 range
	 * above.
	 */
	public static final double BAROMETER_DEFAULT_AP = 1013.25;


    public static final int SMBL_SPECIAL_INIT_SENSOR_INIT_COUNT = 5;



	public static final int ACK_CMD_TIMEOUT_2_MS = 2;
	public static final int ACK_CMD_TIMEOUT_10_MS = 10;


	private static void swap(double[] inp_value, int i, int j) {
		double Temp;
		Temp = inp_value[i];
		inp_value[i] = inp_value[j];
		inp_value[j] = Temp;
	}

	/**
	 * Swaps column ch between rows i and j, leaving the other columns of those rows untouched.
	 */
	private static void swap(double[][] inp_value, int ch, int i, int j) {
		double Temp;
		Temp = inp_value[i][ch];
		inp_value[i][ch] = inp_value[j][ch];
		inp_value[j][ch] = Temp;
	}


	// Slope and intercept of the wind vane segment ending at the given calibration point
	private static void calc_wind_vane(double[][] param, int index, double[] coedefine) {
		double xy1, y1, xy2, y2;
		double First, Second;

		// The first segment runs from the origin (0, 0) to param[0].
		if (index <= 0) {
			xy1 = param[0][0];
			y1 = param[0][1];
			xy2 = 0;
			y2 = 0;
		} else if (7 <= index) {
			xy2 = param[6][0];
			y2 = param[6][1];
			xy1 = 360;
			y1 = 360;
		} else {
			xy2 = param[index - 1][0];
			y2 = param[index - 1][1];
			xy1 = param[index][0];
			y1 = param[index][1];
		}

		// The slope maps param[][1] onto param[][0]. For example, a first point of (90, 100) gives
		// slope 0.9 and intercept 0. Equal param[][1] values on both ends make the double division
		// give an infinite or NaN slope.
		First = (xy1 - xy2) / (y1 - y2);
		// Each segment stores two values: slope at index*2 and intercept at index*2+1.
		coedefine[index * 2] = First;
		Second = xy2 - (First * y2);
		coedefine[index * 2 + 1] = Second;
	}

	// Segment start, slope and intercept of the wind speed segment ending at the given calibration point
	private static void calc_wind_speed(double[][] param, int index, double[] coedefine) {
		double xy1, y1, xy2, y2;
		double First, Second;

		// Index 0 starts the first segment at the origin. There is no upper clamp here, so param
		// must hold a row for every index passed in.
		if (index <= 0) {
			xy1 = param[0][0];
			y1 = param[0][1];
			xy2 = 0;
			y2 = 0;
		} else {
			xy2 = param[index - 1][0];
			y2 = param[index - 1][1];
			xy1 = param[index][0];
			y1 = param[index][1];
		}
		First = (xy1 - xy2) / (y1 - y2);
		// Each segment stores three values: its start point y2, the slope, and the intercept. For
		// example, param[0] = (5, 10) at index 0 stores 0, 0.5 and 0.
		coedefine[index * 3 + 0] = y2;
		coedefine[index * 3 + 1] = First;
		Second = xy2 - (First * y2);
		coedefine[index * 3 + 2] = Second;
	}



	private int current_interface_type = 0;
	private boolean isInterfaceConnected = false;
	public SMBLDevice InterfaceDevice = null;
	public SMBLDevice InterfaceDevice_usb = null;

	public String usb_debug_msg = "";

	private WaiterThread mWaiterThread = null;


	/**
	 * Each waiter holds its own status, starting at WAIT. Separate objects let different command
	 * types be awaited independently.
	 */
	private static class SyncObject {
		public final String mTag;
		public CommandStatus mFlag = CommandStatus.WAIT;

		public SyncObject(String tag) {
			mTag = tag;
		}
	}

	public interface SMBLInterfaceListener {
		public void onDisconnectInterface();
	}

    private ByteBuffer SensorSnapshotData = ByteBuffer.allocate(128);
	private BatteryNotifier mBatteryNotifier;
	private boolean Issnapshotdatavalid = false;
	private I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple;
    private I2C_IoTimeEventDesc m_snapshot_I2CDesc;
    private int SensorConnectFlg = 0;
    private int SensorConnectFlg_old = 0;
    private int SensorConnectFlg_error_cnt = 0;
    /**
     * All per-channel arrays have four slots, indexed 0–3 by channel.
     */
    private int[] mSensorDetectFlg = new int[4];
    private int[] mNewSensorDetectFlg = new int[4];
	private int[] m_SensorIOFlg_lo = new int[4];
	private int[] m_SensorIOFlg_hi = new int[4];
	private I2C_IoTimeEventDesc m_measure_I2CDesc = new I2C_IoTimeEventDesc();
	private double[] m_measure_sampling_sec = new double[4];
	/**
	 * Allocated at construction. 4 × 1,048,576 ints is 16 MiB here, and the matching double time
	 * buffer below is 32 MiB.
	 */
	private int[][] m_MeasureBuff_data = new int[4][MEASURE_BUFFER_MAX_SIZE_CH];
	private double[][] m_MeasureBuff_time = new double[4][MEASURE_BUFFER_MAX_SIZE_CH];
	private int[] m_MeasureCount_ch = new int[4];
	private int[] m_MeasureWrite_index_ch = new int[4];
	private int[] m_MeasureRead_index_ch = new int[4];
	private boolean[] m_Measure_enable_ch = new boolean[4];


	private int FirmwareVersion = 0;
	private int FirmwareUpdate_side = -1;
	private int FirmwareUpdate_version_index = -1;
	private double sensordetecskipindex = 0;



	private int mBatteryFlag = -1;

    private BatteryNotifier.BatteryState mLastBatteryState = BatteryNotifier.BatteryState.Unknown;

	private int mLastBatteryRemain = -1;


	private double mHeartRateSensorCache_run_time = 0;



	private long[] mSMBLPhotogateLastData = new long[4];
	private int[] mSMBLPhotogateDataCount = new int[4];
	private int[] mSMBLPhotogateDropCount = new int[4];


	private byte[] m_Sensor_Detect_Address = new byte[4];


	private double raingauge_cc_sum = 0;

	private double raingauge_starttime_tick = 0;
	private double raingauge_short_time_tick = 0;
	private double raingauge_time_sec_sum = 0;



	private double mlperhour = 0;
	private double mlpermin = 0;

	private SyncObject mWaitAckSyncObj = new SyncObject("Basic Sync Obj");
	private SyncObject mWaitAckSyncObj_Write = new SyncObject("Snapshot Write Sync Obj");
	private SyncObject mWaitAckSyncObj_WriteSimple = new SyncObject("Snapshot Write 32Byte Simple Sync Obj");

	private SyncObject mWaitAckSyncObj_Read = new SyncObject("Snapshot Read Sync Obj");
	private SyncObject mWaitAckSyncObj_ReadSimple = new SyncObject("Snapshot Read 32Byte Simple Sync Obj");


	private SyncObject mWaitAckSyncObj_CheckConnect = new SyncObject("Check Connect Sync Obj");
	private SyncObject mWaitAckSyncObj_SensorCheck = new SyncObject("Sensor Check Data Sync Obj");
	private SyncObject mWaitAckSyncObj_FirmwareUpdate = new SyncObject("Firmware Update Sync Obj");
	private SyncObject mWaitAckSyncObj_SensorBoxSensorSelect = new SyncObject("SL2 Inner Sensor Select Sync Obj");




    private  Boolean		 writecalibration_for_command_skip = false;
    public  Boolean 	sensordetect_for_command_skip = false;
	private double[] Snapshot_adc_value = new double[16];
	private byte[] oneshotmsgbuff = new byte[16 * 1024];

	private int oneshotmsg_check_count = 0;


	/**
	 * Every one of the four channels starts at range 1.
	 */
	private  int mSensorRange[] = new int[] { 1, 1, 1, 1 };


	/**
	 * Low-bit masks: (1<<25)-1 = 33,554,431 keeps 25 bits, and (1<<26)-1 = 67,108,863 keeps 26
	 * bits.
	 */
	private static int GPS_FILTER_VALUE[] = {
		(((0x1) << 25) - 1), (((0x1) << 26) - 1)};


	SpeedAcceleration motionmeterTospeed = new SpeedAcceleration ();


	private SMBLInterfaceListener mListener;

	private CircularBuffer<Boolean> mHeartRateSensorCache;
	private DoubleCircularBuffer mHeartRateSensorCache_inner;

	private DoubleCircularBuffer mHeartRateSensorCache_inner_avg;

	private DoubleCircularBuffer mHeartRateSensorCache_inner_avg_bpm;
	private double mLastHeartRateValue = 0;





	private DoubleCircularBuffer raingauge_time_sec;
	private DoubleCircularBuffer raingauge_cc;


	private int [] mValid_Last_GPS_latitude;
	private int [] mValid_Last_GPS_longitude;


	public SMBLInterface(SMBLInterfaceListener listener) {

		mListener = listener;
        // Absolute getInt calls on the snapshot buffer read little-endian values from here on.
        SensorSnapshotData.order(ByteOrder.LITTLE_ENDIAN);
        SensorConnectFlg = 0;
        SensorConnectFlg_old = 0;
        SensorConnectFlg_error_cnt = 0;



		for( int i=0; i < 4; i++ ) {
			mSensorDetectFlg[i] = 0;
			m_SensorIOFlg_hi[i] = 0;
			m_SensorIOFlg_lo[i] =0;
		}

		// Sample history for heart-rate processing is 2048 entries. The bpm average below covers
		// only the last 10 values.
		mHeartRateSensorCache = new CircularBuffer<Boolean>(2048, true);

		mHeartRateSensorCache_inner = new DoubleCircularBuffer(2048, true);

		mHeartRateSensorCache_inner_avg = new DoubleCircularBuffer(2048, true);

		mHeartRateSensorCache_inner_avg_bpm = new DoubleCircularBuffer(10, true);

		mLastHeartRateValue = 0;


		mHeartRateSensorCache_run_time = 0;


		mlperhour = 0;
		mlpermin = 0;


		// The rain gauge keeps up to 4000 time and volume entries.
		raingauge_time_sec = new DoubleCircularBuffer(4000, true);
		raingauge_cc = new DoubleCircularBuffer(4000, true);


		mValid_Last_GPS_latitude = new int[4];
		mValid_Last_GPS_longitude = new int[4];

	}


	/**
	 * Averages every value currently held in the cache. Iteration order does not affect the sum.
	 */
	private static double CalibrationByCodeDefine_Inner_HeartBeatSensor_bpm_avg(DoubleCircularBuffer sensorcache) {
		double avg = 0;

		int counts = 0;
		for( int i=sensorcache.size() - 1; i >= 0; i-- ) {
			avg += sensorcache.get(i);
			++counts;
		}

		// An empty cache leaves counts at 0, so the result is NaN rather than 0.
		avg /= counts;

		return avg;
	}



	/**
	 * Total of the four per-channel buffers, 4 × 1,048,576 samples.
	 */
	private static final int MEASURE_BUFFER_MAX_SIZE = 4 * 1048576;
	private static final int MEASURE_BUFFER_MAX_SIZE_CH = 1048576;

	private void MeasureDataReceiveWriteBuff( ByteBuffer packet) {
		int ch = 0;
		int bufferposition_org = 0;

		int bufferposition = 0;

		Log.e("SMBLInterface", "@MeasureDataReceiveWriteBuff // MTSYNC_CMD_RUN_READ_VARIABLE_ACK received!!!! Edit Here!!!");

		for( ch = 0; ch < 4; ch++ ) {
			// Disabled channels contribute no samples and do not move the data offset for later
			// channels.
			if( m_Measure_enable_ch[ch]) {

				// per-channel sample counts start at offset 8, sample values at offset 24
				int count = packet.getInt(4*2 + 4*ch);


				// At most 16 samples per enabled channel per packet are accepted. A larger product
				// aborts the whole packet, so channels after this one are skipped as well.
				if( count * m_measure_I2CDesc.MultiCount[ch] > 16) {

					Log.e("kbm", "MTSYNC_CMD_RUN_READ_VARIABLE_ACK error ="+( count * m_measure_I2CDesc.MultiCount[ch]));

					return;
				}

				// Samples are stored only while the channel's write index plus the new samples
				// stays below MEASURE_BUFFER_MAX_SIZE_CH. Otherwise they are dropped, but the read
				// offset below still moves past them.
				if( m_MeasureWrite_index_ch[ch] + count * m_measure_I2CDesc.MultiCount[ch] < MEASURE_BUFFER_MAX_SIZE_CH) {
					int i ;
					double  write_index_new_double=0 ;

					bufferposition = bufferposition_org+4*6;


					for( i = 0; i < count*m_measure_I2CDesc.MultiCount[ch]; i++ ) {
						m_MeasureBuff_data[ch][i] = packet.getInt(bufferposition);

						bufferposition += 4;

						// The timestamp comes from the running sample index, not from the packet.
						// For example, write index 100, i = 2 and a 0.01 s sampling period give
						// 102 × 0.01 = 1.02 s.
						write_index_new_double = (double)(m_MeasureWrite_index_ch[ch] + i);

						m_MeasureBuff_time[ch][i] = write_index_new_double * m_measure_sampling_sec[ch];
					}
					// This must run after the loop, because each sample's time above uses the
					// index as it stood before this packet.
					m_MeasureWrite_index_ch[ch] += count*m_measure_I2CDesc.MultiCount[ch];
				}


				// Later enabled channels read their samples after the ones this channel consumed.
				bufferposition_org += count * m_measure_I2CDesc.MultiCount[ch];
			}
		}
	}



}
