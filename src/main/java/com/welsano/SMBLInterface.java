package com.welsano;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;
import com.koreadigital.common.ArrayUtil;
import com.koreadigital.common.ByteUtil;
import com.koreadigital.common.CircularBuffer;
import com.koreadigital.common.DoubleCircularBuffer;
import com.welsano.data.CalibrationFunction;
import com.welsano.data.Calibration_EEPROM;
import com.welsano.data.Calibration_EEPROM_FORMULA;
import com.welsano.data.Calibration_EEPROM_ZMDB;
import com.welsano.data.ScScanInfo;
import com.welsano.data.ScSensorInfo;
import com.welsano.data.ScSensorInformations;
import com.welsano.data.ScanDetectValue;
import com.welsano.data.UnitAccess;
import com.welsano.enums.BluetoothType;
import com.welsano.enums.CALIBRATION_FORMULA;
import com.welsano.enums.ConnectionType;
import com.welsano.enums.HBL_INTRRUPT_MODE;
import com.welsano.enums.I2C_CLK_SPEED;
import com.welsano.enums.I2C_PROTOCOL_TYPE;
import com.welsano.enums.IIC_READ_BYTE_NUM;
import com.welsano.enums.InterfaceType;
import com.welsano.enums.PHOTOGATE_MODE;
import com.welsano.enums.SENSOR_CAL_FUNCS;
import com.welsano.enums.SENSOR_ID_CODE;
import com.welsano.enums.SENSOR_TYPE;
import com.welsano.enums.SMBL_DEVICE_STATE;
import com.welsano.enums.SMBL_PHOTOGATE_MTREQUEST_COMMAND;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * Each command sets a SyncObject flag to WAIT, writes a message through InterfaceDevice, then
 * calls WaitforACK with a timeout; true is taken as acknowledged.
 *
 * Drives 4 sensor channels through InterfaceDevice: simple I2C reads and writes, presence polling,
 * and sensor identification against WELSANO.SMBLSensorInfos. Every per-channel array is indexed
 * 0..3.
 *
 * Sensor setup across four channels, plus the running totals used by the rain gauge.
 *
 * SMBL SDK 内使用接口。
 */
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
		double slope, intercept;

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
		slope = (xy1 - xy2) / (y1 - y2);
		// Each segment stores two values: slope at index*2 and intercept at index*2+1.
		coedefine[index * 2] = slope;
		intercept = xy2 - (slope * y2);
		coedefine[index * 2 + 1] = intercept;
	}

	// Segment start, slope and intercept of the wind speed segment ending at the given calibration point
	private static void calc_wind_speed(double[][] param, int index, double[] coedefine) {
		double xy1, y1, xy2, y2;
		double slope, intercept;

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
		slope = (xy1 - xy2) / (y1 - y2);
		// Each segment stores three values: its start point y2, the slope, and the intercept. For
		// example, param[0] = (5, 10) at index 0 stores 0, 0.5 and 0.
		coedefine[index * 3 + 0] = y2;
		coedefine[index * 3 + 1] = slope;
		intercept = xy2 - (slope * y2);
		coedefine[index * 3 + 2] = intercept;
	}



	private int current_interface_type = 0;
	private boolean isInterfaceConnected = false;
	// 2. MEMBERS  -------------------------------------------------------
	/**
	 * Every public method dereferences this, so it must be set first.
	 */
	public SMBLDevice InterfaceDevice = null;
	public SMBLDevice InterfaceDevice_usb = null;

	public String usb_debug_msg = "";

	private WaiterThread mWaiterThread = null;


    /**
     * Acknowledgement state of mWaitAckSyncObj_WriteSimple; writeHBLDataSimple sets WAIT before
     * waiting.
	 * State of the command ACK shared through mWaitAckSyncObj.
     */
    private enum CommandStatus {
        WAIT, OK, FAIL
    }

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

	// 0 . CONFIG -----------------------------------------------------
    private ByteBuffer SensorSnapshotData = ByteBuffer.allocate(128);
	private BatteryNotifier mBatteryNotifier;
	private boolean Issnapshotdatavalid = false;
	private I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple;
    private I2C_IoTimeEventDesc m_snapshot_I2CDesc;
    private int SensorConnectFlg = 0;
    private int SensorConnectFlg_old = 0;
    // consecutive sensor check failures; after more than 5 the status is reported as -1
    private int SensorConnectFlg_error_cnt = 0;
    /**
     * All per-channel arrays have four slots, indexed 0–3 by channel.
     * Set to 1 once ScanSensor matches a sensor on the channel; compared with m_SensorIOFlg_lo to
     * spot changes.
     */
    private int[] mSensorDetectFlg = new int[4];
    private int[] mNewSensorDetectFlg = new int[4];
    /**
     * Per-channel presence bits from the low half of getSensorConnectStatus.
     */
	private int[] m_SensorIOFlg_lo = new int[4];
    /**
     * Per-channel power bits, from bit 16 upward of getSensorConnectStatus.
     */
	private int[] m_SensorIOFlg_hi = new int[4];
	private I2C_IoTimeEventDesc m_measure_I2CDesc = new I2C_IoTimeEventDesc();
	// 채널별 sampling time (second)
	private double[] m_measure_sampling_sec = new double[4];
	// 3. MEASURE   -------------------------------------------------------------------------------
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


	//hert rate
	private double mHeartRateSensorCache_run_time = 0;



	// photogate sensor variable
	private long[] mSMBLPhotogateLastData = new long[4];
	private int[] mSMBLPhotogateDataCount = new int[4];
    /**
     * A running drop count for each sensor index, kept between calls.
     */
	private int[] mSMBLPhotogateDropCount = new int[4];


	private byte[] m_Sensor_Detect_Address = new byte[4];


	// raingage sensor variable
	private double raingauge_cc_sum = 0;

	private double raingauge_starttime_tick = 0;
	private double raingauge_short_time_tick = 0;
	private double raingauge_time_sec_sum = 0;



	private double mlperhour = 0;
	private double mlpermin = 0;

	//
	// 명령 응답(ACK) 대기용 동기화 오브젝트
	//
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
     * Arrays.binarySearch needs this array sorted ascending, so any new entry must keep that
     * order.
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





    //강수량 센서
	private DoubleCircularBuffer raingauge_time_sec;
	private DoubleCircularBuffer raingauge_cc;


    /**
     * The last valid GPS coordinates, indexed by sensor index. They are reused when a filter value
     * arrives.
     */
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
						m_MeasureBuff_data[ch][m_MeasureWrite_index_ch[ch] + i] = packet.getInt(bufferposition);

						bufferposition += 4;

						// The timestamp comes from the running sample index, not from the packet.
						// For example, write index 100, i = 2 and a 0.01 s sampling period give
						// 102 × 0.01 = 1.02 s.
						write_index_new_double = m_MeasureWrite_index_ch[ch] + i;

						m_MeasureBuff_time[ch][m_MeasureWrite_index_ch[ch] + i] = write_index_new_double * m_measure_sampling_sec[ch];
					}
					// This must run after the loop, because each sample's time above uses the
					// index as it stood before this packet.
					m_MeasureWrite_index_ch[ch] += count*m_measure_I2CDesc.MultiCount[ch];
				}


				// Later enabled channels read their samples after the ones this channel consumed, 4
				// bytes each.
				bufferposition_org += 4 * count * m_measure_I2CDesc.MultiCount[ch];
			}
		}
	}


    private void MeasureDataReceivesimple(SMBLMessageSimple msgsimple ) {
        int i;
        int j;


        int m_channelnum = msgsimple.mchannel;

        int unitcount = msgsimple.unitcount;
        if (m_channelnum < 0 || m_channelnum >= m_measure_I2CDesc.ChannelEnable.length ||
                m_channelnum >= m_MeasureWrite_index_ch.length ||
                m_channelnum >= m_MeasureBuff_time.length ||
                m_channelnum >= m_MeasureBuff_data.length ||
                0 >= unitcount) {
            Log.e("SK", "ReadData channel=" + m_channelnum + ", unitcount=" + unitcount);
            return;
        }
        if (1==m_measure_I2CDesc.ChannelEnable[m_channelnum] &&
                MEASURE_BUFFER_MAX_SIZE_CH - 100 > m_MeasureWrite_index_ch[m_channelnum]&&
                0 < msgsimple.sensordatacount) {
            long totalcount = (long) msgsimple.sensordatacount * unitcount;
            long writeend = (long) m_MeasureWrite_index_ch[m_channelnum] + totalcount;
            if (totalcount > msgsimple.sensrotimes.length ||
                    totalcount > msgsimple.sensrodatas.length ||
                    m_MeasureWrite_index_ch[m_channelnum] < 0 ||
                    writeend > m_MeasureBuff_time[m_channelnum].length ||
                    writeend > m_MeasureBuff_data[m_channelnum].length) {
                Log.e("SK", "ReadData channel=" + m_channelnum + ", datacount=" + msgsimple.sensordatacount + ", unitcount=" + unitcount);
                return;
            }
            int di_start = m_MeasureWrite_index_ch[m_channelnum]/unitcount;

            int j_data=0;
            for (i = 0; i < msgsimple.sensordatacount; i++) {

                for(j=0;j<unitcount;j++){
                    int pos = m_MeasureWrite_index_ch[m_channelnum] + j_data;
                    m_MeasureBuff_time[m_channelnum][pos] = msgsimple.sensrotimes[j_data];
                    m_MeasureBuff_data[m_channelnum][pos] = (int) msgsimple.sensrodatas[j_data];

                    j_data++;//메세지 속 데이터 순차적으로 접근
                }
            }
            m_MeasureWrite_index_ch[m_channelnum] = m_MeasureWrite_index_ch[m_channelnum]+j_data;
        }
        else {
            Log.e("SK", "채널은 enable 인데, 데이터가 없는 경우!!!. 이런 경우가 많은가???");
        }
    }

    private void MeasureDataReceiveByteWriteBuff(ByteBuffer data) {

        int i,j,k,di,byte_idx=0;
        int[] ch_binarysize = new int[4];
        int[] ch_byteidx = new int[4];

        int cha_E=data.getInt(28);//char_e 값
        for(i=0;i<4;i++) {
            ch_binarysize[i] = data.getInt(12+i*4);

            ch_byteidx[i] = 32;

            for(j=0;j<i;j++) {
                ch_byteidx[i] = ch_byteidx[i] + ch_binarysize[j];
            }
        }

        /*채널별 채널데이터 순차 읽기*/
        for(i=0;i<4;i++) {
            if(1==m_measure_I2CDesc.ChannelEnable[i]){
                byte multi_count = m_measure_I2CDesc.MultiCount[i];
                byte_idx = ch_byteidx[i];
                int ch_bnum = ch_binarysize[i];
                if(0 >= ch_bnum) {
                    Log.e("SK", "채널은 enable 인데, 데이터가 없는 경우!!!. 이런 경우가 많은가???");
                }
                else {
                    int readByteNum = this.m_measure_I2CDesc.IIC_Bnum[i];
                    if(IIC_READ_BYTE_NUM.DATA32_NOBYTESWAP.mValue == readByteNum)
                        readByteNum = 4;

                    int ch_datacount =ch_bnum / readByteNum;
                    ch_datacount = ch_datacount/multi_count;
                    di = m_MeasureWrite_index_ch[i];
                    if (MEASURE_BUFFER_MAX_SIZE_CH <= ch_bnum / readByteNum + di) {
                        Log.e("SK", "수집된 데이터가, 최대 버퍼 크기보다 많다.  이런일이 어떤 경우에 발생하는거지?!!!");
                    }
                    else {
                        int orgdi = di/multi_count;
                        for(k=0;k <ch_datacount;k++) {

                            for (j=0;j<multi_count; j++) {
                                if (byte_idx >= 1024*4 || byte_idx <=0) {
                                    Log.e("kbm", "byte_read_idx==============================================================");
                                    Log.e("kbm", "byte_read_idx=" + byte_idx + ",ch_data_count=" + ch_datacount + ",di=" + di);
                                    Log.e("kbm", "byte_read_idx==============================================================");
                                    return;
                                }
                                m_MeasureBuff_time[i][di] = (orgdi+k) * m_measure_sampling_sec[i];

                                int cur_read = m_measure_I2CDesc.IIC_Bnum[i];
                                switch (cur_read) {
                                    case 0:
                                        m_MeasureBuff_data[i][di] = data.getInt(byte_idx);
                                        byte_idx += 4;
                                        break;
                                    case 1:
                                        m_MeasureBuff_data[i][di] = ((int) data.get(byte_idx + 0) & 0xFF); //INTEGER to UNSIGNED INTEGER
                                        byte_idx += 1;
                                        break;
                                    case 2:
                                        m_MeasureBuff_data[i][di] = (ByteUtil.castByteArray_To_Int16(data.array(), byte_idx + 0, ByteOrder.BIG_ENDIAN) & 0xFFFF);
                                        byte_idx += 2;
                                        break;
                                    case 3:
                                        m_MeasureBuff_data[i][di] = ByteUtil.castByteArray_To_Int24(data.array(), byte_idx + 0, ByteOrder.BIG_ENDIAN);
                                        byte_idx += 3;
                                        break;
                                    case 4:
                                        m_MeasureBuff_data[i][di] = ByteUtil.castByteArray_To_Int32(data.array(), byte_idx + 0, ByteOrder.BIG_ENDIAN);
                                        byte_idx += 4;
                                        break;
                                    default:
                                        Log.e("Critical", "ReadData channel=" + i + ", readByteNum=" + m_measure_I2CDesc.IIC_Bnum[i]);
                                        break;
                                }
                                di++;
                            }
                        }
                        m_MeasureWrite_index_ch[i] = di;
                    }
                }
            }
        }

    }

    private void Objectnotifyall(){

        synchronized (mWaitAckSyncObj) {
            mWaitAckSyncObj.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj.notifyAll();
        }
        synchronized (mWaitAckSyncObj_Write) {
            mWaitAckSyncObj_Write.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_Write.notifyAll();
        }
        synchronized (mWaitAckSyncObj_Read) {
            mWaitAckSyncObj_Read.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_Read.notifyAll();
        }
        synchronized (mWaitAckSyncObj_CheckConnect) {
            mWaitAckSyncObj_CheckConnect.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_CheckConnect.notifyAll();
        }
        synchronized (mWaitAckSyncObj_SensorCheck) {
            mWaitAckSyncObj_SensorCheck.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_SensorCheck.notifyAll();
        }
        synchronized (mWaitAckSyncObj_FirmwareUpdate) {
            mWaitAckSyncObj_FirmwareUpdate.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_FirmwareUpdate.notifyAll();
        }
        synchronized (mWaitAckSyncObj_SensorBoxSensorSelect) {
            mWaitAckSyncObj_SensorBoxSensorSelect.mFlag = CommandStatus.FAIL;
            mWaitAckSyncObj_SensorBoxSensorSelect.notifyAll();
        }
        Log.d("kbm", "Objectnotifyall .." + "=" + System.currentTimeMillis());
    }

    public void waitAcksync_Ok(){
        synchronized (mWaitAckSyncObj) {
            mWaitAckSyncObj.mFlag = CommandStatus.OK;
            mWaitAckSyncObj.notifyAll();
            Log.d("sjh", "FirmWare_V : mWaitAckSyncObj ok");
        }
    }


    private boolean ProcessPacketsimple(SMBLMessageSimple packet) {
        // only the read-data command is handled here
        if (packet.msgcommand != MTSYNC_CMD_RUN_READ_WILRLESS_VARIABLE_ACK) {
            Log.e("sjh", "sdk ProcessPackt Non handled ACK = " + packet.msgcommand);
        } else {
            MeasureDataReceivesimple(packet);

            if (!InterfaceDevice.isMeasuring()) {
                HBL_ReadWriteStop();
                return false;
            }
        }
        return true;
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
		
		case MTSYNC_CMD_CONNECT_OK:
			Log.e("kbm","sdk MTSYNC_CMD_CONNECT_OK =");
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case MTSYNC_CMD_SNAPSHOT_READ_ACK:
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
		case MTSYNC_CMD_SNAPSHOT_WRITE_ACK:
			synchronized (mWaitAckSyncObj_Write) {
				mWaitAckSyncObj_Write.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_Write.notifyAll();
			}
			break;				
		case MTSYNC_CMD_RUN_ACK:
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case MTSYNC_CMD_STOP_ACK:
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case MTSYNC_CMD_SENSOR_CONNECT_STATUS_ACK: // CHECK_SENSORBOX_CONNECT
			SensorConnectFlg = buffer.getInt(12);
			synchronized (mWaitAckSyncObj_CheckConnect) {
				mWaitAckSyncObj_CheckConnect.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_CheckConnect.notifyAll();
			}
			break;
		case MTSYNC_CMD_OSUPDATE_INIT_ACK:
			FirmwareUpdate_side = buffer.getInt(12);
			FirmwareUpdate_version_index = buffer.getInt(16);
			Log.d("kbm","MTSYNC_CMD_OSUPDATE_INIT_ACK......."+"FirmwareUpdate_side="+FirmwareUpdate_side+
					"FirmwareUpdate_version_index="+FirmwareUpdate_version_index);
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case MTSYNC_CMD_OSUPDATE_END_ACK:
			Log.d("kbm","MTSYNC_CMD_OSUPDATE_END_ACK......."+"="+System.currentTimeMillis());
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case MTSYNC_CMD_OSUPDATE_WRITE_ACK:
			Log.d("kbm","MTSYNC_CMD_OSUPDATE_WRITE_ACK......."+"="+System.currentTimeMillis());
			synchronized (mWaitAckSyncObj_FirmwareUpdate) {
				mWaitAckSyncObj_FirmwareUpdate.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_FirmwareUpdate.notifyAll();
			}
			break;
		case MTSYNC_CMD_GET_VERSION_ACK:
			FirmwareVersion = buffer.getInt(12);
			Log.d("kbm","MTSYNC_CMD_GET_VERSION_ACK.....FirmwareVersion.."+"="+FirmwareVersion);
			synchronized (mWaitAckSyncObj) {
				mWaitAckSyncObj.mFlag = CommandStatus.OK;
				mWaitAckSyncObj.notifyAll();
			}
			break;
		case MTSYNC_CMD_SNAPSHOT_READ_FAIL_ACK: // snapshot read failed
			Issnapshotdatavalid = false;
			SensorSnapshotData.clear();
			synchronized (mWaitAckSyncObj_Read) {
				mWaitAckSyncObj_Read.mFlag = CommandStatus.FAIL;
				mWaitAckSyncObj_Read.notifyAll();
			}
			break;	
		case MTSYNC_CMD_RUN_READ_BYTE_VARIABLE_ACK:
			MeasureDataReceiveByteWriteBuff(buffer);
			// Returning false here skips the snapshot update for this packet once measuring has
			// stopped. Otherwise control falls through to the variable-length handler.
			if (!InterfaceDevice.isMeasuring()) {
				HBL_ReadWriteStop();
				return false;
			}
			// falls through to the snapshot data handling below
		case MTSYNC_CMD_SNAPSHOT_READ_BYTE_ACK: // 가변길이 
			Issnapshotdatavalid = false;
			SensorSnapshotData.clear();
			if ( m_snapshot_I2CDesc==null ) {
				synchronized (mWaitAckSyncObj_Read) {
					mWaitAckSyncObj_Read.mFlag = CommandStatus.FAIL;
					mWaitAckSyncObj_Read.notifyAll();
				}
			} else {
				int byte_read_idx = (command_id == MTSYNC_CMD_RUN_READ_BYTE_VARIABLE_ACK) ? 32 : 28; // LEN 저장된 위치 (a run frame has its run time first)
	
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
		case MTSYNC_CMD_SET_SENSORCHECKDATA_SIMPLE_ACK: // sensor check ACK
			synchronized (mWaitAckSyncObj_SensorCheck) {
				mWaitAckSyncObj_SensorCheck.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_SensorCheck.notifyAll();
			}
			break;
		case MTSYNC_CMD_SNAPSHOT_READ_LARGE_ACK:
			Log.d("kbm","MTSYNC_CMD_SNAPSHOT_READ_LARGE_ACK........");
			break;
		case MTSYNC_CMD_RUN_READ_VARIABLE_ACK:
			MeasureDataReceiveWriteBuff(buffer);
			break;
		case MTSYNC_CMD_SENSOR_CONNECT_BATTERY_STATUS_ACK: // connect check with battery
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

		case MTSYNC_CMD_SENSOR_CONNECT_BATTERY_ADRESS_STATUS_ACK: // connect check with battery and address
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
		case MTSYNC_CMD_INNER_SENSOR_ENABLE_ACK:
			synchronized (mWaitAckSyncObj_SensorBoxSensorSelect) {
				mWaitAckSyncObj_SensorBoxSensorSelect.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_SensorBoxSensorSelect.notifyAll();
			}
			break; 

		case MTSYNC_CMD_I2C_ONECHANNEL_READ_32BYTE_ACK: // simple read ACK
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
			
		case MTSYNC_CMD_I2C_ONECHANNEL_WRITE_32BYTE_ACK: // simple write ACK
			synchronized (mWaitAckSyncObj_WriteSimple) {
				mWaitAckSyncObj_WriteSimple.mFlag = CommandStatus.OK;
				mWaitAckSyncObj_WriteSimple.notifyAll();
			}
			break;
			
		case MTSYNC_CMD_I2C_ONECHANNEL_WRITE_FAIL_ACK: // simple write NAK
			synchronized (mWaitAckSyncObj_WriteSimple) {
				mWaitAckSyncObj_WriteSimple.mFlag = CommandStatus.FAIL;
				mWaitAckSyncObj_WriteSimple.notifyAll();
			}
			break;
			
		case MTSYNC_CMD_I2C_ONECHANNEL_READ_FAIL_ACK: // simple read NAK
			synchronized (mWaitAckSyncObj_ReadSimple) {
				mWaitAckSyncObj_ReadSimple.mFlag = CommandStatus.FAIL;
				mWaitAckSyncObj_ReadSimple.notifyAll();
			}
			break;
			
		case MTSYNC_CMD_SNAPSHOT_WRITE_FAIL_ACK: // write NAK
			synchronized (mWaitAckSyncObj_Write) {
				mWaitAckSyncObj_Write.mFlag = CommandStatus.FAIL;
				mWaitAckSyncObj_Write.notifyAll();
			}
			break;

		case MTSYNC_CMD_CHECKSUM_ERROR_ACK:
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
	 * Waits at most maxwaittime ms, or with no limit when it is 0, per Object.wait, unless the
	 * flag is OK already: an ack that arrived before the wait returns at once. The result comes
	 * from the flag, not from being woken. The flag is never reset to WAIT here; the caller must
	 * do that before sending, or a stale OK from an earlier ack would be returned.
	 */
	private boolean WaitforACK(SyncObject syncobj, int maxwaittime) {
		long waitTime = maxwaittime;

		synchronized (syncobj) {
			try {
				if (syncobj.mFlag != CommandStatus.OK) syncobj.wait(waitTime);
				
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
				if (mWaitAckSyncObj.mFlag != CommandStatus.OK) mWaitAckSyncObj.wait(waitTime);
				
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
		case SMBL_INTERFACE_DEVICE_TYPE_BLUETOOTH:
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
			
		case SMBL_INTERFACE_DEVICE_TYPE_INTERNAL: // Android internal sensors
			InterfaceDevice = new SMBLInternalDevice(sensorManager, subType);
			break;
		case SMBL_INTERFACE_DEVICE_TYPE_TCP:
			InterfaceDevice = new SMBLTCPDevice();
			break; 
		case SMBL_INTERFACE_DEVICE_TYPE_USB:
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
			oneshotmsgbuff[0] = (byte) 0x98;
			oneshotmsgbuff[1] = (byte) 0x27;
			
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
				
				// A thread that ran once cannot start again, so a reconnect gets a new one.
				if (mWaiterThread == null || !mWaiterThread.isRun) {
					mWaiterThread = new WaiterThread();
				}
				
				// The waiter thread is started only when it is not already marked running.
				if (!mWaiterThread.isRun) {
					mWaiterThread.isRun = true;
					mWaiterThread.stopflg = true;
					mWaiterThread.start();
					oneshotmsgbuff[0] = (byte) 0x98;
					oneshotmsgbuff[1] = (byte) 0x27;
				}
				
				isInterfaceConnected = true;
			}
			return result;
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
			SMBLMessage msg = SMBLMessage.createMessage(MTSYNC_CMD_GET_VERSION_QUERY, null , 0, 0);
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
					if(FirmwareVersion > KD_WEATHER_VERSION_THRESHOLD){
						type = BluetoothType.KD_WEATHER;
						ver = FirmwareVersion - KD_WEATHER_VERSION_THRESHOLD;
					}
					else if(FirmwareVersion > SMARTCART_VERSION_THRESHOLD){
						type = BluetoothType.SMARTCART;
						ver = FirmwareVersion - SMARTCART_VERSION_THRESHOLD;
					}
					else if(FirmwareVersion > MAX_CUBE_TAB_PLUS_VERSION_THRESHOLD){
						type = BluetoothType.MAX_CUBE_TAB_PLUS;
						ver = FirmwareVersion - MAX_CUBE_TAB_PLUS_VERSION_THRESHOLD;
					}
					else if(FirmwareVersion > FREELINKER2_VERSION_THRESHOLD){
						type = BluetoothType.FREELINKER2;
						ver = FirmwareVersion - FREELINKER2_VERSION_THRESHOLD;
					}
					else{
						if(FirmwareVersion > SMART_SENSORBOX_VERSION_THRESHOLD){
							type = BluetoothType.SENSORBOX;
							ver = FirmwareVersion - SMART_SENSORBOX_VERSION_THRESHOLD;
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
		SMBLMessage msg1 = SMBLMessage.createMessage(MTSYNC_CMD_OSUPDATE_INIT_QUERY, phdb.array() , 0, phdb.capacity());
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

		byte[] paddedBinary = new byte[msize];

		for(int i = 0; i< paddedBinary.length;i++){
			paddedBinary[i] = (byte)0xFF;
		}
		for(int i = 0; i< binary.length;i++){
			// The checksum sums the real bytes as unsigned 0..255, so the 0xFF padding never
			// counts.
			checksum += (0xFF & binary[i]);
			paddedBinary[i] = binary[i];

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
			phdb2.put(paddedBinary, index, 256);
			Log.i("kbm","try firmware write // block="+i);
			SMBLMessage msg2 = SMBLMessage.createMessage(MTSYNC_CMD_OSUPDATE_WRITE_QUERY, phdb2.array() , 0, 256+8);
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

		SMBLMessage msg3 = SMBLMessage.createMessage(MTSYNC_CMD_OSUPDATE_END_QUERY, phdb3.array() , 0, 12);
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
		SMBLMessage msg1 = SMBLMessage.createMessage(MTSYNC_CMD_OSUPDATE_INIT_QUERY, null , 0, 0);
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

		byte[] paddedBinary = new byte[msize];

		for(int i = 0; i< paddedBinary.length;i++){
			paddedBinary[i] = (byte)0xFF;
		}
		for(int i = 0; i< binary.length;i++){
			checksum += (0xFF & binary[i]);
			paddedBinary[i] = binary[i];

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
			phdb2.put(paddedBinary, index, BLOCK_SIZE);
			Log.i("kbm","try firmware write // block="+i+" / "+mdivnum);
			SMBLMessage msg2 = SMBLMessage.createMessage(MTSYNC_CMD_OSUPDATE_WRITE_QUERY, phdb2.array() , 0, BLOCK_SIZE+8);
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

				mWaitAckSyncObj_FirmwareUpdate.mFlag = CommandStatus.WAIT;
				InterfaceDevice.writeBytes(msg2.getByteArray(), msg2.length() , null);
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

		SMBLMessage msg3 = SMBLMessage.createMessage(MTSYNC_CMD_OSUPDATE_END_QUERY, phdb3.array() , 0, 12);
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
		SMBLMessage msg1 = SMBLMessage.createMessage(MTSYNC_CMD_OSUPDATE_INIT_QUERY, null , 0, 0);

		mWaitAckSyncObj.mFlag = CommandStatus.WAIT;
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


		byte[] paddedBinary = new byte[msize];

		for(int i = 0; i< paddedBinary.length;i++){
			paddedBinary[i] = (byte)0xFF;
		}
		for(int i = 0; i< binary.length;i++){
			checksum += (0xFF & binary[i]);
			paddedBinary[i] = binary[i];

		}

		//-------------------------------

		ByteBuffer phdb2 = ByteBuffer.allocate(FIRMWARE_BLOCK_SIZE+8);
		phdb2.order(ByteOrder.LITTLE_ENDIAN);	//need!
		for(int i = 0; i< mdivnum;i++){
			phdb2.clear();
			phdb2.putInt(i);
			phdb2.putInt(FIRMWARE_BLOCK_SIZE);
			phdb2.put(paddedBinary, (FIRMWARE_BLOCK_SIZE*i), FIRMWARE_BLOCK_SIZE);
			Log.i("kbm","try firmware write // block="+i);
			SMBLMessage msg2 = SMBLMessage.createMessage(MTSYNC_CMD_OSUPDATE_WRITE_QUERY, phdb2.array() , 0, FIRMWARE_BLOCK_SIZE+8);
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

		SMBLMessage msg3 = SMBLMessage.createMessage(MTSYNC_CMD_OSUPDATE_END_QUERY, phdb3.array() , 0, 12);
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

		SMBLMessage msg1 = SMBLMessage.createMessage(MTSYNC_CMD_SENSOR_CONNECT_STATUS_QUERY, null , 0, 0);
		mWaitAckSyncObj_CheckConnect.mFlag = CommandStatus.WAIT;
		InterfaceDevice.writeBytes(msg1.getByteArray(), msg1.length() , null);

		/* 응답전까지 대기*/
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

		SMBLMessage msg = SMBLMessage.createMessage(MTSYNC_CMD_SET_SENSORCHECKDATA_SIMPLE_QUERY, commandBuff , 0, commandBuff.length);
		mWaitAckSyncObj_SensorCheck.mFlag = CommandStatus.WAIT;
		InterfaceDevice.writeBytes(msg.getByteArray(), msg.length() , null);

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
			msg = SMBLMessage.createMessage(MTSYNC_CMD_SNAPSHOT_READ_QUERY, commandBuff , 0, commandBuff.length);
		}
		else{
			msg = SMBLMessage.createMessage(MTSYNC_CMD_SNAPSHOT_READ_SIMPLE_QUERY, null , 0, 0);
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

		SMBLMessage msg = SMBLMessage.createMessage(MTSYNC_CMD_SNAPSHOT_READ_QUERY, commandBuff , 0, commandBuff.length);

		mWaitAckSyncObj_Read.mFlag = CommandStatus.WAIT;
		InterfaceDevice.writeBytes(msg.getByteArray(), msg.length() , description);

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

		msg = SMBLMessage.createMessage(MTSYNC_CMD_I2C_ONECHANNEL_READ_32BYTE_QUERY, commandBuff , 0, commandBuff.length);
		mWaitAckSyncObj_ReadSimple.mFlag = CommandStatus.WAIT;
		InterfaceDevice.writeBytes(msg.getByteArray(), msg.length() , null);

		
		if (WaitforACK(mWaitAckSyncObj_ReadSimple, InterfaceDevice.getAckTimeoutMS()) == true){/*wait*/}
		else{
			return false;
		}
		return true;

	}

	private boolean readHBLDataMeasureRun(I2C_IoTimeEventDesc description){

		byte[] commandBuff = description.serializeData();

		SMBLMessage msg = SMBLMessage.createMessage(MTSYNC_CMD_RUN_QUERY, commandBuff , 0, commandBuff.length);
		mWaitAckSyncObj.mFlag = CommandStatus.WAIT;
		InterfaceDevice.writeBytes(msg.getByteArray(), msg.length() , description);

		if (WaitforACK(InterfaceDevice.getAckTimeoutMS()) == true){/*wait*/}
		else{
			return false;
		}
		return true;

	}


    /**
     * Sends one simple descriptor and blocks for up to the device's ack timeout; returns the
     * WaitforACK result.
     */
    private boolean writeHBLDataSimple(I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple)
    {
        boolean ret_val = false;
        byte[] m_snapshot_data_out = m_snapshot_I2CDescSimple.serializeData();
        SMBLMessage m_Msg;
        m_Msg = SMBLMessage.createMessage(MTSYNC_CMD_I2C_ONECHANNEL_WRITE_32BYTE_QUERY, m_snapshot_data_out, 0, m_snapshot_data_out.length);
        mWaitAckSyncObj_WriteSimple.mFlag = CommandStatus.WAIT;
        InterfaceDevice.writeBytes(m_Msg.getByteArray(), m_Msg.length(), null);
        ret_val = WaitforACK(mWaitAckSyncObj_WriteSimple, InterfaceDevice.getAckTimeoutMS());

        if (!ret_val)
        {
            Log.e("kbm", "HBL_Write_Data fail.........");
        }
        return ret_val;
    }

    /**
     * One-shot read of readnum bytes from word address wrdaddr of device addr on channel ch, with
     * only channel ch enabled. dataout is untouched on failure.
     */
    private boolean readSimpleI2Ceeprom(int ch, byte addr, byte wrdaddr, byte[] dataout, int readnum)
    {
        boolean ret_val = false;

        int byteswap = 0;
        int offset;
        I2C_IoTimeEventDesc m_snapshot_I2CDesc = null;
        m_snapshot_I2CDesc = new I2C_IoTimeEventDesc();

        m_snapshot_I2CDesc.INT_mode = HBL_INTRRUPT_MODE.HBL_ONESHOT;
        m_snapshot_I2CDesc.TimeInterval_US = 0;
        m_snapshot_I2CDesc.ReadWriteCount = 1;
        m_snapshot_I2CDesc.AppEvnet = 0;
        m_snapshot_I2CDesc.AppEventCount = 1;
        m_snapshot_I2CDesc.ChannelEnable[0] = 0; //channel 0
        m_snapshot_I2CDesc.ChannelEnable[1] = 0;
        m_snapshot_I2CDesc.ChannelEnable[2] = 0;
        m_snapshot_I2CDesc.ChannelEnable[3] = 0;
        m_snapshot_I2CDesc.Reserved4[ch] = 0;
        m_snapshot_I2CDesc.ChannelEnable[ch] = 1;
        m_snapshot_I2CDesc.IIC_Ptype[ch] = I2C_PROTOCOL_TYPE.SCC_READ_ADDRESS_DATA;
        m_snapshot_I2CDesc.SlaveAddr[ch] = addr;
        m_snapshot_I2CDesc.MultiCount[ch] = 1;
        m_snapshot_I2CDesc.IIC_clk[ch] = I2C_CLK_SPEED.IIC_CLK_100KHZ;
        // Per-word arrays hold 8 slots per channel at index ch*8+c; with MultiCount 1 only the
        // first slot is used.
        for(int c=0; c < m_snapshot_I2CDesc.MultiCount[ch]; c++)
        {
            m_snapshot_I2CDesc.WordAddr[ch*8+c] = wrdaddr;
            m_snapshot_I2CDesc.IIC_Bnum[ch] = readnum;
            m_snapshot_I2CDesc.DataBitMask[ch*8+c] = 0xffffffff;
            m_snapshot_I2CDesc.Setup_Write_Ptype[ch*8+c] = 0xffffffff;
        }
        ret_val = readHBLData(m_snapshot_I2CDesc);

        if(true == ret_val)
        {
            // The snapshot holds 8 four-byte words per channel, so channel data starts at ch*32;
            // channel 2 reads from byte 64. byteswap stays 0, so reading starts at the channel's
            // first word. readnum must fit in dataout.
            offset = ch*8*4;
            for(int i=0; i<readnum; i++)
            {
                dataout[i] = SensorSnapshotData.get(offset + byteswap*4 + i);
            }
        }
        return ret_val;
    }

    /**
     * Same one-shot read as readSimpleI2Ceeprom, but with word address 0 and no address phase.
     */
    private boolean readSimpleI2C(int ch, byte addr, byte[] dataout, int readnum)
    {
        boolean ret_val = false;
        int byteswap = 0;
        int offset;
        I2C_IoTimeEventDesc m_snapshot_I2CDesc = null;
        m_snapshot_I2CDesc = new I2C_IoTimeEventDesc();

        m_snapshot_I2CDesc.INT_mode = HBL_INTRRUPT_MODE.HBL_ONESHOT;
        m_snapshot_I2CDesc.TimeInterval_US = 0;
        m_snapshot_I2CDesc.ReadWriteCount = 1;
        m_snapshot_I2CDesc.AppEvnet = 0;
        m_snapshot_I2CDesc.AppEventCount = 1;
        m_snapshot_I2CDesc.ChannelEnable[0] = 0; //channel 0
        m_snapshot_I2CDesc.ChannelEnable[1] = 0;
        m_snapshot_I2CDesc.ChannelEnable[2] = 0;
        m_snapshot_I2CDesc.ChannelEnable[3] = 0;
        m_snapshot_I2CDesc.Reserved4[ch] = 0;
        m_snapshot_I2CDesc.ChannelEnable[ch] = 1;
        m_snapshot_I2CDesc.IIC_Ptype[ch] = I2C_PROTOCOL_TYPE.SCC_READ_NOADDRESS_DATA;
        m_snapshot_I2CDesc.SlaveAddr[ch] = addr;
        m_snapshot_I2CDesc.MultiCount[ch] = 1;
        m_snapshot_I2CDesc.IIC_clk[ch] = I2C_CLK_SPEED.IIC_CLK_100KHZ;
        m_snapshot_I2CDesc.IIC_Bnum[ch] = readnum;

        for(int c=0; c < m_snapshot_I2CDesc.MultiCount[ch]; c++)
        {
            m_snapshot_I2CDesc.WordAddr[ch*8+c] = 0;
            m_snapshot_I2CDesc.DataBitMask[ch*8+c] = 0xffffffff;
            m_snapshot_I2CDesc.Setup_Write_Ptype[ch*8+c] = 0xffffffff;
        }
        ret_val = readHBLData(m_snapshot_I2CDesc);

        if(true == ret_val)
        {
            offset = ch*8*4;
            for(int i=0; i<readnum; i++)
            {
                dataout[i] = SensorSnapshotData.get(offset + byteswap*4 + i);
            }
        }
        return ret_val;
    }

    /**
     * readnum is cast to a byte for RWCount. On failure dataout keeps its old contents.
     */
    private boolean readSimpleI2C_32Byte(int ch, byte addr, byte[] dataout, int readnum)
    {
        boolean ret_val = false;

        I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple = null;
        m_snapshot_I2CDescSimple = new I2C_ReadWriteSimpleDesc();

        m_snapshot_I2CDescSimple.Channel = (byte) ch;
        m_snapshot_I2CDescSimple.SlaveAddr = addr;
        m_snapshot_I2CDescSimple.IIC_clk = I2C_CLK_SPEED.IIC_CLK_100KHZ.mValue;
        m_snapshot_I2CDescSimple.RWCount = (byte)readnum;
        ArrayUtil.fill(m_snapshot_I2CDescSimple.RWData, (byte)0);

        ret_val = readHBLDataSimple(m_snapshot_I2CDescSimple);

        if(true == ret_val)
        {
            System.arraycopy(m_snapshot_I2CDescSimple.RWData, 0, dataout, 0, readnum);
        }
        return ret_val;
    }


    /**
     * dataout is zeroed first, so a failed read leaves zeros, unlike readSimpleI2C_32Byte.
     */
    private boolean readSimpleI2CAddress_32Byte(int ch, byte addr, byte wrdaddr, byte[] dataout, int readnum)
    {
        boolean ret_val = false;

        ArrayUtil.fill(dataout, (byte)0);

        I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple = null;
        m_snapshot_I2CDescSimple = new I2C_ReadWriteSimpleDesc();

        m_snapshot_I2CDescSimple.Channel = (byte) ch;
        m_snapshot_I2CDescSimple.SlaveAddr = addr;
        m_snapshot_I2CDescSimple.IIC_clk = I2C_CLK_SPEED.IIC_CLK_100KHZ.mValue;
        m_snapshot_I2CDescSimple.RWCount = (byte)readnum;

        ArrayUtil.fill(m_snapshot_I2CDescSimple.RWData, (byte)0);
        // RWData carries a fixed leading byte and then the word address into the request.
        m_snapshot_I2CDescSimple.RWData[0] = (byte)0x89;
        m_snapshot_I2CDescSimple.RWData[1] = wrdaddr;

        ret_val = readHBLDataSimple(m_snapshot_I2CDescSimple);
        if(true == ret_val)
        {
            System.arraycopy(m_snapshot_I2CDescSimple.RWData, 0, dataout, 0, readnum);
        }
        return ret_val;
    }

    private boolean readSimpleI2CKTypeAddress_32Byte(int ch, byte addr, byte wrdaddr, byte[] dataout, int readnum)
    {
        boolean ret_val = false;
        ArrayUtil.fill(dataout, (byte)0);

        I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple = null;
        m_snapshot_I2CDescSimple = new I2C_ReadWriteSimpleDesc();

        m_snapshot_I2CDescSimple.Channel = (byte) ch;
        m_snapshot_I2CDescSimple.SlaveAddr = addr;
        m_snapshot_I2CDescSimple.IIC_clk = I2C_CLK_SPEED.IIC_CLK_100KHZ.mValue;
        m_snapshot_I2CDescSimple.RWCount = (byte)readnum;
        ArrayUtil.fill(m_snapshot_I2CDescSimple.RWData, (byte)0);
        m_snapshot_I2CDescSimple.RWData[0] = (byte)0x4B;
        m_snapshot_I2CDescSimple.RWData[1] = wrdaddr;

        ret_val = readHBLDataSimple(m_snapshot_I2CDescSimple);

        if(true == ret_val)
        {
            // reverse the byte order for 1..4 byte reads
            switch(readnum)
            {
                // Example: RWData 11 22 33 44 with readnum 4 gives dataout 44 33 22 11. Lengths
                // above 4 are copied unreversed.
                case 4:
                    dataout[0] = m_snapshot_I2CDescSimple.RWData[3];
                    dataout[1] = m_snapshot_I2CDescSimple.RWData[2];
                    dataout[2] = m_snapshot_I2CDescSimple.RWData[1];
                    dataout[3] = m_snapshot_I2CDescSimple.RWData[0];
                    break;
                case 3:
                    dataout[0] = m_snapshot_I2CDescSimple.RWData[2];
                    dataout[1] = m_snapshot_I2CDescSimple.RWData[1];
                    dataout[2] = m_snapshot_I2CDescSimple.RWData[0];
                    break;
                case 2:
                    dataout[0] = m_snapshot_I2CDescSimple.RWData[1];
                    dataout[1] = m_snapshot_I2CDescSimple.RWData[0];
                    break;
                case 1:
                    dataout[0] = m_snapshot_I2CDescSimple.RWData[0];
                    break;
                default:
                    System.arraycopy(m_snapshot_I2CDescSimple.RWData, 0, dataout, 0, readnum);
                    break;
            }
        }
        return ret_val;
    }

    /**
     * Sends dataout one byte per write, each as out[0] with the other bytes zero. Any failed byte
     * restarts the whole sequence from the first byte, for up to MaxInput passes. MaxInput 0
     * returns false with nothing sent; an empty dataout returns true on the first pass.
     */
    private boolean writeSimpleI2C_OneShotNTimes(int ch, byte addr, byte[] dataout, int MaxInput)
    {
        int writenum = IIC_READ_BYTE_NUM.IIC_DATA8.mValue;
        boolean ret_val = false;
        for (int Repeat_Cnt = 0; Repeat_Cnt < MaxInput; Repeat_Cnt++)
        {
            byte[] out = new byte[4];

            ret_val = true;
            for (int cnt = 0; cnt < dataout.length; cnt++)
            {
                out[0] = dataout[cnt];
                if (!(writeSimpleI2C_32Byte(ch, addr, out, writenum)))
                {
                    //Command Repeat
                    ret_val = false;
                    break;
                }
            }
            if (ret_val == true)
            {
                break;
            }
        }
        return ret_val;
    }

    /**
     * writenum bytes are copied from dataout, so writenum must not exceed dataout's length or
     * RWData's size.
     */
    private boolean writeSimpleI2C_32Byte(int ch, byte addr, byte[] dataout, int writenum)
    {
        boolean ret_val = false;
        I2C_ReadWriteSimpleDesc m_snapshot_I2CDescSimple = null;
        m_snapshot_I2CDescSimple = new I2C_ReadWriteSimpleDesc();

        m_snapshot_I2CDescSimple.Channel = (byte) ch;
        m_snapshot_I2CDescSimple.SlaveAddr = addr;
        m_snapshot_I2CDescSimple.IIC_clk = I2C_CLK_SPEED.IIC_CLK_100KHZ.mValue;
        m_snapshot_I2CDescSimple.RWCount = (byte)writenum;
        System.arraycopy(dataout, 0, m_snapshot_I2CDescSimple.RWData, 0, writenum);
        ret_val = writeHBLDataSimple(m_snapshot_I2CDescSimple);
        return ret_val;
    }


    /**
     * Closes the current device and falls back to InterfaceDevice_usb. Detection state is kept,
     * unlike setInterfaceDisconnect.
     */
    public void setInterfaceExit()
    {
        if (InterfaceDevice != null) {
            InterfaceDevice.closeDevice();
        }

        isInterfaceConnected = false;
        InterfaceDevice = InterfaceDevice_usb;
    }

    /**
     * Clears all per-channel detection state, so the next SensorDetect and ScanSensor treat every
     * channel as new. mListener is called even when there is no device, so it must be set.
     */
    public void setInterfaceDisconnect()
    {
        if (InterfaceDevice != null) {
            InterfaceDevice.setDisconnect();
            oneshotmsgbuff[0] = (byte) 0x98;
            oneshotmsgbuff[1] = (byte) 0x27;
        }

        isInterfaceConnected = false;
        InterfaceDevice = InterfaceDevice_usb;
        SensorConnectFlg = 0;
        SensorConnectFlg_old = 0;
        SensorConnectFlg_error_cnt = 0;
        for ( int ii = 0; ii < 4; ii++) {
            mSensorDetectFlg[ii] = 0;
            m_SensorIOFlg_hi[ii] = 0;
            m_SensorIOFlg_lo[ii] = 0;
        }

        mListener.onDisconnectInterface();
    }

    public int SensorDetect()
    {
        int ii;
        int isChanged = 0;

        // Return codes when the link is down: -1 if the device reports connected, -3 while
        // connecting, -2 if not connected. Any other state falls through to the detection below.
        if(isInterfaceConnected == false) {
            int val = CheckInterfaceConnect();

            if( val == SMBL_DEVICE_STATE.DEVICE_CONNECTED._state) {
                return SMBL_CONNECT_STATUS_INTERFACE;
            }
            else if ( val == SMBL_DEVICE_STATE.DEVICE_CONNECTING._state) {
                return SMBL_CONNECT_STATUS_INTERFACE_CONNECTING;
            }
            else if ( val == SMBL_DEVICE_STATE.DEVICE_NOT_CONNECT._state) {
                return SMBL_CONNECT_STATUS_INTERFACE_NOTCONNECT;
            }
        }

        // Both skip flags are Boolean objects unboxed here, so neither may be null. While either
        // is true, no status is read and 0 is returned.
        if((writecalibration_for_command_skip == false) && (sensordetect_for_command_skip == false))
        {
            long detect_status = getSensorConnectStatus();
            for ( int i = 0; i < 4; i++) {
                long temp_val = detect_status;
                // Bit i of the status is the presence bit of channel i and bit i+16 is its power
                // bit. For example, 0x00010003 means sensors on channels 0 and 1, with power only
                // on channel 0.
                boolean has_sensor = (( temp_val >> i ) & 0x01) == 0x1;
                boolean power_on = (( temp_val >> (i+16) ) & 0x01) == 0x1;

                if ( has_sensor ) {
                    m_SensorIOFlg_lo[i] = 1;
                }
                else {
                    m_SensorIOFlg_lo[i] = 0;
                }

                if ( power_on ) {
                    m_SensorIOFlg_hi[i] = 1;
                }
                else {
                    m_SensorIOFlg_hi[i] = 0;
                }
            }

            // The flags above are already updated when this returns, so an all-ones status (-1)
            // leaves every lo and hi flag at 1.
            if (detect_status == -1L) {
                return 0;
            }

            for (ii = 0; ii < 4; ii++)
            {
                // Only the first differing channel is reported per call; later channels wait for
                // the next call. mSensorDetectFlg is not updated here, so the same change keeps
                // being reported until ScanSensor or setInterfaceDisconnect changes it.
                if (mSensorDetectFlg[ii] != (m_SensorIOFlg_lo[ii]))
                {
                    Log.d("SK", "Cable Plug Status Changed!!!");
                    Log.d("kbm", "Flg : " + Arrays.toString(mSensorDetectFlg) + " Flg_lo : " + Arrays.toString(m_SensorIOFlg_lo));
                    isChanged = 1;
                    mSensorRange[ii] = isChanged;
                    return isChanged;
                }
                else
                {
                    if(m_SensorIOFlg_lo[ii] == 1)
                    {
                        // A sensor that is present but unpowered counts as a change on every call
                        // while that state lasts.
                        if(m_SensorIOFlg_hi[ii]==0)
                        {
                            Log.d("SK", "Sensor Plug Status Changed!!!");
                            Log.d("kbm", "Flg_lo : " + Arrays.toString(m_SensorIOFlg_lo) + " Flg_hi : " + Arrays.toString(m_SensorIOFlg_hi));
                            isChanged = 1;
                            mSensorRange[ii] = isChanged;
                            return isChanged;
                        }
                    }
                }
            }
        }
        return 0;
    }

    public boolean ScanSensor(ScSensorInfo[] ScanSensor)
    {
        boolean ret_val = false;
        boolean loop_out;
        boolean inRange;
        boolean zero_id;
        long callback_val =0L;

        int readflg;
        ScanDetectValue detectValue;

        int ix, ic;

        I2C_IoTimeEventDesc m_snapshot_I2CDesc = null;
        ScSensorInformations sensorInfos = WELSANO.SMBLSensorInfos;

        m_snapshot_I2CDesc = new I2C_IoTimeEventDesc();
        m_snapshot_I2CDesc.INT_mode = HBL_INTRRUPT_MODE.HBL_ONESHOT;
        m_snapshot_I2CDesc.TimeInterval_US = 0;
        m_snapshot_I2CDesc.ReadWriteCount = 1;
        m_snapshot_I2CDesc.AppEvnet = 0;
        m_snapshot_I2CDesc.AppEventCount = 1;

        // Per channel: no sensor present clears the slot; powered and already detected keeps the
        // previous ScanSensor entry; anything else is rescanned.
        for (ix = 0; ix < 4; ix++)
        {
            mNewSensorDetectFlg[ix] = 0;
            if (m_SensorIOFlg_lo[ix] == 0)
            {
                ScanSensor[ix] = null;
                mSensorDetectFlg[ix] = 0;
                continue;
            }
            else if (m_SensorIOFlg_hi[ix] != 0)
            {
                if (mSensorDetectFlg[ix] == m_SensorIOFlg_lo[ix])
                {
                    continue;
                }
            }
            loop_out = true;
            ic = 0;
            // start scanning from the last detected address, if any
            if (m_Sensor_Detect_Address[ix] != (byte)0x00 && m_Sensor_Detect_Address[ix] != (byte)0xff)
            {
                for (ic = 0; ic < sensorInfos.ScanList.size(); ic++)
                {
                    ScScanInfo info = sensorInfos.ScanList.get(ic);
                    if (info.nsccAddress == m_Sensor_Detect_Address[ix])
                    {
                        break;
                    }
                }
                if (ic >= sensorInfos.ScanList.size())
                {
                    ic = 0;
                }
            }
            byte[] temp_arr = new byte[32];

            for (; ic < sensorInfos.ScanList.size() && loop_out; ic++)
            {
                readflg = 0;
                zero_id = false;
                ScScanInfo info = sensorInfos.ScanList.get(ic);

                // On these interface types only the one matching scan-list address is probed;
                // every other entry is skipped.
                if (IsFreelinkerInterface() == true)
                {
                    if (info.nsccAddress != 0x22)
                    {
                        continue;
                    }
                }
                if(IsWirelessSensorInterface() == true)
                {
                    if (info.nsccAddress != 0x44)
                    {
                        continue;
                    }
                }
                if(IsWirelessSmartCartInterface() == true)
                {
                    if (info.nsccAddress != 0x75)
                    {
                        continue;
                    }
                }
                if(IsInnerSensors() == true)
                {
                    if (info.nsccAddress != 0x10)
                    {
                        continue;
                    }
                }
                // Cleared before each probe, so the channel ends with null and flag 0 when no scan
                // entry matches.
                ScanSensor[ix] = null;
                mSensorDetectFlg[ix] = 0;

                m_snapshot_I2CDesc.ChannelEnable[0] = 0; //channel 0
                m_snapshot_I2CDesc.ChannelEnable[1] = 0;
                m_snapshot_I2CDesc.ChannelEnable[2] = 0;
                m_snapshot_I2CDesc.ChannelEnable[3] = 0;
                m_snapshot_I2CDesc.Reserved4[ix] = 0;
                m_snapshot_I2CDesc.ChannelEnable[ix] = 1;
                m_snapshot_I2CDesc.IIC_Ptype[ix] = info.nsccAccessType;
                m_snapshot_I2CDesc.SlaveAddr[ix] = info.nsccAddress;
                m_snapshot_I2CDesc.MultiCount[ix] = 1;
                m_snapshot_I2CDesc.IIC_clk[ix] = info.nsccSpeed;
                m_snapshot_I2CDesc.IIC_Bnum[ix] = info.nsccReadbyteNum.mValue;
                for (int c = 0; c < m_snapshot_I2CDesc.MultiCount[ix]; c++)
                {
                    m_snapshot_I2CDesc.WordAddr[ix * 8 + c] = (byte)info.nsccWordAddress;
                    m_snapshot_I2CDesc.DataBitMask[ix * 8 + c] = info.nsccReadBitmask;
                    m_snapshot_I2CDesc.Setup_Write_Ptype[ix * 8 + c] = 0xffffffff;
                }

                callback_val = 0L;
                // Address 0 is tried up to 3 times and always decoded as a little-endian 32-bit
                // value. A reply here does not identify a sensor: after
                // Change_Ktype_Sensor_address the loop moves on to the next scan entry.
                if (info.nsccAddress == KD_I2C_SENSOR_KTYPE_BASE_ADDRESS) {
                    Log.d("kbm", "ScanSensor > readHBLData");
                    for (int i=0; i<3; i++) {
                        if (info.nsccAccessType == I2C_PROTOCOL_TYPE.SCC_READ_ADDRESS_DATA) {
                            int readLen = info.nsccReadbyteNum.mValue;
                            // A width value of 0 is read as 4 bytes.
                            if (readLen == 0) readLen = 4;
                            readflg = readSimpleI2CAddress_32Byte(ix, (byte) KD_I2C_SENSOR_KTYPE_BASE_ADDRESS, (byte) info.nsccWordAddress, temp_arr, readLen) ? 1 : 0;
                            callback_val = ByteUtil.castByteArray_To_Uint32(temp_arr, 0, ByteOrder.LITTLE_ENDIAN);
                        } else if (info.nsccAccessType == I2C_PROTOCOL_TYPE.SCC_READ_NOADDRESS_DATA) {
                            readflg = readSimpleI2C_32Byte(ix, (byte) KD_I2C_SENSOR_KTYPE_BASE_ADDRESS, temp_arr, info.nsccReadbyteNum.mValue) ? 1 : 0;
                            callback_val = ByteUtil.castByteArray_To_Uint32(temp_arr, 0, ByteOrder.LITTLE_ENDIAN);
                        } else {
                            Log.e("Critical", "이럴 경우는 절대 발생하면 안되는데!!!!!");
                        }

                        Log.e("SK", "readHBLData :: ScanSensor KD_I2C_SENSOR_KTYPE_BASE_ADDRESS" );

                        if (readflg == 1) {
                            Log.d("kbm ", "ktype detect readdata=" + Integer.toHexString((int)callback_val));
                            break;
                        }
                    }

                    if (readflg == 1) {
                        Change_Ktype_Sensor_address(ix);
                        continue;
                    }
                } else if (info.nsccAddress == KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS) {
                    Log.d("kbm", "ScanSensor > Read_Ktype_SensorID");
                    for (int retry_cnt = 0; retry_cnt < 5; retry_cnt++) {
                        // Word address 0 selects a 16-bit ID, where 0xFFFF counts as no reply;
                        // otherwise a 32-bit ID is read, where 0xFFFFFFFF counts as no reply.
                        // There are up to 5 tries; zero_id records the 16-bit form and is passed
                        // into ScSensorInfo.
                        if (info.nsccWordAddress == 0) {
                            int ret = Read_Ktype_SensorIDZero(ix);
                            callback_val = getUnsignedShort(ret);
                            if(callback_val != 0xFFFFL) {
                                Log.i("SK", "ScanSensor > Read_Ktype_SensorID > readdata = " + Integer.toHexString((int)callback_val) );
                                readflg =1;
                                zero_id = true;
                                break;
                            }
                        } else {
                            int ret = Read_Ktype_SensorID(ix);
                            callback_val = getUnsignedInt(ret);
                            if(callback_val != 0xFFFFFFFFL) {
                                readflg =1;
                                break;
                            }
                        }
                    }

                } else if (info.nsccAddress == KD_I2C_SENSOR_KTYPE_ATMEL_ADDRESS) {
                    Log.d("kbm", "ScanSensor > Read_KType_Atmel_SensorID");
                    for (int retry_cnt = 0; retry_cnt < 5; retry_cnt++) {
                        int ret = Read_KType_Atmel_SensorID(ix, KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS);
                        callback_val = getUnsignedInt(ret);
                        if(callback_val != 0xFFFFFFFFL) {
                            readflg =1;
                            break;
                        }
                    }
                } else {
                    Log.d("kbm", "readHBLData :: ScanSensor > else :: " + info.sccAddress + "(" + info.nsccAddress + ")");

                    if (info.nsccAccessType == I2C_PROTOCOL_TYPE.SCC_READ_ADDRESS_DATA) {
                        int readLen = info.nsccReadbyteNum.mValue;
                        if (readLen == 0) readLen = 4;
                        readflg = readSimpleI2CAddress_32Byte((byte) ix, (byte) info.nsccAddress, (byte) info.nsccWordAddress, temp_arr, readLen) ? 1 : 0;
                    } else if (info.nsccAccessType == I2C_PROTOCOL_TYPE.SCC_READ_NOADDRESS_DATA) {
                        readflg = readSimpleI2C_32Byte((byte) ix, (byte) info.nsccAddress, temp_arr, info.nsccReadbyteNum.mValue) ? 1 : 0;
                    } else {
                        Log.e("kbm", "이럴 경우는 절대 발생하면 안되는데!!!!!");
                    }

                    if (readflg == 1) {
                        // For bytes 12 34 56 78, IIC_DATA32 gives 0x12345678, DATA32_NOBYTESWAP
                        // gives 0x78563412 and IIC_DATA16 gives 0x1234. Any other width leaves
                        // callback_val at 0.
                        switch (info.nsccReadbyteNum) {
                            case IIC_DATA24:
                                callback_val = ByteUtil.castByteArray_To_Uint24(temp_arr, 0, ByteOrder.BIG_ENDIAN);
                                break;
                            case IIC_DATA8:
                                callback_val = (long) temp_arr[0] & 0xFF;
                                break;
                            case IIC_DATA16:
                                callback_val = ByteUtil.castByteArray_To_Uint16(temp_arr, 0, ByteOrder.BIG_ENDIAN);
                                break;
                            case IIC_DATA32:
                                callback_val = ByteUtil.castByteArray_To_Uint32(temp_arr, 0, ByteOrder.BIG_ENDIAN);
                                break;
                            case DATA32_NOBYTESWAP:
                                callback_val = ByteUtil.castByteArray_To_Uint32(temp_arr, 0, ByteOrder.LITTLE_ENDIAN);
                                break;
                            default:
                                break;
                        }
                        Log.d("kbm ", "sensor detect readHBLData addr=" + Integer.toHexString(m_snapshot_I2CDesc.SlaveAddr[ix]) + ",readflg=" + (readflg == 1) + ", readData=" + Long.toHexString(callback_val) + " DeviceType : " + InterfaceDevice.getDeviceType().Name);
                    }
                }


                // A failed read skips matching. Ranges are inclusive at both ends: nminV 100 and
                // nmaxV 200 accept both 100 and 200. The first matching entry wins and ends the
                // scan for this channel.
                if (readflg == 1) {
                    for (int dc = 0; dc < info.DetectList.size(); dc++) {
                        detectValue = info.DetectList.get(dc);

                        inRange = false;
                        if (callback_val >= detectValue.nminV)
                        {
                            if (callback_val <= detectValue.nmaxV)
                            {
                                inRange = true;
                            }
                        }

                        if (inRange)
                        {
                            mSensorDetectFlg[ix] = 1;
                            mNewSensorDetectFlg[ix] = 1;
                            ScanSensor[ix] = new ScSensorInfo(detectValue.sensorInfo, zero_id);
                            loop_out = false;
                            ret_val = true;
                            Log.d("kbm ", "sensor info ready uid="+detectValue.sensorID);
                            Log.d("kbm ", "sensor detect ch="+ix+" uid="+detectValue.sensorID+",readdata="+callback_val);
                            break;
                        }
                    }
                }
            }
        }

        // True only if at least one channel got a new match in this call; channels skipped above
        // do not count.
        Log.d("kbm ", "ScanSensor ret =" + ret_val);
        return ret_val;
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
				for (i = 0; i < iread; i++) {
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
					byte cmdBuf[] = new byte[4];
					// 0x85 is the motion sensor's stop byte. The rate command in measureStart_init
					// starts at 0x80.
					cmdBuf[0] = (byte) 0x85;
					while (retry-- != 0) {
						result = writeSimpleI2C_32Byte(ch, (byte) info.SCCAccess.nsccAddress, cmdBuf,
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
		switch (Sensor.uid_code) {
			// The two motion sensors break out of the switch and go on to send the sampling-rate
			// command; every other case returns before it.
			case SMBL_KTYPE_MOTION_B:
				motionmeterTospeed.init();
				break;
			case SMBL_KTYPE_MOTION_B_PENDULUM:
				break;
			case MBL_DISTANCE_025:
			case WIRELESS_MOTION_106:
				motionmeterTospeed.init();
				return true;
			case SMBL_KTYPE_WHEATHER_RAINGAUGE:
				raingauge_time_sec.clear();
				raingauge_cc.clear();
				raingauge_starttime_tick = System.currentTimeMillis();
				raingauge_cc_sum = 0;
				raingauge_short_time_tick = 0;
				raingauge_time_sec_sum = 0;
				mlperhour = 0;
				mlpermin = 0;
				return true;
			case MBL_PG_023:
			case SMBL_TRIAXIALACCELERATION:
			case WIRELESS_PHOTOGATE_120:
				SetSensorControl(Sensor, ch);
				return true;
			case SMBL_PHOTOGATE_DIGITAL:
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
		byte cmdBuf[] = new byte[4];
		cmdBuf[0] = (byte) command;

		while (retry-- != 0) {
			result = writeSimpleI2C_32Byte(ch, (byte) Sensor.SCCAccess.nsccAddress, cmdBuf,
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


	/*
	 * 함수이름 : InitSensor 함수설멍 : 센서 초기화 및 설정 시작
	 * 
	 * mNewSensorDetectFlg 포트별 연결 유무 플래그 정보가 1 인 채널만 초기화한다
	 * 
	 * return true 성공 false 실패
	 */
	public boolean InitSensor(ScSensorInfo[] mSensorInfo) {
		// One 128-byte buffer is shared by every channel. Each successful EEPROM read overwrites
		// all of it, so nothing carries over from the previous channel.
		byte[] resp_EEPROM_FORMULA = new byte[128];

		// 4 개 채널
		for (int i = 0; i < 4; i++) {
			if (null == mSensorInfo[i]) {
				continue;
			}
			if (mNewSensorDetectFlg[i] != 1) {
				continue;
			}
			// The ID rewrite runs before the per-sensor init so that initKtypeSensor reads back
			// the rewritten ID.
			if (rewriteKTypeIDFailSensor(i, mSensorInfo[i]) == false) {
				return false;// ID 재기록 실패
			}
			Log.d("kbm", "InitSensor channel= " + i + ",uid="
					+ mSensorInfo[i].uid_code);
			Log.d("sjh", "InitSensor channel= " + i + ",uid="
					+ mSensorInfo[i].uid_code);
			// 각각의 센서별로 처리할것들을 한다.
			switch (mSensorInfo[i].uid_code) {
			case SMBL_KTYPE_WHEATHER_RAINGAUGE:
			case SMBL_KTYPE_HUMIDITY:
			case SMBL_KTYPE_DUST:
			case SMBL_KTYPE_PHELECTRODE:
			case SMBL_KTYPE_MOTION:
			case SMBL_KTYPE_MAGNETICFIELD:
			case SMBL_KTYPE_KTEMPERATURE:
			case SMBL_KTYPE_PRESSURE_TYPEA:
			case SMBL_KTYPE_PRESSURE_TYPEB:
			case SMBL_KTYPE_VOLTAGE:
			case SMBL_KTYPE_O2:
			case SMBL_KTYPE_CO2:
			case SMBL_KTYPE_SOUNDLEVEL:
			case SMBL_KTYPE_RADIATION:
			case SMBL_KTYPE_GALVANOMETER:
			case SMBL_KTYPE_CONDUCTIVITY:
			case SMBL_KTYPE_SALINITY:
			case SMBL_KTYPE_SALINITY_TYPE_B:
			case SMBL_KTYPE_ORP:
			case SMBL_KTYPE_DO:
			case SMBL_KTYPE_HGH:
			case SMBL_KTYPE_SOUND:
			case SMBL_KTYPE_STETHOSCOPE:
			case SMBL_KTYPE_GAS_VOLUMN:
			case SMBL_KTYPE_WIND_VANE:
			case SMBL_KTYPE_WIND_SPEED:
			case SMBL_KTYPE_FLOW:
				if (initKtypeSensor(mSensorInfo[i], i) == false) {
					return false;
				}
				// The rain gauge totals restart from zero at every init. The start tick is
				// wall-clock milliseconds held in a double.
				if (mSensorInfo[i].uid_code == SENSOR_ID_CODE.SMBL_KTYPE_WHEATHER_RAINGAUGE) {
					raingauge_starttime_tick = System.currentTimeMillis();
					raingauge_cc_sum = 0;
					raingauge_short_time_tick = 0;
					raingauge_time_sec_sum = 0;
				}
				break;

			case SMBL_HERTRATE_INNER:
			case MBL_PRESSURE_099:
			case SMBL_UVINDEX_INNER:
				if (initRateInner(i, mSensorInfo[i]) == false) {
					return false;
				}
				break;

			case SMBL_GEOMEGNETIC_3110_INNER:
				if (initGeomagnecticMag3110Inner(i, mSensorInfo[i]) == false) {
					return false;
				}
				break;

			case SMBL_COLOR:
				Init_color0x39(i, mSensorInfo[i]);
				break;

			case SMBL_KTYPE_WEATHER:
				Init_weather(i, mSensorInfo[i]);
				initKtypeSensor(mSensorInfo[i], i);
				break;

			case SMBL_TRIAXIALACCELERATION:
				if (initTriaxialAcceleration(i, mSensorInfo[i]) == false) {
					return false;
				}
				break;

			case SMBL_PHOTOGATE_DIGITAL:
				Init_photogate_digital0x1e(i, mSensorInfo[i]);
				break;

			case SMBL_LIGHT_INNER:
				if (initLightInner(i, mSensorInfo[i]) == false) {
					return false;
				}
				break;

			case SMBL_GEOMEGNETIC_INNER:
				if (initGeomagnecticInner(i, mSensorInfo[i]) == false) {
					return false;
				}
				break;

			case SMBL_KTYPE_CURRENT:
				if (initKtypeSensor(mSensorInfo[i], i) == false) {
					return false;
				}
				CalibrationFunction cal0 = mSensorInfo[i].CalibrationInfo.calFuncList
						.get(0);
				CalibrationFunction cal1 = mSensorInfo[i].CalibrationInfo.calFuncList
						.get(1);

				// cal1 의 원래 계수 A, B 를 보관하고 cal0 를 cal1 으로 복사한 뒤
				// cal0 의 계수 A0, B0 에 대해 최종결과 A0*A, B0*A+B 으로 변경한다
				double A = cal1.FunctionParams[0];
				double B = cal1.FunctionParams[1];

				// A and B are saved first because copy overwrites cal1's parameters with cal0's.
				CalibrationFunction.copy(cal0, cal1);
				cal1.FunctionParams[0] *= A;
				// cal1 becomes cal1(cal0(x)). For example, A0=2, B0=1, A=3, B=4 gives 6x + 7.
				cal1.FunctionParams[1] = (cal1.FunctionParams[1] * A + B);

				break;

			case SMBL_LIGHT_EEPROM:
			case SMBL_LIGHT:
				Init_Light0x23(i, mSensorInfo[i]);
				break;
			case SMBL_BAROMETER:
				Init_barometer0x77(i, mSensorInfo[i]);
				break;
			case SMBL_SMARTTEMPERATURE:
				Init_smarttemperature0x18(i, mSensorInfo[i]);
				break;
			case SMBL_AIRTEMPERATURE:
				Init_airtemperature0x4D(i, mSensorInfo[i]);
				break;
			case SMBL_CTYPE_SOIL_MOISTURE:
				Init_soilMoisture(i, mSensorInfo[i]);
				break;
			}
			// EEPROM 에 따른 칼리브레이션 정보 읽음
			Log.d("kbm", "InitSensor nsensorType= "
					+ mSensorInfo[i].SCCAccess.nsensorType);
			if (mSensorInfo[i].SCCAccess.nsensorType == SENSOR_TYPE.C_EEPROM_TYPE) {
				Log.d("SmblInterface", "SENSOR_TYPE.C_EEPROM_TYPE");
				// A failed read returns before any calibration field is touched.
				if (true != iic_eeprom_readdata(i, 128, resp_EEPROM_FORMULA)) {
					Log.e("Critical", "C EEPROM type read error!!!!");
					return false;// 통신 문제
				} else {
					CalibrationFunction cal0 = mSensorInfo[i].CalibrationInfo.calFuncList
							.get(0);
					Calibration_EEPROM_FORMULA eeprom;
					// 캘리브레이션 정보를 읽는다
					eeprom = new Calibration_EEPROM_FORMULA();
					ByteBuffer buffer = ByteBuffer.wrap(resp_EEPROM_FORMULA);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					buffer.position(0);
					eeprom.DeserializeData(buffer);
					// Any factory type not listed falls back to a first-order polynomial.
					switch (eeprom.m_calctype_factory) {
					case CAL_ZMD_3_PN_A_D:
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_ZMDB_POSITIVE_NEGARTIVE_DIGITAL;
						break;
					case CAL_FORMULA_QUAD:
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_2;
						break;

					case CAL_FORMULA_POWER:
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POWER;
						break;
					case CAL_FORMULA_LINEAR:
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1;
						break;
					default:
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1;
						break;
					}
					cal0.FunctionParams = new double[16];
					float cal_formula[] = null;
					if (eeprom.hasUserCalibration()) {
						cal_formula = eeprom.m_cal_formula_user;
					} else {
						cal_formula = eeprom.m_cal_formula_factory;
					}

					// Only the first 8 coefficients are copied, so cal_formula needs at least 8
					// entries. Slots 8 to 15 of the new array stay zero.
					for (int k = 0; k < 8; k++) {
						cal0.FunctionParams[k] = cal_formula[k];
					}
				}
			} else
			if (mSensorInfo[i].SCCAccess.nsensorType == SENSOR_TYPE.Z_EEPROM_TYPE) {
				Log.d("SmblInterface", "SENSOR_TYPE.Z_EEPROM_TYPE");
				if (true != iic_eeprom_readdata(i, 128, resp_EEPROM_FORMULA))
				{
					Log.e("Critical", "ZMD type read error!!!!");
					return false;// 통신 문제
				} else {
					CalibrationFunction cal0 = mSensorInfo[i].CalibrationInfo.calFuncList
							.get(0);
					ByteBuffer buffer = ByteBuffer.wrap(resp_EEPROM_FORMULA);
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					buffer.position(0);
					Calibration_EEPROM_ZMDB eeprom_zmdb = new Calibration_EEPROM_ZMDB();
					eeprom_zmdb.DeserializeData(buffer);
					// A ZMDB layout fills parameters 0 to 9. User values replace factory values as
					// a complete set, never one at a time.
					if (eeprom_zmdb.m_calctype_factory == CALIBRATION_FORMULA.CAL_ZMD_3_PN_A_D) {
						Log.d("SmblInterface", "EEPROM_TYPE.ZMDB");
						mSensorInfo[i].eeprom_type = ScSensorInfo.EEPROM_TYPE.ZMDB;
						cal0.FunctionParams = new double[16];
						cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_ZMDB_POSITIVE_NEGARTIVE_DIGITAL;
						if (eeprom_zmdb.hasUserCalibration()) {
							cal0.FunctionParams[0] = eeprom_zmdb.m_Zmdzerolevel_user;
							cal0.FunctionParams[1] = eeprom_zmdb.m_Zmdpositivegain_user;
							cal0.FunctionParams[2] = eeprom_zmdb.m_Zmdpositiveoffset_user;
							cal0.FunctionParams[3] = eeprom_zmdb.m_Zmdnegativegain_user;
							cal0.FunctionParams[4] = eeprom_zmdb.m_Zmdnegativeoffset_user;
							cal0.FunctionParams[5] = eeprom_zmdb.m_Aizerolevel_user;
							cal0.FunctionParams[6] = eeprom_zmdb.m_Aipositivegain_user;
							cal0.FunctionParams[7] = eeprom_zmdb.m_Aipositiveoffset_user;
							cal0.FunctionParams[8] = eeprom_zmdb.m_Ainegativegain_user;
							cal0.FunctionParams[9] = eeprom_zmdb.m_Ainegativeoffset_user;
						} else {
							cal0.FunctionParams[0] = eeprom_zmdb.m_Zmdzerolevel;
							cal0.FunctionParams[1] = eeprom_zmdb.m_Zmdpositivegain;
							cal0.FunctionParams[2] = eeprom_zmdb.m_Zmdpositiveoffset;
							cal0.FunctionParams[3] = eeprom_zmdb.m_Zmdnegativegain;
							cal0.FunctionParams[4] = eeprom_zmdb.m_Zmdnegativeoffset;
							cal0.FunctionParams[5] = eeprom_zmdb.m_Aizerolevel;
							cal0.FunctionParams[6] = eeprom_zmdb.m_Aipositivegain;
							cal0.FunctionParams[7] = eeprom_zmdb.m_Aipositiveoffset;
							cal0.FunctionParams[8] = eeprom_zmdb.m_Ainegativegain;
							cal0.FunctionParams[9] = eeprom_zmdb.m_Ainegativeoffset;
						}
						Log.d("kbm", "m_calctype_factory = "
								+ eeprom_zmdb.m_calctype_factory);
						Log.d("kbm", "m_Zmdzerolevel = "
								+ (int) eeprom_zmdb.m_Zmdzerolevel);
						Log.d("kbm", "m_Zmdpositiveoffset = "
								+ eeprom_zmdb.m_Zmdpositiveoffset);
						Log.d("kbm", "m_Ainegativegain = "
								+ eeprom_zmdb.m_Ainegativegain);
					} else if (eeprom_zmdb.m_calctype_factory.mValue > CALIBRATION_FORMULA.CAL_FORMULA_INDEX.mValue) {
						Log.d("SmblInterface", "EEPROM_TYPE.FORMULA");
						mSensorInfo[i].eeprom_type = ScSensorInfo.EEPROM_TYPE.FORMULA;
						// Rewinding is required because the ZMDB pass has already consumed bytes
						// from the buffer.
						buffer.position(0);
						Calibration_EEPROM_FORMULA eeprom_formula = new Calibration_EEPROM_FORMULA();
						eeprom_formula.DeserializeData(buffer);
						switch (eeprom_formula.m_calctype_factory) {
						case CAL_FORMULA_QUAD:
							cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_2;
							break;
						case CAL_FORMULA_POWER:
							cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POWER;
							break;
						case CAL_FORMULA_LINEAR:
							cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1;
							break;
						default:
							cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_1;
							break;
						}
						cal0.FunctionParams = new double[16];
						float cal_formula[] = null;
						if (eeprom_formula.hasUserCalibration()) {
							cal_formula = eeprom_formula.m_cal_formula_user;
						} else {
							cal_formula = eeprom_formula.m_cal_formula_factory;
						}

						for (int k = 0; k < 8; k++) {
							cal0.FunctionParams[k] = cal_formula[k];
						}
					} else {
						Log.d("SmblInterface", "EEPROM_TYPE.NORMAL");
						mSensorInfo[i].eeprom_type = ScSensorInfo.EEPROM_TYPE.NORMAL;
						// Rewound for the same reason before the bytes are parsed as the plain
						// layout.
						buffer.position(0);
						Calibration_EEPROM eeprom = new Calibration_EEPROM();
						eeprom.DeserializeData(buffer);

						// With CAL_NONE, cal0 keeps whatever the sensor's earlier init put there.
						// It is only logged.
						if (eeprom.m_calctype_factory == CALIBRATION_FORMULA.CAL_NONE) {
							Log.d("kbm", "ncalFunction = " + cal0.ncalFunction);
							Log.d("kbm", "gain = " + cal0.FunctionParams[0]);
							Log.d("kbm", "offset = " + cal0.FunctionParams[1]);
						} else {
							cal0.FunctionParams = new double[16];
							if (eeprom.m_calctype_factory == CALIBRATION_FORMULA.CAL_2POINT) {
								cal0.ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT;
								double ad_val1, ad_val2, cal_val1, cal_val2, AA, BB;

								if (eeprom.m_calctype_user == CALIBRATION_FORMULA.CAL_2POINT) {
									// user
									ad_val1 = eeprom.m_cal_ad_data_user[0];
									ad_val2 = eeprom.m_cal_ad_data_user[1];
									cal_val1 = eeprom.m_cal_point_user[0];
									cal_val2 = eeprom.m_cal_point_user[1];
								} else {
									// 메이커 쪽 기본 AD 값 읽어옴
									ad_val1 = eeprom.m_cal_ad_data_factory[0];
									ad_val2 = eeprom.m_cal_ad_data_factory[1];
									cal_val1 = eeprom.m_cal_point_factory[0];
									cal_val2 = eeprom.m_cal_point_factory[1];
								}
								// This is the line through two points. For example, ad 1000→50 and
								// ad 200→10 give AA = 40/800 = 0.05 and BB = 10 − 0.05·200 = 0.
								// Equal AD values make the double division infinite or NaN.
								AA = (cal_val1 - cal_val2)
										/ (ad_val1 - ad_val2);
								BB = cal_val2 - (AA * ad_val2);
								cal0.FunctionParams[0] = AA;
								cal0.FunctionParams[1] = BB;

								Log.d("kbm", ",ad1=" + ad_val1 + ",ad2="
										+ ad_val2 + ",val1=" + cal_val1
										+ ",val2=" + cal_val2);
								Log.d("kbm", ",AA=" + AA + ",BB=" + BB);

								// For this sensor, calFuncList must have at least 4 entries, each
								// with FunctionParams of length 2 or more. Entries 1 to 3 reuse
								// the same gain and offset under different function kinds.
								if (mSensorInfo[i].uid_code == SENSOR_ID_CODE.SMBL_ZFORCE) {
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(1).ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF;
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(1).FunctionParams[0] = cal0.FunctionParams[0];
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(1).FunctionParams[1] = cal0.FunctionParams[1];
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(2).ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_INVERSE;
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(2).FunctionParams[0] = cal0.FunctionParams[0];
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(2).FunctionParams[1] = cal0.FunctionParams[1];
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(3).ncalFunction = SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF_INVERSE;
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(3).FunctionParams[0] = cal0.FunctionParams[0];
									mSensorInfo[i].CalibrationInfo.calFuncList
											.get(3).FunctionParams[1] = cal0.FunctionParams[1];
								}
							}
						}
					}
				}
			}

		} // for
		return true;
	}

	private boolean rewriteKTypeIDFailSensor(int ch, ScSensorInfo scSensorInfo) {
		int enforceID = -1;

		if (scSensorInfo.KTypeIdZero) {
			enforceID = getSensorId(scSensorInfo);

			if (-1 == enforceID) {
				Log.e("SK",
						"ReWrite Flag 는 설정됬지만, 교정하는 KType 센서가 아니다!!!");
				return false;
			}

		} else {
			return true;
		}

		// Up to 10 write-then-verify rounds. The flag is cleared only when the read-back ID
		// matches.
		for (int trycount = 0; trycount < 10; trycount++) {
			Log.e("SK", "Try K-Type Sensor Id ReWrite = "
					+ scSensorInfo.uid_code.toString());

			if (SetKtype_UniqID(ch, enforceID, -1)) {
				try {
					// The pause lets the written ID settle before it is read back. An interrupted
					// sleep is ignored and the check still runs.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				if (enforceID == Read_Ktype_SensorID(ch)) {
					scSensorInfo.KTypeIdZero = false;
					Log.i("SK", "Try K-Type Sensor Id ReWrite Success");
					return true;
				}
			}
		}

		Log.e("SK", "Try K-Type Sensor Id ReWrite FAIL");
		return false;
	}

	// K-Type Sensor Id ReWriting 을 위한 강제 할당 ID 값을 반환 함...
	// uid_code 에 따라 ID 를 정한다
	private int getSensorId(ScSensorInfo scSensorInfo) {
		// Any unlisted sensor gets -1.
		switch (scSensorInfo.uid_code) {
		case SMBL_KTYPE_PHELECTRODE:
			return 0x4B333141;
		case SMBL_KTYPE_O2:
			return 0x4B334241;
		case SMBL_KTYPE_CONDUCTIVITY:
			return 0x4B333341;
		case SMBL_KTYPE_SALINITY:
			return 0x4B333641;
		case SMBL_KTYPE_SALINITY_TYPE_B:
			return 0x4B333642;
		case SMBL_KTYPE_ORP:
			return 0x4B333441;
		case SMBL_KTYPE_DO:
			return 0x4B333241;
		default:
			return -1;
		}
	}

	private boolean iic_eeprom_readdata(int ch, int startAddr, byte[] iicback) {
		byte[] resp = new byte[32];// readSimpleI2Ceeprom IIC 32 byte fix
		int addr = 0;
		int txfail_count = 0;
		for (;;) {
			// 128 byte 를 32 byte 씩 나누어 읽는다
			if (true == readSimpleI2Ceeprom(ch, EEPROM_SIP_ADDRESS,
					((byte) (startAddr + addr)), resp, 32))
			{
                System.arraycopy(resp, 0, iicback, addr, 32);
				addr = addr + 32;
				if ((addr >= 128)) {
					break;
				}
			} else {
				txfail_count++;
			}
			// Failures are counted across all chunks and never reset by a success, so the 11th
			// failed read in total aborts.
			if (10 < txfail_count) {
				return false;
			}
		}
		return true;
	}

	private boolean Change_Ktype_Sensor_address(int ch) {
		byte[] i2csendflg = new byte[16];

		// Up to 5 write attempts. Only the first three bytes are set; the rest of the buffer stays
		// zero.
		for (int i = 0; i < 5; i++) {
			i2csendflg[0] = (byte) 0xAA;
			i2csendflg[1] = (byte) 0x55;
			i2csendflg[2] = (byte) KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS;

			if (true == writeSimpleI2C_32Byte(ch, (byte) KD_I2C_SENSOR_KTYPE_BASE_ADDRESS, i2csendflg,
					IIC_READ_BYTE_NUM.IIC_DATA24.mValue)) {
				return true;
			}
		}

		return false;
	}

	private boolean initKtypeSensor(ScSensorInfo scSensorInfo, int ch) {
		int ntry_count = 0;
		int readUniq = -1;

		// -1 means no ID was read. Up to 5 reads are tried. The value read is only compared with
		// -1, never with uid_code.
		for (; ntry_count < 5; ntry_count += 1) {
			readUniq = Read_Ktype_SensorID(ch);
			if (readUniq != -1) {
				break;
			}
		}

		Log.e("kbm",
				"initKtypeSensor read= " + Integer.toHexString(readUniq));

		if (readUniq != -1) {
			// uid_code 에 따라 처리가 나뉜다
			switch (scSensorInfo.uid_code) {
			case SMBL_KTYPE_WHEATHER_RAINGAUGE:
			case SMBL_KTYPE_PHELECTRODE:
			case SMBL_KTYPE_VOLTAGE:
			case SMBL_KTYPE_CURRENT:
			case SMBL_KTYPE_PRESSURE_TYPEA:
			case SMBL_KTYPE_PRESSURE_TYPEB:
			case SMBL_KTYPE_CO2:
			case SMBL_KTYPE_SOUNDLEVEL:
			case SMBL_KTYPE_O2:
			case SMBL_KTYPE_MAGNETICFIELD:
			case SMBL_KTYPE_FLOW:
			case SMBL_KTYPE_DUST:
			case SMBL_KTYPE_CONDUCTIVITY:
			case SMBL_KTYPE_SALINITY:
			case SMBL_KTYPE_SALINITY_TYPE_B:
			case SMBL_KTYPE_ORP:
			case SMBL_KTYPE_DO:
			case SMBL_KTYPE_HGH:
			case SMBL_KTYPE_WIND_VANE:
			case SMBL_KTYPE_WIND_SPEED:
			case SMBL_KTYPE_GAS_VOLUMN:
			case SMBL_KTYPE_GALVANOMETER:
				// 보정 정보를 읽은 후 측정 시작
				if (Read_Ktype_Calibrationinfos(scSensorInfo, ch)) {
					if (Ktype_Command_Start(ch, KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS)) {
						return true;
					}
					Log.e("kbm", "Ktype_Command_Start retry = ");
					return false;
				}
				Log.e("kbm", "Read_Ktype_Calibrationinfos fail ");
				return false;

			case SMBL_KTYPE_HUMIDITY:
			case SMBL_KTYPE_STETHOSCOPE:
			case SMBL_KTYPE_WEATHER:
			case SMBL_KTYPE_SOUND:
			case SMBL_KTYPE_RADIATION:
				// 보정 정보 없이 측정 시작
				if (Ktype_Command_Start(ch, KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS)) {
					return true;
				}
				Log.e("kbm", "Ktype_Command_Start retry = ");
				return false;

			// Sensors not listed count as success without a start command being sent.
			default:
				return true;
			}
		}
		return false;
	}

	private Boolean Write_Ktype_Calibrationinfos_user(
			ScSensorInfo scSensorInfo, int ch, float[] pfCalPoints,
			int[] pfCalPointsADData, Boolean bForce) {
		int calpoint = scSensorInfo.CalibrationInfo.calFuncList.get(0).ncalpoint;
		// bForce is unboxed here, so a null Boolean throws. Forcing passes calpoint 0 in both
		// positions.
		if (true == bForce) {
			calpoint = 0;
		}
		return WriteKtype_Calinfo(scSensorInfo, ch, false, calpoint,
				pfCalPointsADData, pfCalPoints, calpoint);
	}


    /**
     * Reads the K-type calibration over I2C from the sensor's address: type at 0x13, factory
     * values at 0x14 and counts at 0x30, user values at 0x44 and counts at 0x60, and the user flag
     * at 0x43. It then turns the chosen point set into the FunctionParams of calFuncList entry 0.
     * Column 0 of each coefficients row holds the value, column 1 the 16-bit count.
     */
    private boolean Read_Ktype_Calibrationinfos(ScSensorInfo sensor, int deviceIndex)
    {
        boolean bsuccess = false;

        int retrycount = 0;
        byte[] resv_buf = new byte[64];

        // Only the low 8 bits of nsccAddress are used as the device address.
        byte saddr = ((byte)sensor.SCCAccess.nsccAddress);

        // The post-increment allows exactly five attempts; a failure is only logged, and parsing
        // goes on with whatever the buffer holds.
        while (!bsuccess&&(retrycount++)<5)
        {
            bsuccess = readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x13),resv_buf, IIC_READ_BYTE_NUM.IIC_DATA8.mValue);
        }
        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error-2");

        // Masked so the byte reads as 0 to 255 rather than as a negative Java byte.
        int type = resv_buf[0] & 0x00ff;


        // some sensors (by uid_code) have a fixed calibration function type
        switch (sensor.uid_code)
        {
            default:
            break;
            // Forcing the type before the switch below means these sensors never reach the type-0
            // failure, even when the type byte could not be read.
            case SMBL_KTYPE_O2:
            case SMBL_KTYPE_SALINITY:
            case SMBL_KTYPE_DO:
                if(2 != type)
                {
                    Log.e("SK", "Calibration Function Type Invalid. ADJUST!!!");
                    type = 2;
                }
            break;
            case SMBL_KTYPE_PHELECTRODE:
            case SMBL_KTYPE_CONDUCTIVITY:
            case SMBL_KTYPE_SALINITY_TYPE_B:
            case SMBL_KTYPE_ORP:
                if(0x3!= type)
                {
                    Log.e("SK","Calibration Function Type Invalid. ADJUST!!!");
                    type=0x3;
                }
                break;
        }


        byte addrmax =((byte) 0);


        Log.i( "kbm","Read_Ktype_Calibrationinfos  type  = 0x" + Integer.toHexString(type));

        // Type 0 fails with no parameters touched, and unlisted types return true without reading
        // any points. Types 0x8, 0x36, 0x37 and 0x83 read 7 entries but leave ncalFunction as it
        // already was, so the branch taken below depends on the value set before this call.
        switch (type)
        {
            default:
                return true;
            case 0:
                return false;
            case 0x8:
                addrmax = 7;
                break;
            case 0x36:
            case 0x37:
            case 0x83:
                addrmax = 7;
                break;
            case 0x1:
            case 0x2:
            case 0x3:
            case 0x4:
            case 0x5:
            case 0x6:
            case 0x7:
            {
                addrmax = resv_buf[0];
                // select k type

                sensor.CalibrationInfo.calFuncList.get(0).ncalFunction = SENSOR_CAL_FUNCS.values()[(SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_1POINT.ordinal() + type - 1)];
                break;
            }
        }

        sensor.CalibrationInfo.calFuncList.get(0).FunctionParams = null;
        // Each call starts from a zeroed 16-slot array, so slots a branch does not write stay
        // zero.
        sensor. CalibrationInfo.calFuncList.get(0).FunctionParams = new double[16];

        Log.i("kbm", "Read_Ktype_Calibrationinfos ncalFunction  = " + sensor.CalibrationInfo.calFuncList.get(0).ncalFunction);

        // number of bytes to read: 4 bytes per float value, at least 8
        byte readlen = (byte)(addrmax * 4);

        // Kept separate so readlen still holds addrmax * 4 for the user read at 0x44, which
        // applies the same 8-byte minimum again.
        byte readlen_0x14 = readlen;
        if(readlen_0x14<=4)
            readlen_0x14=8;

        int count= 0;
        bsuccess=false;
        while(count++<5)
        {
            if(readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x14),resv_buf,readlen_0x14))
            {
                bsuccess=true;
                break;
            }
        }

        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error-1");


        CalibrationFunction factory = sensor.CalibrationInfo.calFuncList.get(0);
        for(int i=0;i< addrmax;i++)
        {

            // Value i occupies bytes 4*i to 4*i+3, little-endian.
            float value  = ByteUtil.castByteArray_To_Float(resv_buf,4*i,  ByteOrder.LITTLE_ENDIAN);
            factory.ktype_coefficients_factory[i][0] = value;

            Log.e("kbm", "read factory cal sensor = " + i + ",value=" + value + ", toHex = " + Integer.toHexString(ByteUtil.castByteArray_To_Int32(resv_buf,4*i,ByteOrder.LITTLE_ENDIAN)));
            if(Float.isNaN(value))
            {
                Log.e("kbm", "SimpleI2CRead_ktype error 0");
                return false;
            }
        }


        // 2 bytes per adc value, at least 8
        byte cntaddr = (byte)(addrmax *2);
        if(cntaddr<=4)
            cntaddr=8;
        count= 0;
        bsuccess=false;
        while(count++<5)
        {
            if(readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x30),resv_buf,cntaddr))
            {
                bsuccess=true;
                break;
            }
        }
        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error0");

        factory = sensor.CalibrationInfo.calFuncList.get(0);
        for(int i=0;i< addrmax;i++)
        {
            double dtmp = 0;

            if(sensor.SCCAccess.isSigned)
            {
                // isSigned picks how the two little-endian bytes are read, so the same bytes can
                // give -1 or 65535.
                dtmp = ByteUtil.castByteArray_To_Int16(resv_buf, 2 * i, ByteOrder.LITTLE_ENDIAN);
            }
            else {
                dtmp = ByteUtil.castByteArray_To_Uint16(resv_buf, 2 * i, ByteOrder.LITTLE_ENDIAN);
            }

            factory.ktype_coefficients_factory[i][1] = dtmp;
            Log.e("kbm", "read factory cal adc = " + i + ",value=" + dtmp);
            // Only an unsigned read can reach 65535, since a signed 16-bit count tops out at
            // 32767; such a count ends with false before any user data or parameters are set.
            if(dtmp >= 65535.0)
            {
                Log.e("kbm", "read factory cal adc = =========================================");
                return false;
            }
        }


        // 반드시 위의 데이터는 한꺼번에 읽고
        // 외부의 알고리즘 체크함수에 의해서 값을 보정한다
        _KType_CalibrationValueAdjust(deviceIndex,sensor);

        factory = sensor.CalibrationInfo.calFuncList.get(0);

        if(readlen <= 4)
        {
            readlen=8;
        }

        // from user01 sensor Addr(0x44)
        count= 0;
        bsuccess=false;
        while(count++<5)
        {
            if(readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x44),resv_buf,readlen))
            {
                bsuccess=true;
                break;
            }
        }
        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error1");
        
        for(int i=0;i< addrmax;i++)
        {

            float value = ByteUtil.castByteArray_To_Float(resv_buf,4*i,  ByteOrder.LITTLE_ENDIAN);
            factory.ktype_coefficients_user[i][0] = value;
            Log.e("kbm", "read user cal sensor = " + i + ",value=" + value + ", toHex = " + Integer.toHexString(ByteUtil.castByteArray_To_Int32(resv_buf,4*i,ByteOrder.LITTLE_ENDIAN)));

            if(Float.isNaN(value))
            {
                return false;
            }
        }



        // The user count read asks for two bytes more than the factory one, e.g. 16 bytes for 7
        // entries, but only addrmax counts are parsed from it.
        cntaddr = (byte)((addrmax *2) + 2);

        if(cntaddr<=4)
        {
            cntaddr=8;
        }

        // from user02 sensor Addr(0x60)
        factory = sensor.CalibrationInfo.calFuncList.get(0);

        count= 0;
        bsuccess=false;
        while(count++<5)
        {
            if(readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x60),resv_buf,cntaddr))
            {
                bsuccess=true;
                break;
            }
        }
        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error2");

        for(int i=0;i< addrmax;i++)
        {
            double dtmp = 0;

            if(sensor.SCCAccess.isSigned)
            {
                dtmp = ByteUtil.castByteArray_To_Int16(resv_buf, 2 * i, ByteOrder.LITTLE_ENDIAN);
            }
            else {
                dtmp = ByteUtil.castByteArray_To_Uint16(resv_buf, 2 * i, ByteOrder.LITTLE_ENDIAN);
            }

            factory.ktype_coefficients_user[i][1] = dtmp;

            Log.e("kbm", "read user cal adc = "+i+",value="+dtmp);
        }

        // The user set counts as present unless the first user entry's value and count are both
        // zero; the flag byte read next can still clear it.
        if(factory.ktype_coefficients_user[0][0]==0 && factory.ktype_coefficients_user[0][1]==0)
            factory.issetuser = false;
        else
            factory.issetuser = true;



        count= 0;
        bsuccess=false;
        while(count++<5)
        {
            if(readSimpleI2CKTypeAddress_32Byte(deviceIndex,saddr,((byte)0x43),resv_buf,1))
            {
                bsuccess=true;
                break;
            }
        }
        if(!bsuccess)
            Log.e("kbm", "SimpleI2CRead_ktype error3");

        factory = sensor.CalibrationInfo.calFuncList.get(0);

        Log.d("kbm","read user  = rdata[0]="+resv_buf[0] +"user="+factory.issetuser);

            // The flag byte is a signed Java byte, so only raw values 1 to 7 keep the user set; 0
            // and anything from 0x80 up select the factory points.
            if(resv_buf[0] >= 1 && resv_buf[0] < 8 && factory.issetuser ==true)
            {

                factory.issetuser = true;

            }
            else
            {

                factory.issetuser = false;
            }

                Log.d("kbm"," issetuser ="+factory.issetuser);
                double AA = 0;
                double BB = 0;
                switch (factory.ncalFunction)
                {
                    case CAL_FUNC_KTYPE_1POINT:
                        double adc1 = 0;
                        double point1 = 0;
                        if (factory.issetuser)
                            {
                                adc1 = factory.ktype_coefficients_user[0][0];
                                point1 = factory.ktype_coefficients_user[0][1];
                            }
                        else
                            {
                                adc1 = factory.ktype_coefficients_factory[0][0];
                                point1 = factory.ktype_coefficients_factory[0][1];
                            }

                                // adc1 holds column 0 (the value) and point1 column 1 (the count),
                                // so AA is value per count: 100.0 at count 2000 gives 0.05. A zero
                                // count gives an infinite or NaN double, not an exception.
                                AA = adc1 / point1;

                        factory.FunctionParams[0] = AA;
                        break;

                 case CAL_FUNC_KTYPE_2POINT:


                        if (factory.issetuser)
                            {

                                // The line value = AA * count + BB passes through both stored
                                // points: count 1000 with value 0 and count 3000 with value 100
                                // give AA = -100 / -2000 = 0.05 and BB = 100 - 3000 * 0.05 = -50.
                                // Equal counts give an infinite or NaN slope.
                                AA = (factory.ktype_coefficients_user[0][0] - factory.ktype_coefficients_user[1][0]) / (factory.ktype_coefficients_user[0][1] - factory.ktype_coefficients_user[1][1]);
                                BB = factory.ktype_coefficients_user[1][0] - factory.ktype_coefficients_user[1][1] * AA;
                            }
                        else
                            {
                                AA = (factory.ktype_coefficients_factory[0][0] - factory.ktype_coefficients_factory[1][0]) / (factory.ktype_coefficients_factory[0][1] - factory.ktype_coefficients_factory[1][1]);
                                BB = factory.ktype_coefficients_factory[1][0] - factory.ktype_coefficients_factory[1][1] * AA;
                            }



                        factory.FunctionParams[0] = AA;
                        factory.FunctionParams[1] = BB;
                        Log.d("kbm","k cal AA = " +AA);
                        Log.d("kbm","k cal BB = " +BB);
                        break;

                 case CAL_FUNC_KTYPE_3POINT:


                        double adcmax = 0;
                        double adcmid = 0;
                        double adcmin = 0;
                        double point_max = 0;
                        double point_mid = 0;
                        double point_min = 0;


                        double[] adc1_ =new double[4];
                        double[] point1_ =new double[4];

                        if (factory.issetuser)
                        {

                            // Here adc1_ takes column 1 (the counts) and point1_ column 0 (the
                            // values), the opposite of the 1-point branch's naming. Only the first
                            // three slots are used.
                            adc1_[0] = factory.ktype_coefficients_user[0][1];
                            adc1_[1] = factory.ktype_coefficients_user[1][1];
                            adc1_[2] = factory.ktype_coefficients_user[2][1];

                            point1_[0] = factory.ktype_coefficients_user[0][0];
                            point1_[1] = factory.ktype_coefficients_user[1][0];
                            point1_[2] = factory.ktype_coefficients_user[2][0];


                        }
                        else
                        {
                            adc1_[0] = factory.ktype_coefficients_factory[0][1];
                            adc1_[1] = factory.ktype_coefficients_factory[1][1];
                            adc1_[2] = factory.ktype_coefficients_factory[2][1];


                            point1_[0] = factory.ktype_coefficients_factory[0][0];
                            point1_[1] = factory.ktype_coefficients_factory[1][0];
                            point1_[2] = factory.ktype_coefficients_factory[2][0];

                        }


                        // sort the points by adc value, ascending
                        for (int i = 0; i < 2; i++)
                        {
                            // The value is swapped together with its count so each pair stays
                            // matched after sorting by count.
                            for (int p = i + 1; p < 3; p++)
                            {
                                if (adc1_[i] > adc1_[p])
                                {
                                    double b = adc1_[p];
                                    adc1_[p] = adc1_[i];
                                    adc1_[i] = b;

                                    double ss = point1_[p];
                                    point1_[p] = point1_[i];
                                    point1_[i] = ss;
                                }
                            }
                        }

                        adcmax = adc1_[2];
                        adcmid = adc1_[1];
                        adcmin = adc1_[0];

                        point_max = point1_[2];
                        point_mid =   point1_[1];
                        point_min = point1_[0];

                        Log.d("kbm","k cal adc max = " +adcmax);
                        Log.d("kbm","k cal adc mid = " +adcmid);
                        Log.d("kbm","k cal adc min = " +adcmin);
                        Log.d("kbm","k cal point max = " +point_max);
                        Log.d("kbm","k cal point mid = " +point_mid);
                        Log.d("kbm","k cal point min = " +point_min);




                        double AA1 = 0;
                        double BB1 = 0;

                        double AA2 = 0;
                        double BB2 = 0;

                        // Each segment is anchored at its lower count: BB1 is the value at the
                        // minimum count and BB2 the value at the middle count, stored with those
                        // counts at [5] and [4], so neither is an intercept at count zero. Counts
                        // 1000, 2000, 4000 with values 0, 50, 150 give AA1 = 0.05, BB1 = 0, AA2 =
                        // 0.05, BB2 = 50.
                        AA1 = (point1_[1] - point1_[0]) / (adc1_[1] - adc1_[0]);
                        BB1 = point1_[0];

                        AA2 = (point1_[2] - point1_[1]) / (adc1_[2] - adc1_[1]);
                        BB2 = point1_[1];

                        factory.FunctionParams[0] = AA1;
                        factory.FunctionParams[1] = BB1;
                        factory.FunctionParams[1] = BB1;
                        factory.FunctionParams[2] = AA2;
                        factory.FunctionParams[3] = BB2;
                        factory.FunctionParams[4] = adc1_[1]; // mid
                        factory.FunctionParams[5] = adc1_[0]; // min

                        Log.d("kbm","k cal AA1 = " +AA1);
                        Log.d("kbm","k cal BB1 = " +BB1);
                        Log.d("kbm","k cal AA2 = " +AA2);
                        Log.d("kbm","k cal BB2 = " +BB2);
                        Log.d("kbm","k cal mid = " +adc1_[1]);
                        Log.d("kbm","k cal min = " +adc1_[0]);


                        break;

                        case CAL_FUNC_K_TEMPERATURE_K:
                        case CAL_FUNC_K_TEMPERATURE_F:
                        case CAL_FUNC_K_TEMPERATURE_C:
                        {
                        // This branch reads factory counts at entries 0 to 6 and user entries 0 to
                        // 5, so it needs at least seven factory and six user entries filled by the
                        // reads above.
                        double a2_1_ =    factory.ktype_coefficients_factory[4][1] -     factory.ktype_coefficients_factory[5][1];
                        double b2_1_ =  factory.ktype_coefficients_factory[0][1] -    factory.ktype_coefficients_factory[1][1];

                        double a3_1_=    factory.ktype_coefficients_factory[5][1] -    factory.ktype_coefficients_factory[6][1];
                        double b3_1_ = factory.ktype_coefficients_factory[1][1] -   factory.ktype_coefficients_factory[2][1];

                        double a_2_ =  factory.ktype_coefficients_user[0][0];
                        double b_2_ = factory.ktype_coefficients_user[1][0];
                        // The user gain divides the count difference of user entries 4 and 5 by
                        // that of entries 0 and 1, with the divisor narrowed to float. With this
                        // gain aa2_2_ and bb2_2_ come out equal up to rounding: counts 1000, 2000,
                        // 500 and 300 give a gain of 200 / -1000 = -0.2, and both come to 700.
                        double gain_2_ =(factory.ktype_coefficients_user[4][1] - factory.ktype_coefficients_user[5][1]) / (float)(factory.ktype_coefficients_user[0][1] - factory.ktype_coefficients_user[1][1]);
                        double aa2_2_= factory.ktype_coefficients_user[4][1] - factory.ktype_coefficients_user[0][1] *gain_2_;
                        double bb2_2_= factory.ktype_coefficients_user[5][1] - factory.ktype_coefficients_user[1][1] *gain_2_;

                        Log.d("kbm","k a2_1 = " + a2_1_);
                        Log.d("kbm","k b2_1 = " + b2_1_);
                        Log.d("kbm","k a3_1 = " + a3_1_);
                        Log.d("kbm","k b3_1 = " + b3_1_);

                        Log.d("kbm","k a_2 = " + a_2_);
                        Log.d("kbm","k b_2 = " + b_2_);
                        Log.d("kbm","k gain_2 = " + gain_2_);
                        Log.d("kbm","k aa2_2 = " + aa2_2_);
                        Log.d("kbm","k bb2_2 = " + bb2_2_);





                        if(!Double.isNaN(a2_1_) && !Double.isNaN(b_2_) && !Double.isNaN(gain_2_) && !Double.isNaN(aa2_2_) && !Double.isNaN(bb2_2_))
                        {

                        // A zero user gain, as when user entries 4 and 5 share a count, ends with
                        // false and leaves FunctionParams all zero.
                        if (gain_2_ == 0)
                        return false;

                        // Only the user gain is checked for zero; equal factory counts at entries
                        // 0 and 1, or 1 and 2, give infinite or NaN gains here rather than an
                        // exception.
                        double gain_1_1_ = a2_1_ / b2_1_;
                        double aa2_1_ = factory.ktype_coefficients_factory[4][1] - factory.ktype_coefficients_factory[0][1] * gain_1_1_;
                        double bb2_1_ = factory.ktype_coefficients_factory[5][1] - factory.ktype_coefficients_factory[1][1] * gain_1_1_;
                        // Both branches add the same two terms, so this is the plain mean of
                        // aa2_1_ and bb2_1_ whichever is larger.
                        double offset_1_1_ = (aa2_1_ >= bb2_1_ ?  aa2_1_ + bb2_1_ : bb2_1_ + aa2_1_) / 2;

                        double gain_1_2_ = a3_1_ / b3_1_;
                        double aa3_1_ = factory.ktype_coefficients_factory[5][1] - factory.ktype_coefficients_factory[1][1] * gain_1_2_;
                        double bb3_1_ = factory.ktype_coefficients_factory[6][1] - factory.ktype_coefficients_factory[2][1] * gain_1_2_;
                        double offset_1_2_ = (aa3_1_ >= bb3_1_ ?  aa3_1_ + bb3_1_ : bb3_1_ + aa3_1_) / 2;


                        double offset_2_ = (aa2_2_ >= bb2_2_ ?  aa2_2_ + bb2_2_ : bb2_2_ + aa2_2_) / 2;


                        Log.d("kbm","k gain_1_1 = " + gain_1_1_);
                        Log.d("kbm","k gain_1_2 = " + gain_1_2_);

                        Log.d("kbm","k aa2_1 = " + aa2_1_);
                        Log.d("kbm","k bb2_1 = " + aa2_1_);

                        Log.d("kbm","k aa3_1 = " + aa3_1_);
                        Log.d("kbm","k bb3_1 = " + aa3_1_);


                        Log.d("kbm","k offset_1_1 = " + offset_1_1_);
                        Log.d("kbm","k offset_1_2 = " + offset_1_2_);
                        Log.d("kbm","k offset_2 = " + offset_2_);

                        factory.FunctionParams[0] = factory.ktype_coefficients_factory[1][1]; // adc Zero
                        factory.FunctionParams[1] = gain_1_1_; // a2_1_/b2_1_
                        factory.FunctionParams[2] = offset_1_1_; // (aa2_1_+bb2_1_)/2.0
                        factory.FunctionParams[3] = gain_1_2_; // a3_1_/b3_1_
                        factory.FunctionParams[4] = offset_1_2_; // (aa3_1_+bb3_1_)/2.0
                        factory.FunctionParams[5] = gain_2_; // user gain
                        factory.FunctionParams[6] = offset_2_; // (aa2_2_+bb2_2_)/2.0
                        factory.FunctionParams[7] = b_2_;   // user point1
                        factory.FunctionParams[8] = a_2_;   // user point0

                        // copy the same parameters to calibration functions 1 and 2
                        for(int i=1;i<3;i++)
                        {
                        // calFuncList needs at least three entries for the temperature types;
                        // entries 1 and 2 each get their own 16-slot array holding the same nine
                        // values.
                        CalibrationFunction new_ = sensor.CalibrationInfo.calFuncList.get(i);
                        new_.FunctionParams = null;
                        new_.FunctionParams = new double[16];

                        new_.FunctionParams[0] = factory.ktype_coefficients_factory[1][1]; // adc Zero
                        new_.FunctionParams[1] = gain_1_1_; // a2_1_/b2_1_
                        new_.FunctionParams[2] = offset_1_1_; // (aa2_1_+bb2_1_)/2.0
                        new_.FunctionParams[3] = gain_1_2_; // a3_1_/b3_1_
                        new_.FunctionParams[4] = offset_1_2_; // (aa3_1_+bb3_1_)/2.0
                        new_.FunctionParams[5] = gain_2_; // user gain
                        new_.FunctionParams[6] = offset_2_; // (aa2_2_+bb2_2_)/2.0
                        new_.FunctionParams[7] = b_2_;   // user point1
                        new_.FunctionParams[8] = a_2_;   // user point0
                        }
                        break;
                        }
                        return false;
                        }

                case CAL_FUNC_KTYPE_WIND_VANE:
                    // Replaces the array allocated above; calc_wind_vane is called for entries 0
                    // to 7 with the same array.
                    factory.FunctionParams = new double[16];

                    for(int i=0;i<8;i++)
                    {
                        calc_wind_vane(factory.ktype_coefficients_factory,i,factory.FunctionParams);
                    }
                    break;


                case CAL_FUNC_KTYPE_WIND_SPEED:
                    // 21 slots shared by seven calls to calc_wind_speed, entries 0 to 6.
                    factory.FunctionParams = new double[21];

                    for(int i=0;i<7;i++)
                    {
                        calc_wind_speed(factory.ktype_coefficients_factory,i,factory.FunctionParams);
                    }
                    break;

                default:
                    break;

            }
        // This is the result of the last read, the user flag at 0x43; earlier read failures were
        // only logged and do not change it.
        return bsuccess;
    }


    private void _KType_CalibrationValueAdjust(int ch, ScSensorInfo sensorInfo) {
        double[] refValues;
        double[] defaultValues;
        boolean isValid = false;
        boolean isReversed = false;
        switch (sensorInfo.uid_code) {
            case SMBL_KTYPE_PHELECTRODE:
                refValues = new double[]{10.0d, 7.0d, 4.0d};
                defaultValues = new double[]{12000.0d, 0.0d, -12000.0d};
                break;
            case SMBL_KTYPE_O2:
                refValues = new double[]{20.899999618530273d, 0.0d};
                defaultValues = new double[]{6144.0d, 0.0d};
                break;
            case SMBL_KTYPE_CONDUCTIVITY:
                refValues = new double[]{12890.0d, 1413.0d, 0.0d};
                defaultValues = new double[]{19350.0d, 2100.0d, 0.0d};
                break;
            case SMBL_KTYPE_SALINITY:
                refValues = new double[]{35.0d, 0.0d};
                defaultValues = new double[]{19000.0d, 0.0d};
                break;
            case SMBL_KTYPE_SALINITY_TYPE_B:
                refValues = new double[]{30.0d, 15.0d, 0.0d};
                defaultValues = new double[]{16286.0d, 8143.0d, 0.0d};
                break;
            case SMBL_KTYPE_ORP:
                refValues = new double[]{1000.0d, 0.0d, -1000.0d};
                defaultValues = new double[]{-24000.0d, 0.0d, 24000.0d};
                isReversed = true;
                break;
            default:
                return;
        }
        CalibrationFunction calibrationFunction = sensorInfo.CalibrationInfo.calFuncList.get(0);

        for (int i = 0; i < refValues.length; i++) {
            calibrationFunction.ktype_coefficients_factory[i][0] = refValues[i];
        }
        // reversed sensors are checked in descending order, then swapped back
        if (isReversed) {
            if (2 == defaultValues.length) {
                swap(defaultValues, 0, 1);
                swap(calibrationFunction.ktype_coefficients_factory, 1, 0, 1);
            } else {
                swap(defaultValues, 0, 2);
                swap(calibrationFunction.ktype_coefficients_factory, 1, 0, 2);
            }
        }
        // factory values must lie within 30% of the gap to the neighbouring default value
        if (2 == defaultValues.length) {
            int margin = (int) Math.round((defaultValues[0] - defaultValues[1]) * 0.3d);
            if (checkBound(defaultValues[0], margin, margin, calibrationFunction.ktype_coefficients_factory[0][1]) && checkBound(defaultValues[1], margin, margin, calibrationFunction.ktype_coefficients_factory[1][1])) {
                isValid = true;
            }
            if (!isValid) {
                calibrationFunction.ktype_coefficients_factory[0][1] = defaultValues[0];
                calibrationFunction.ktype_coefficients_factory[1][1] = defaultValues[1];
            }
        } else {
            int upperMargin = (int) Math.round((defaultValues[0] - defaultValues[1]) * 0.3d);
            int lowerMargin = (int) Math.round((defaultValues[1] - defaultValues[2]) * 0.3d);
            if (checkBound(defaultValues[0], upperMargin, upperMargin, calibrationFunction.ktype_coefficients_factory[0][1])
                    && checkBound(defaultValues[1], upperMargin, lowerMargin, calibrationFunction.ktype_coefficients_factory[1][1])
                    && checkBound(defaultValues[2], lowerMargin, lowerMargin, calibrationFunction.ktype_coefficients_factory[2][1])) {
                isValid = true;
            }
            if (!isValid) {
                calibrationFunction.ktype_coefficients_factory[0][1] = defaultValues[0];
                calibrationFunction.ktype_coefficients_factory[1][1] = defaultValues[1];
                calibrationFunction.ktype_coefficients_factory[2][1] = defaultValues[2];

            }
        }
        if (isReversed) {
            if (2 == defaultValues.length) {
                swap(calibrationFunction.ktype_coefficients_factory, 1, 0, 1);
            } else {
                swap(calibrationFunction.ktype_coefficients_factory, 1, 0, 2);
            }
        }
        if (isValid) {
            Log.e("CalibAdjust", "Factory params value is VALID!!");
        } else {
            Log.e("CalibAdjust", "Factory params value is INVALID!! overWrite Default Values");
        }
    }

    private int Read_Ktype_SensorID(int ch) {
        byte[] idBuf = new byte[16];
        if (!readSimpleI2CKTypeAddress_32Byte(ch, (byte) KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS, (byte) 120, idBuf, 4)) {
            return -1;
        }
        return ByteUtil.castByteArray_To_Int32(idBuf, 0, ByteOrder.LITTLE_ENDIAN);
    }

    private int Read_Ktype_SensorIDZero(int ch) {
        byte[] idBuf = new byte[16];
        if (!readSimpleI2CKTypeAddress_32Byte(ch, (byte) KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS, (byte) 0, idBuf, 2)) {
            return -1;
        }
        return ByteUtil.castByteArray_To_Int16(idBuf, 0, ByteOrder.LITTLE_ENDIAN);
    }

    private int Read_KType_Atmel_SensorID(int ch, int devAddr) {
        byte[] idBuf = new byte[16];
        int sensorId = 0;
        for (int i = 0; i < 4; i++) {
            if (!readSimpleI2CKTypeAddress_32Byte(ch, (byte) devAddr, (byte) (i + 120), idBuf, 1)) {
                return -1;
            }
            sensorId = (sensorId << 8) | (idBuf[0] & 255);
        }
        return sensorId;
    }

    private boolean Ktype_Command_Start(int ch, int devAddr) {
        byte[] dataBuf = new byte[16];
        byte reg18Value;
        byte reg112Low;
        byte reg112High;
        byte retry = 0;
        for (int i = 0; i < 5; i++) {
            if (readSimpleI2CKTypeAddress_32Byte(ch, (byte) devAddr, (byte) 18, dataBuf, 1)) {
                break;
            }
        }
        reg18Value = dataBuf[0];

        for (int i = 0; i < 5; i++) {
            if (readSimpleI2CKTypeAddress_32Byte(ch, (byte) devAddr, (byte) 112, dataBuf, 2)) {
                break;
            }
        }
        reg112Low = dataBuf[0];
        reg112High = dataBuf[1];
        dataBuf[0] = 83;
        dataBuf[1] = reg18Value;
        dataBuf[2] = reg112Low;
        dataBuf[3] = reg112High;
        while (true) {
            if (retry >= 5) {
                return false;
            }
            if (writeSimpleI2C_32Byte(ch, (byte) devAddr, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA32.mValue)) {
                return true;
            }
            retry++;
        }
    }

    private boolean Ktype_Command_Stop(int ch, int devAddr) {
        byte[] dataBuf = new byte[16];
        dataBuf[0] = 115;
        for (int i = 0; i < 5; i++) {
            if (writeSimpleI2C_32Byte(ch, (byte) devAddr, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA8.mValue)) {
                return true;
            }
        }
        return false;
    }

    private boolean Init_Light0x23(int ch, ScSensorInfo sensorInfo) {
        boolean success = false;
        byte[] dataBuf = new byte[5];
        dataBuf[0] = 1;
        dataBuf[1] = 7;
        int uRangeSelectedIndex = sensorInfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
        int rangeByte3 = 122;
        int rangeByte2 = 71;
        if (1 == uRangeSelectedIndex) {
            rangeByte2 = 86;
            rangeByte3 = 107;
        } else if (2 == uRangeSelectedIndex) {
            rangeByte2 = 69;
            rangeByte3 = 99;
        }
        dataBuf[2] = (byte) rangeByte2;
        dataBuf[3] = (byte) rangeByte3;
        dataBuf[4] = 16;
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        if (writeSimpleI2C_OneShotNTimes(ch, address, dataBuf, dataBuf.length)) {
            success = true;
            Log.i("", "Init_Light0x23 slaveaddr= " + address);
        } else {
            Log.e("Critical", "Init_Light0x23 Error = " + address);
        }
        return success;
    }

    private void Init_smarttemperature0x18(int ch, ScSensorInfo sensorInfo) {
        byte[] emptyCmd = {};
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        if (!writeSimpleI2C_OneShotNTimes(ch, address, emptyCmd, 5)) {
            Log.e("Critical", "" + address);
        } else {
            Log.i("", "" + address);
        }
    }

    //----- AIR TEMPERATURE -----------------------------
    private boolean Init_airtemperature0x4D(int ch, ScSensorInfo sensorInfo) {
        boolean success = true;
        byte[] dataBuf = new byte[2];
        dataBuf[0] = 1;
        dataBuf[1] = 96;

        byte devAddr = (byte) sensorInfo.SCCAccess.nsccAddress;
        int retry = 0;
        while (true) {
            if (retry >= 5) {
                success = false;
                break;
            } else if (writeSimpleI2C_32Byte(ch, devAddr, dataBuf, 2)) {
                break;
            } else {
                retry++;
            }
        }

        if (!success) {
            Log.e("Critical", "" + devAddr);
            return false;
        }

        Log.i("", "" + devAddr);
        return true;
    }

    //----- AIR TEMPERATURE -----------------------------

    private void Init_color0x39(int ch, ScSensorInfo sensorInfo) {
        byte[] emptyCmd = {};
        byte devAddress = (byte) sensorInfo.SCCAccess.nsccAddress;
        if (writeSimpleI2C_OneShotNTimes(ch, devAddress, emptyCmd, 5)) {
            Log.i("", "Init_color0x39 slaveaddr= " + devAddress);
        } else {
            Log.e("Critical", "Init_color0x39 Error = " + devAddress);
        }
    }

    //----- WEATHER SENSORS --------------------------------
    private void Init_weather(int ch, ScSensorInfo sensorInfo) {
        byte devAddr = (byte) sensorInfo.SCCAccess.nsccAddress;
        byte[] paramIndexBuff = new byte[4];
        int readCount = 0;
        int paramIndex = -1;
        double[] paramValues = new double[16];
        while (paramIndex < 12 && readCount < 100) {
            readSimpleI2CKTypeAddress_32Byte(ch, devAddr, (byte) 140, paramIndexBuff, 4);
            int index = paramIndexBuff[3] & 255;
            paramIndex = Math.max(index, paramIndex);
            if (index >= 0 && index < 12) {
                if (3 > index || index > 5) {
                    paramValues[index] = ByteUtil.castByteArray_To_Int16(paramIndexBuff, 0, ByteOrder.LITTLE_ENDIAN);
                } else {
                    paramValues[index] = ByteUtil.castByteArray_To_Uint16(paramIndexBuff, 0, ByteOrder.LITTLE_ENDIAN);
                }
            }
            readCount++;
        }
        if (paramValues[3] == 0.0d) {
            paramValues[0] = 9251.0d;
            paramValues[1] = -1304.0d;
            paramValues[2] = -14339.0d;
            paramValues[3] = 33685.0d;
            paramValues[4] = 25075.0d;
            paramValues[5] = 27554.0d;
            paramValues[6] = 5498.0d;
            paramValues[7] = 72.0d;
            paramValues[8] = -32768.0d;
            paramValues[9] = -11075.0d;
            paramValues[10] = 2432.0d;
            paramValues[11] = 0.0d;
        }
        for (CalibrationFunction calFunc : sensorInfo.CalibrationInfo.calFuncList) {
            calFunc.FunctionParams = paramValues;
        }
    }

    //----- WEATHER SENSORS --------------------------------

    private void Init_barometer0x77(int ch, ScSensorInfo sensorInfo) {
        byte[] paramIndexBuf = new byte[4];
        byte[] paramValueWeatherBarometer = new byte[32];

        boolean success = true;
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        paramIndexBuf[0] = -86;
        int retry = 0;
        while (true) {
            if (retry >= 5) {
                success = false;
                break;
            } else if (writeSimpleI2C_32Byte(ch, address, paramIndexBuf, IIC_READ_BYTE_NUM.IIC_DATA8.mValue) &&
                    readSimpleI2C(ch, address, paramValueWeatherBarometer, 32)) {
                break;
            } else {
                retry++;
            }
        }
        if (!success) {
            Log.e("Critical", "" + address);
            return;
        }
        int byteOffset = 0;
        int coeffIndex = 0;
        double[] coefficients = new double[16];
        for (int i = 0; i < 3; i++) {
            coefficients[coeffIndex] = ByteUtil.castByteArray_To_Int16(paramValueWeatherBarometer, byteOffset, ByteOrder.BIG_ENDIAN);
            Log.e("", "barometer Coeffic = " + coeffIndex + "==" + coefficients[coeffIndex]);
            coeffIndex++;
            byteOffset += 2;
        }
        for (int i = 0; i < 3; i++) {
            coefficients[coeffIndex] = ByteUtil.castByteArray_To_Uint16(paramValueWeatherBarometer, byteOffset, ByteOrder.BIG_ENDIAN);
            Log.e("", "barometer Coeffic = " + coeffIndex + "==" + coefficients[coeffIndex]);
            coeffIndex++;
            byteOffset += 2;
        }
        for (int i = 0; i < 2; i++) {
            coefficients[coeffIndex] = ByteUtil.castByteArray_To_Int16(paramValueWeatherBarometer, byteOffset, ByteOrder.BIG_ENDIAN);
            Log.e("", "barometer Coeffic = " + coeffIndex + "==" + coefficients[coeffIndex]);
            coeffIndex++;
            byteOffset += 2;
        }
        for (int i = 0; i < 3; i++) {
            coefficients[coeffIndex] = ByteUtil.castByteArray_To_Int16(paramValueWeatherBarometer, byteOffset, ByteOrder.BIG_ENDIAN);
            Log.e("", "barometer Coeffic = " + coeffIndex + "==" + coefficients[coeffIndex]);
            coeffIndex++;
            byteOffset += 2;
        }
        coefficients[15] = BAROMETER_DEFAULT_AP;
        for (CalibrationFunction calFunc : sensorInfo.CalibrationInfo.calFuncList) {
            calFunc.FunctionParams = coefficients;
        }
        Log.i("", "" + address);
    }

    private boolean Si114xWriteToRegister(int ch, byte devAddr, byte paramAddr, byte paramValue) {
        if (writeSimpleI2C_32Byte(ch, devAddr, new byte[]{paramAddr, paramValue}, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return true;
        }
        return false;
    }

    private boolean Si114xSendcmd(int ch, byte devAddress, byte typeParam) {
        if (writeSimpleI2C_32Byte(ch, devAddress, new byte[]{24, typeParam}, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return true;
        }
        return false;
    }

    private boolean Si114xParamSet(int ch, byte devAddr, byte paramType, byte param) {
        byte cal = (byte) ((paramType & 31) + 160);
        byte[] dataBuf = new byte[2];
        dataBuf[0] = 23;
        dataBuf[1] = param;
        if (!writeSimpleI2C_32Byte(ch, devAddr, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return false;
        }
        dataBuf[0] = 24;
        dataBuf[1] = cal;
        if (writeSimpleI2C_32Byte(ch, devAddr, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return true;
        }
        return false;
    }

    private boolean initRateInner(int ch, ScSensorInfo sensorInfo) {
        byte devAddr = (byte) sensorInfo.SCCAccess.nsccAddress;
        // Every register is written; any failed write fails the init.
        boolean success = true;
        success &= Si114xWriteToRegister(ch, devAddr, (byte) 15, (byte) 8);
        success &= Si114xWriteToRegister(ch, devAddr, (byte) 16, (byte) 0);
        success &= Si114xWriteToRegister(ch, devAddr, (byte) 19, (byte) 41);
        success &= Si114xWriteToRegister(ch, devAddr, (byte) 20, (byte) -119);
        success &= Si114xWriteToRegister(ch, devAddr, (byte) 21, (byte) 2);
        success &= Si114xWriteToRegister(ch, devAddr, (byte) 22, (byte) 0);
        success &= Si114xParamSet(ch, devAddr, (byte) 1, (byte) -125);
        success &= Si114xParamSet(ch, devAddr, (byte) 7, (byte) 3);
        success &= Si114xParamSet(ch, devAddr, (byte) 8, (byte) 3);
        success &= Si114xParamSet(ch, devAddr, (byte) 9, (byte) 3);
        success &= Si114xParamSet(ch, devAddr, (byte) 14, (byte) 3);
        success &= Si114xParamSet(ch, devAddr, (byte) 11, (byte) 0);
        success &= Si114xParamSet(ch, devAddr, (byte) 30, (byte) 0);
        success &= Si114xParamSet(ch, devAddr, (byte) 17, (byte) 0);
        success &= Si114xParamSet(ch, devAddr, (byte) 2, (byte) 33);
        success &= Si114xParamSet(ch, devAddr, (byte) 10, (byte) 112);
        success &= Si114xParamSet(ch, devAddr, (byte) 29, (byte) 112);
        success &= Si114xParamSet(ch, devAddr, (byte) 16, (byte) 112);
        success &= Si114xParamSet(ch, devAddr, (byte) 12, (byte) 36);
        success &= Si114xParamSet(ch, devAddr, (byte) 31, (byte) 32);
        success &= Si114xParamSet(ch, devAddr, (byte) 18, (byte) 32);
        success &= Si114xWriteToRegister(ch, devAddr, (byte) 9, (byte) 0);
        success &= Si114xWriteToRegister(ch, devAddr, (byte) 8, (byte) 3);
        success &= Si114xSendcmd(ch, devAddr, (byte) 15);
        return success;
    }

    private boolean initLightInner(int ch, ScSensorInfo sensorInfo) {
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        if (writeSimpleI2C_32Byte(ch, address, new byte[0], IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            Log.e("", "initLightInner slaveaddr = " + address);
            return true;
        }
        return false;
    }

    private boolean initGeomagnecticInner(int ch, ScSensorInfo sensorInfo) {
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        byte[] dataBuf = new byte[2];
        dataBuf[0] = 32;
        dataBuf[1] = 19;
        if (!writeSimpleI2C_32Byte(ch, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return false;
        }
        dataBuf[0] = 34;
        dataBuf[1] = 0;
        if (!writeSimpleI2C_32Byte(ch, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return false;
        }
        dataBuf[0] = 35;
        dataBuf[1] = 3;
        if (!writeSimpleI2C_32Byte(ch, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            return false;
        }
        Log.e("", "initGeomagnecticInner slaveaddr = " + address);
        return true;
    }

    private boolean initGeomagnecticMag3110Inner(int ch, ScSensorInfo sensorInfo) {
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        if (writeSimpleI2C_32Byte(ch, address, new byte[0], IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
            Log.e("", "initGeomagnecticMag3110Inner slaveaddr = " + address);
            return true;
        }
        return false;
    }

    /**
     * Reads register 0x14, keeps its upper three bits and writes back the
     * range bits chosen by the selected range index.
     */
    private boolean initTriaxialAcceleration(int ch, ScSensorInfo sensorInfo) {
        byte address = (byte) sensorInfo.SCCAccess.nsccAddress;
        byte[] dataBuf = new byte[2];

        dataBuf[0] = (byte) 0x14;
        boolean writePreReg = false;

        for (int retry = 0; retry < 5; retry++) {
            if (writeSimpleI2C_32Byte(ch, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA8.mValue) &&
                    readSimpleI2C_32Byte(ch, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA8.mValue)) {
                writePreReg = true;
                break;
            }
        }
        if (writePreReg == false) {
            Log.e("Critical", "initTriaxialAcceleration Error = " + address);
            return false;
        }

        byte regvalue = dataBuf[0];

        byte newRegV = 0x00;
        switch (sensorInfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex) {
            case 1:
                newRegV = 0x0A;
                break;
            case 2:
                newRegV = 0x12;
                break;
            case 3:
                newRegV = 0x03;
                break;
            case 4:
                newRegV = 0x0B;
                break;
            case 5:
                newRegV = 0x13;
                break;
            case 6:
                newRegV = 0x04;
                break;
            case 7:
                newRegV = 0x0C;
                break;
            case 8:
                newRegV = 0x14;
                break;
            case 9:
                newRegV = 0x05;
                break;
            case 10:
                newRegV = 0x0D;
                break;
            case 11:
                newRegV = 0x15;
                break;
            case 12:
                newRegV = 0x06;
                break;
            case 13:
                newRegV = 0x0E;
                break;
            case 14:
                newRegV = 0x16;
                break;
            default:
                newRegV = 0x02;
                break;
        }

        boolean writeRangeReg = false;
        byte writeData = 0x00;
        for (int i = 0; i < 5; i++) {
            writeData = (byte) ((regvalue & 0xE0) | newRegV);
            dataBuf[0] = (byte) 0x14;
            dataBuf[1] = writeData;

            if (writeSimpleI2C_32Byte(ch, address, dataBuf, IIC_READ_BYTE_NUM.IIC_DATA16.mValue)) {
                writeRangeReg = true;
                break;
            }
        }

        if (!writeRangeReg) {
            Log.e("Critical", "initTriaxialAcceleration Error = " + address);
            return false;
        }
        Log.i("", "initTriaxialAcceleration slaveaddr = " + address);
        return true;
    }


    private void Init_photogate_digital0x1e(int ch, ScSensorInfo phinfo)
    {
        // This default is what gets sent for range 0, for range 2, and for any range or control
        // value no case handles.
        SMBL_PHOTOGATE_MTREQUEST_COMMAND command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T1_LOW;
        // Only the first unit's selected range decides the command and the read mode below.
        int range_selected = phinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
        switch (range_selected)
        {
            case 1:
            {
                //get digital0x1e control_bits
                int control_bits = phinfo.BasicInfo.UnitList.get(0).Ranges.get(1).controloption;

                // The ones digit picks the timing mode: 0 selects T3, 1 selects T1, 2 selects T2,
                // and 3 selects a fence time. Any other digit keeps the default. A negative
                // control_bits gives a negative remainder, which matches no case.
                int first_bits = control_bits % 10;
                switch (first_bits)
                {
                    case 0:
                    {
                        command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T3_LOW_AND_HIGH;
                    }
                    break;
                    case 1:
                    {
                        command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T1_LOW;
                    }
                    break;
                    case 2:
                    {
                        command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T2_HIGH;
                    }
                    break;
                    case 3:
                    {
                        // fence index taken from the hundreds digit
                        int second_bits = (control_bits / 100) + 2;
                        // The divisor takes everything above the tens digit, so control_bits 213
                        // gives 2 + 2 = 4 and selects FENCE_T4. A result outside 1..10 matches no
                        // case and leaves the default command.
                        switch (second_bits)
                        {
                            case 1:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T1;
                            }
                            break;
                            case 2:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T2;
                            }
                            break;
                            case 3:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T3;
                            }
                            break;
                            case 4:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T4;
                            }
                            break;
                            case 5:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T5;
                            }
                            break;
                            case 6:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T6;
                            }
                            break;
                            case 7:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T7;
                            }
                            break;
                            case 8:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T8;
                            }
                            break;
                            case 9:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T9;
                            }
                            break;
                            case 10:
                            {
                                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_FENCE_T10;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            break;
            case 2:
            {
                command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T1_LOW;
            }
            break;
            case 3:
            {
                // Unlike range 1, range 3 compares the whole control option, not a single digit.
                int control_bits = phinfo.BasicInfo.UnitList.get(0).Ranges.get(3).controloption;
                switch (control_bits)
                {
                    case 0:
                    case 1:
                    {
                        command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T3_LOW_AND_HIGH;
                    }
                    break;
                    case 2:
                    {
                        command = SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_TIME_T1_LOW;
                    }
                    break;
                }
            }
            break;
        }

        //rangeIndex==0 ADC
        if (range_selected == 0)
        {
            // The ADC path reads a 2-byte sample.
            phinfo.SCCAccess.nsccAccessType = I2C_PROTOCOL_TYPE.READ_ADC_DATA;
            phinfo.SCCAccess.nsccReadbyteNum = 2;
        }
        else
        {
            // Timing ranges read a 4-byte value, with no register address sent first.
            phinfo.SCCAccess.nsccAccessType = I2C_PROTOCOL_TYPE.SCC_READ_NOADDRESS_DATA;
            phinfo.SCCAccess.nsccReadbyteNum = 4;
        }


        //Send digital0x1e command
        UnitAccess unitaccess = phinfo.SCCAccess.unitAccessList.get(0);

        Log.e("Photogate", "" + phinfo.SCCAccess.nsccAccessType + "" + " // " + Integer.toHexString(unitaccess.nsccSetupType.mValue));
        // The frame is the measurement command followed by the start/reset control code, one byte
        // each.
        byte[] writeData = new byte[2];
        writeData[0] = (byte) command.controlType;
        writeData[1] = (byte) SMBL_PHOTOGATE_MTREQUEST_COMMAND.DPC_START_CMD_RESET.controlType;

        byte slaveaddr = (byte) phinfo.SCCAccess.nsccAddress;

        // The result is only logged, so a failed write does not stop initialisation.
        boolean written = writeSimpleI2C_OneShotNTimes(ch, slaveaddr, writeData, 5);
        Log.e("Photogate", "SimpleI2CWrite slaveaddr = " + Integer.toHexString(slaveaddr) + ", return = " + written);
    }


    private void Init_soilMoisture(int ch, ScSensorInfo soilinfo)
    {
        boolean readOk;
        byte slaveAddr = (byte) soilinfo.SCCAccess.nsccAddress;

        byte[] calData = new byte[16];
        byte startReg = (byte) 0x14;
        byte[] readdata = new byte[4];
        int readsize = 4;

        // Reads registers 0x14 through 0x17, four bytes each, into calData at offsets 0, 4, 8 and
        // 12.
        for (int i = 0; i < 4; i++)
        {
            byte readreg = (byte) (startReg+ i);
            readOk = readSimpleI2CAddress_32Byte(ch, slaveAddr, readreg, readdata, readsize);
            if(!readOk)
            {
                Log.e("InitSensor", "_SoilMoisture readFail reg=0x" + Integer.toString(readreg & 0xFF, 16));
                // Returns on the first failed read, so the calibration parameters keep their
                // previous values.
                return;
            }

            System.arraycopy(readdata, 0, calData, i * 4, 4);
        }

        CalibrationFunction calfunc = soilinfo.CalibrationInfo.calFuncList.get(0);
        ByteBuffer buffer = ByteBuffer.wrap(calData);
        buffer.order(ByteOrder.LITTLE_ENDIAN); // 바이트 순서 설정 (LittleEndian)

        // Float 값 읽기 (16바이트 -> 4개의 Float 값)
        for (int i = 0; i < 4; i++)
        {
            // Each getFloat advances four bytes, so the four reads consume all 16 bytes in
            // register order.
            float value = buffer.getFloat();
            // FunctionParams must hold at least four entries.
            calfunc.FunctionParams[i] = value;
            Log.d("InitSensor", "_SoilMoisture : " + i + " // " + value);
        }

        CalibrationFunction calfunc2 = soilinfo.CalibrationInfo.calFuncList.get(1);
        // Both functions now share one array, so a change to one's parameters shows in the other.
        calfunc2.FunctionParams = calfunc.FunctionParams;
    }


    /**
     * Fills pdOutResult[0..nWriteSize-1] from the matching input samples. Both arrays must hold
     * nWriteSize entries. pdOffsetData[0] is added in every supported mode.
     */
    private void CalibrationByPoint(CalibrationFunction pCF, double[] pdOutResult, double[] pdInResult, int nWriteSize, double[] pdOffsetData)
    {
        if(pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_1POINT)
        {
            double fparam1 = pCF.FunctionParams[0];
            for (int i = 0; i < nWriteSize; i++)
            {
                pdOutResult[i] = fparam1 * pdInResult[i] + pdOffsetData[0];
            }
        }
        else if (pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT)
        {
            double fparam1 = pCF.FunctionParams[0];
            double fparam2 = pCF.FunctionParams[1];

            Log.d("devA", "CAL_FUNC_KTYPE_2POINT param1 = "+ fparam1+", param2 = "+ fparam2);
            for (int i = 0; i < nWriteSize; i++)
            {
                pdOutResult[i] = fparam1 * pdInResult[i] + fparam2 + pdOffsetData[0];
            }
        }
        else if (pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_INVERSE)
        {
            double fparam1 = pCF.FunctionParams[0];
            double fparam2 = pCF.FunctionParams[1];

            Log.d("devA", "CAL_FUNC_KTYPE_2POINT_INVERSE param1 = "+ fparam1+", param2 = "+ fparam2);
            for (int i = 0; i < nWriteSize; i++)
            {
                // The negation covers the offset too, so the whole corrected value flips sign.
                pdOutResult[i] = -1.0 * (fparam1 * pdInResult[i] + fparam2 + pdOffsetData[0]);
            }
        }
        else if (pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF)
        {
            double fparam1 = pCF.FunctionParams[0];
            double fparam2 = pCF.FunctionParams[1];

            Log.d("devA", "CAL_FUNC_KTYPE_2POINT_INVERSE param1 = "+ fparam1+", param2 = "+ fparam2);
            for (int i = 0; i < nWriteSize; i++)
            {
                // Divides by standard gravity to turn newtons into kilogram-force. For example,
                // 98.0665 N becomes 10 kgf.
                pdOutResult[i] = (fparam1 * pdInResult[i] + fparam2 + pdOffsetData[0])/9.80665;
            }
        }
        else if (pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF_INVERSE)
        {
            double fparam1 = pCF.FunctionParams[0];
            double fparam2 = pCF.FunctionParams[1];

            Log.d("devA", "CAL_FUNC_KTYPE_2POINT_INVERSE param1 = "+ fparam1+", param2 = "+ fparam2);
            for (int i = 0; i < nWriteSize; i++)
            {
                pdOutResult[i] = -1.0 * ((fparam1 * pdInResult[i] + fparam2 + pdOffsetData[0])/9.80665);
            }
        }
        else if (pCF.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_3POINT)
        {
            double dparam1 = pCF.FunctionParams[0];      //a
            double dparam2 = pCF.FunctionParams[1];      //b
            double dparam3 = pCF.FunctionParams[2];      //c
            double dparam4 = pCF.FunctionParams[3];      //d
            double dparam5 = pCF.FunctionParams[4];      //e
            double dparam6 = pCF.FunctionParams[5];      //f
            for (int i = 0; i < nWriteSize; i++)
            {
                // Piecewise line with breakpoint e. Inputs at or below e use a*(x - f) + b, and
                // inputs above e use c*(x - e) + d.
                if (pdInResult[i] <= dparam5)
                    pdOutResult[i] = dparam1 * (pdInResult[i] - dparam6) + dparam2 + pdOffsetData[0];
                else
                    pdOutResult[i] = dparam3 * (pdInResult[i] - dparam5) + dparam4 + pdOffsetData[0];
            }
        }
        else
        {
            // With an unsupported function the output array is left untouched.
            Log.e("devB", "CalibrationByPoint not support=" + pCF.ncalFunction);
        }

    }


    /**
     * Converts raw samples to calibrated values using the function stored at position nChannels of
     * the list. Cases that return inside the switch report how many values they wrote. Every case
     * that breaks falls through to -1.
     */
    private int CalibrationByFunctions(int nIndex, ScSensorInfo info, List<CalibrationFunction> calibrationFunctions, int nChannels, double dest_datas[], double[] srcDatasDobule, int nPointsLen, int nPointPerSample, double offset[]) {
        double dPower = 0, sx1 = 0, sy = 0;
        double brf = 0;
        CalibrationFunction calibrationFuntion = calibrationFunctions.get(nChannels);
        double params[] = calibrationFuntion.FunctionParams;
        switch (calibrationFuntion.ncalFunction) {
            case CAL_FUNC_KTYPE_1POINT:
            case CAL_FUNC_KTYPE_2POINT:
            case CAL_FUNC_KTYPE_3POINT:
            case CAL_FUNC_KTYPE_2POINT_INVERSE:
            case CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF:
            case CAL_FUNC_KTYPE_2POINT_NEWTONS_TO_KGF_INVERSE: {
                // The first raw sample for this sensor index is recorded before the point
                // calibration overwrites the output.
                Snapshot_adc_value[nIndex] = srcDatasDobule[0];
                CalibrationByPoint(calibrationFuntion,dest_datas, srcDatasDobule, nPointsLen,offset);
                break;
            }
            //범용 - 선형 변환
            case CAL_FUNC_POLYNOMIAL_1:
                dPower = params[0];
                brf = params[1];
                int nCh = 0;
                // The offset cycles with nPointPerSample because points are interleaved by
                // channel. With 3 per sample the offsets go 0,1,2,0,1,2. offset needs at least
                // nPointPerSample entries.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dest_datas[nPoint] = srcDatasDobule[nPoint] * dPower + brf + offset[nCh];
                    nCh++;
                    if(nCh >= nPointPerSample)
                        nCh = 0;
                }
                break;
            //범용 - 2차곡선 변환
            case CAL_FUNC_POLYNOMIAL_2:
                dPower = params[0];
                sx1 = params[1];
                sy = params[2];
                nCh = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dest_datas[nPoint] = srcDatasDobule[nPoint] * srcDatasDobule[nPoint] * dPower + srcDatasDobule[nPoint] * sx1 + sy + offset[nCh];
                    nCh++;
                    if(nCh >= nPointPerSample)
                        nCh = 0;
                }
                break;
            //범용 - 선형 변환 음으로
            case CAL_FUNC_POLYNOMIAL_1_INVERSE: {
                dPower = params[0];
                brf = params[1];
                nCh = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dest_datas[nPoint] = ((srcDatasDobule[nPoint] * dPower + brf + offset[nCh]) * -1);
                    nCh++;
                    if(nCh >= nPointPerSample)
                        nCh = 0;
                }
            }
            break;
            //범용 - zmdb 전용 - 기준값 이상/미만에 따라 다른 계수 적용
            case CAL_FUNC_ZMDB_POSITIVE_NEGARTIVE_DIGITAL: {
                double minus_diff_area = params[0];//로직 분기 기준값
                double A1 = params[1];
                double B = params[2];
                double A2 = params[3];
                double C = params[4];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    double dValue = srcDatasDobule[nPoint];
                    // Values at or above the threshold use A1 and B, and values below it use A2
                    // and C. Only offset[0] is applied.
                    if (dValue >= minus_diff_area) {
                        dest_datas[nPoint] = dValue * A1 + B + offset[0];
                    } else {
                        dest_datas[nPoint] = dValue * A2 + C + offset[0];
                    }
                }
                break;
            }
            //범용 - 지수 변환
            case CAL_FUNC_POWER: {
                dPower = params[0];
                sx1 = params[1];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    // A negative base with a non-integer exponent makes Math.pow return NaN.
                    dest_datas[nPoint] = Math.pow(srcDatasDobule[nPoint], sx1) * dPower + offset[0];
                }
            }
            break;
            //범용 - 압력센서용 변환 2포인트
            case CAL_FUNC_KTYPE_2POINT_FOR_PRESSURE: {
                Snapshot_adc_value[nIndex] = srcDatasDobule[0];
                // This first runs the point calibration of list entry 0, not of this entry. It
                // then applies this entry's slope and intercept to that result in place, so the
                // order of the two steps matters.
                CalibrationByPoint(calibrationFunctions.get(0), dest_datas, srcDatasDobule, nPointsLen, offset);
                dPower = calibrationFuntion.FunctionParams[0];
                sx1 = calibrationFuntion.FunctionParams[1];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dest_datas[nPoint] = (dest_datas[nPoint] * dPower + sx1) + offset[0];
                }
                break;
            }
            //빗물 drop count 변환
            case CAL_FUNC_DIGITAL_WL_DROPCOUNT:
                // Example: params[0]=2000 gives 0.2 per count.
                dPower = params[0] * 0.0001;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dest_datas[nPoint] = (srcDatasDobule[nPoint] * dPower);
                }
                break;
            //지자기 3110
            case CAL_FUNC_GEOMEGNETIC_3110:
                // Source and destination use groups of four. The fourth source value is ignored,
                // and slot 3 becomes a heading.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    dest_datas[nPoint + 0] = srcDatasDobule[nPoint + 0] * 0.1;
                    dest_datas[nPoint + 1] = srcDatasDobule[nPoint + 1] * 0.1;
                    dest_datas[nPoint + 2] = srcDatasDobule[nPoint + 2] * 0.1;
                    // 라디안을 도로 바꿔 0~360 방위각으로 변환
                    dest_datas[nPoint + 3] = (Math.atan2(dest_datas[nPoint + 1], dest_datas[nPoint + 0]) * 57.29577951308232 + 90.0 + 360.0) % 360;
                }
                return nPointsLen;
            //=============================================================================
            // 온도1 - NTC 온도 센서 캘리브레이션
            //=============================================================================
            case CAL_FUNC_K_TEMPERATURE_C:
            case CAL_FUNC_K_TEMPERATURE_F:
            case CAL_FUNC_K_TEMPERATURE_K: {
                double temperature_c = 0.0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    // 하위/상위 16비트 각각 바이트 순서를 바꿔 두 ADC 값을 얻음
                    long u16_value = (long) srcDatasDobule[nPoint];
                    long u16_shifted = u16_value >> 8;
                    // The bytes of the low 16 bits are swapped. For a raw value of 0x12345678 this
                    // gives 0x7856, and the high word gives 0x3412. The short casts make words of
                    // 0x8000 or more negative.
                    short nLowWord = (short) (u16_value << 8 & 0xff00L | u16_shifted & 0xffL);
                    double dHighWord = (short) (0xff00L & u16_shifted | u16_value >> 24 & 0xffL);
                    double temp_c;
                    // params[0] is the threshold that selects which polynomial and which pair of
                    // coefficients are used.
                    if (dHighWord > params[0]) {
                        temp_c = dHighWord * params[1] + params[2];
                        temperature_c = Math.pow(temp_c, 3.0) * 1.89834614441734e-11 - Math.pow(temp_c, 2.0) * 5.13363722730916e-07
                                + temp_c * 0.0586168600122345 + 1.54459320274327;
                    } else {
                        temp_c = dHighWord * params[3] + params[4];
                        temperature_c = Math.pow(temp_c, 3.0) * 5.75490826804985e-09 + Math.pow(temp_c, 2.0) * 1.02390664455193e-05
                                + temp_c * 0.065836504505986 + 0.0977660822638313;
                    }
                    double dResis = nLowWord * params[5] + params[6];
                    // A resistance of 0 or less makes Math.log return -Infinity or NaN. The float
                    // cast rounds this correction to single precision.
                    temperature_c = temperature_c + (float) (params[7] * Math.log(dResis) + params[8]);
                    if (calibrationFunctions.get(nChannels).ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_K_TEMPERATURE_F) {
                        dest_datas[nPoint] = (temperature_c * 1.8 + 32.0);
                    } else if (calibrationFuntion.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_K_TEMPERATURE_K) {
                        dest_datas[nPoint] = temperature_c + 273.15;
                    } else {
                        dest_datas[nPoint] = temperature_c;
                    }
                    dest_datas[nPoint] += offset[0];
                }
                break;
            }
            case CAL_FUNC_SMARTTEMPERATURE_C:
            case CAL_FUNC_SMARTTEMPERATURE_F:
            case CAL_FUNC_SMARTTEMPERATURE_K: {
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    int nRaw = (int) srcDatasDobule[nPoint];
                    // Example: 0x0190 gives an integer part of 16 and a fraction of 0x90/16 = 9,
                    // so 25.0.
                    int nInteger = nRaw >> 4 & 0xf0;
                    double dFraction = (nRaw & 0xff) / 16.0;
                    double temperature_c;
                    // 0x1000 비트가 서 있으면 영하
                    if ((nRaw & 0x1000) == 4096) {
                        // Example: 0x1FF0 gives 240 + 15 - 256 = -1.0.
                        temperature_c = nInteger + dFraction - 256.0;
                    } else {
                        temperature_c = nInteger + dFraction;
                    }
                    if (calibrationFuntion.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_SMARTTEMPERATURE_F) {
                        temperature_c = temperature_c * 1.8 + 32.0;
                    } else if (calibrationFuntion.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_SMARTTEMPERATURE_K) {
                        temperature_c += 273.15;
                    }
                    dest_datas[nPoint] = temperature_c + offset[0];
                }
                break;
            }
            case CAL_FUNC_BAROMETER_C:
            case CAL_FUNC_BAROMETER_F: {
                final double AC1 = params[0];
                final double AC2 = params[1];
                final double AC3 = params[2];
                final double ACO = params[3];

                final double ACCS = params[4];
                final double ACD1 = params[5];
                final double ACMC = params[6];
                final double ACMD = params[7];
                final double ACLs = params[8];
                final double ACT2 = params[9];

                final double ACH = params[10];

                final double ACMA = params[15];

                //기압, 고도, 온도 순으로 저장
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 3) {
                    long mu32_Rtemp_Value = (long) srcDatasDobule[nPoint + 0] & 0xffffL;
                    long u16_D2value = (long) srcDatasDobule[nPoint + 1] & 0xffffL;
                    long mu16_Raw_Value = (((long) srcDatasDobule[nPoint + 2] & 0xffL) | ((u16_D2value & 0xffffL) << 8)) >> 8;

                    double mi32_X = (mu32_Rtemp_Value - ACD1) * ACCS / 32768.0;
                    double mi32_B5 = mi32_X + ACT2 * 2048.0 / (mi32_X + ACH);
                    double mu32_T = (8.0 + mi32_B5) / 16.0;
                    double mi32_B6 = mi32_B5 - 4000.0;
                    // The cast to long and the integer division by 4 truncate the fractional part.
                    double mi32_B3 = ((long) (AC1 * 4.0 + (mi32_B6 / 4096.0 * mi32_B6 * ACMD / 2048.0 + AC2 * mi32_B6 / 2048.0)) + 2L) / 4L;
                    double mi32_B4 = ((AC3 * mi32_B6 / 8192.0 + mi32_B6 * mi32_B6 / 4096.0 * ACMC / 65536.0 + 2.0) / 4.0 + 32768.0)
                            * ACO / 32768.0;
                    double mi32_B7 = (mu16_Raw_Value - mi32_B3) * 50000;
                    double mi32_P;
                    if (mi32_B7 > -2.147483648E09) {
                        mi32_P = mi32_B7 * 2.0 / mi32_B4;
                    } else {
                        mi32_P = mi32_B7 / mi32_B4 * 2.0;
                    }
                    double mi32_Z = mi32_P / 256.0;
                    double dPressure = (mi32_P + (mi32_Z * mi32_Z * 3038.0 / 65536.0 + -7357.0 * mi32_P / 65536.0 + 3791.0) / 16.0)
                            * 0.01;
                    double dTemperature = mu32_T * 0.1;
                    // This is the standard barometric altitude formula with ACMA as the reference
                    // pressure. A pressure equal to ACMA gives 0 m. It runs before the Fahrenheit
                    // conversion, which affects temperature only.
                    double dAltitude = (1.0 - Math.pow(dPressure / ACMA, 0.190295)) * 44330.0;

                    if (calibrationFunctions.get(nChannels).ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_BAROMETER_F) {
                        dTemperature = dTemperature * 1.8 + 32.0;
                    }
                    dest_datas[nPoint + 0] = dPressure + offset[0];
                    dest_datas[nPoint + 1] = dAltitude + offset[1];
                    dest_datas[nPoint + 2] = dTemperature + offset[2];
                }
                break;
            }
            //습도, 온도, 이슬점
            case CAL_FUNC_KTYPE_HUMIDITY_DEWPOINT_F:
            case CAL_FUNC_KTYPE_HUMIDITY_DEWPOINT_C: {
                final double c1 = params[0];
                final double c2 = params[1];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 3) {
                    // Humidity and temperature share the same c1 and c2. Each one already includes
                    // its own offset before the dew point is computed.
                    double dHumidity = dest_datas[nPoint + 0] = srcDatasDobule[nPoint + 0] * c1 + c2 + offset[0];
                    double dTemperature = srcDatasDobule[nPoint + 1] * c1 + c2 + offset[1];
                    dest_datas[nPoint + 1] = dTemperature;
                    double dB;
                    double dA;
                    // The Magnus coefficients change at 0 degrees. Example: 20 degrees and 50 %
                    // give a dew point of about 9.3 degrees.
                    if (dTemperature >= 0.0) {
                        dB = 243.12;
                        dA = 17.62;
                    } else {
                        dB = 272.62;
                        dA = 22.46;
                    }
                    // A humidity of 0 or less makes the logarithm -Infinity or NaN.
                    double dRh = dHumidity / 100.0;
                    double dLogRh = Math.log(dRh);
                    double dGamma = dA * dTemperature / (dTemperature + dB);
                    dest_datas[nPoint + 2] = dB * (dLogRh + dGamma) / (dA - Math.log(dRh) - dGamma) + offset[2];
                    // The dew point is computed in Celsius first, so the Fahrenheit conversion
                    // must stay after it.
                    if (calibrationFuntion.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_HUMIDITY_DEWPOINT_F) {
                        dest_datas[nPoint + 1] = dest_datas[nPoint + 1] * 1.8 + 32.0;
                        dest_datas[nPoint + 2] = dest_datas[nPoint + 2] * 1.8 + 32.0;
                    }
                }
                break;
            }
            case CAL_FUNC_CTYPE_HUMIDITY_HDC1000_C:
            case CAL_FUNC_CTYPE_HUMIDITY_HDC1000_F: {
                final double c1 = params[0];
                final double c2 = params[1];
                final double c3 = params[2];
                final double c4 = params[3];

                // Samples come in pairs, each with its own slope and intercept. No offset is
                // applied.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 2) {
                    dest_datas[nPoint + 0] = (c1 * srcDatasDobule[nPoint + 0] + c2);
                    dest_datas[nPoint + 1] = (c3 * srcDatasDobule[nPoint + 1] + c4);
                }
                return (nPointsLen);
            }
            case CAL_FUNC_KTYPE_WEATHER_C:
            case CAL_FUNC_KTYPE_WEATHER_F: {
                int nC1 = (int) calibrationFuntion.FunctionParams[0];
                int nC2 = (int) calibrationFuntion.FunctionParams[1];
                int nC3 = (int) calibrationFuntion.FunctionParams[2];
                int nC4 = (int) calibrationFuntion.FunctionParams[3];
                double dC5 = calibrationFuntion.FunctionParams[4];
                double dC6 = calibrationFuntion.FunctionParams[5];
                int nC7 = (int) calibrationFuntion.FunctionParams[6];
                int nC8 = (int) calibrationFuntion.FunctionParams[7];
                double dC9 = calibrationFuntion.FunctionParams[8];
                double dC10 = calibrationFuntion.FunctionParams[9];
                double dC11 = calibrationFuntion.FunctionParams[10];
                // Output slot 2 receives source slot 3, and slot 3 receives the computed pressure.
                // Slot 1 is used as a temperature value directly.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    double dValue0 = srcDatasDobule[nPoint + 0];
                    double dTemperature = srcDatasDobule[nPoint + 1];
                    double dRawPressure = srcDatasDobule[nPoint + 2];
                    double dValue3 = srcDatasDobule[nPoint + 3];
                    double dB6 = 160.0 * dTemperature - 8.0 - 4000.0;
                    double dB4 = nC4 * ((nC3 * dB6 / 8192.0 + nC7 * (dB6 * dB6 / 4096.0) / 65536.0 + 2.0) / 4.0 + 32768.0)
                            / 32768.0;
                    double dB7 = (dRawPressure - (nC1 * 4 + (nC8 * (dB6 / 4096.0 * dB6) / 2048.0 + nC2 * dB6 / 2048.0) + 2.0) / 4.0)
                            * 50000.0;
                    double dP;
                    if (dB7 > -2.147483648E09) {
                        dP = dB7 * 2.0 / dB4;
                    } else {
                        dP = dB7 / dB4 * 2.0;
                    }
                    double dX = dP / 256.0;
                    double dPressure = (dP + (dX * dX * 3038.0 / 65536.0 + -7357.0 * dP / 65536.0 + 3791.0) / 16.0)
                            * 0.01;
                    dest_datas[nPoint + 0] = dValue0;
                    dest_datas[nPoint + 1] = dTemperature;
                    if (calibrationFuntion.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_KTYPE_WEATHER_F) {
                        dest_datas[nPoint + 1] = dTemperature * 1.8 + 32.0;
                    }
                    dest_datas[nPoint + 2] = dValue3;
                    dest_datas[nPoint + 3] = dPressure;
                }
                break;
            }
            case CAL_FUNC_SOIL_MOISTURE_PVWC: {
                double c1 = params[0], c2 = params[1];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 3) {
                    double dtmp = srcDatasDobule[nPoint];
                    double dVWC = Math.pow(dtmp, 3) * c1 + Math.pow(dtmp, 2) * c2 + dtmp * params[2] + params[3];
                    // The result is clamped to the range 0 to 1 and then scaled to 0 to 100 %.
                    // Slots 1 and 2 are copied unchanged.
                    if (dVWC <= 0)
                        dVWC = 0;
                    if (1 <= dVWC)
                        dVWC = 1;
                    dVWC *= 100;
                    dest_datas[nPoint] = dVWC;
                    dest_datas[nPoint + 1] = srcDatasDobule[nPoint + 1];
                    dest_datas[nPoint + 2] = srcDatasDobule[nPoint + 2];
                }
            }
            break;
            //용적함수율 VWC
            case CAL_FUNC_SOIL_MOISTURE_VWC: {
                double c1 = params[0], c2 = params[1];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 3) {
                    double dtmp = srcDatasDobule[nPoint];
                    double dVWC = Math.pow(dtmp, 3) * c1 + Math.pow(dtmp, 2) * c2 + dtmp * params[2] + params[3];
                    // Same as the previous case, but the result stays as a fraction from 0 to 1.
                    if (dVWC <= 0)
                        dVWC = 0;
                    if (1 <= dVWC)
                        dVWC = 1;
                    dest_datas[nPoint] = dVWC;
                    dest_datas[nPoint + 1] = srcDatasDobule[nPoint + 1];
                    dest_datas[nPoint + 2] = srcDatasDobule[nPoint + 2];
                }
            }
            break;
            //풍속계 - 구간별 기울기/절편
            case CAL_FUNC_KTYPE_WIND_SPEED:
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    double dtmp = srcDatasDobule[nPoint];
                    if (dtmp < 0)
                        dtmp = 0;
                    int i;
                    // params holds seven rows of threshold, slope and intercept, which needs 21
                    // entries. The highest row whose threshold is at or below the value wins. If
                    // no row from 6 down to 1 qualifies, row 0 is used whatever its threshold.
                    // Example: thresholds of 10 in row 3 and 20 in row 4 put 15 in row 3.
                    for (i = 6; i > 0; i--) {
                        if ((params[i * 3] <= dtmp)) {
                            break;
                        }
                    }
                    dest_datas[nPoint] = dtmp * params[i * 3 + 1] + params[i * 3 + 2];
                }
                break;
            //풍향계
            case CAL_FUNC_KTYPE_WIND_VANE:
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    double dVWC = srcDatasDobule[nPoint];
                    if (dVWC < 0)
                        dVWC = 0;
                    else if (360 <= dVWC)
                        dVWC = ((int) dVWC) % 360;
                    // There are eight 45-degree sectors with a slope and intercept pair each, so
                    // params needs 16 entries. Example: 100 degrees falls in sector 2 and uses
                    // params[4] and params[5].
                    int i = ((int) (dVWC / 45.0)) * 2;
                    dest_datas[nPoint] = dVWC * params[i] + params[i + 1];
                }
                break;

            case CAL_FUNC_COLOR_COUNT: {
                int count = 0;
                // Each source group has four values and each output group has three, so the fourth
                // value is dropped and the output is packed.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    dest_datas[count + 0] = srcDatasDobule[nPoint + 0] + offset[0];//R
                    dest_datas[count + 1] = srcDatasDobule[nPoint + 1] + offset[1];//G
                    dest_datas[count + 2] = srcDatasDobule[nPoint + 2] + offset[2];//B
                    count += 3;
                }
                break;
            }
            case CAL_FUNC_COLOR_NOR_PERCENT: {
                double r = 0.0;
                double g = 0.0;
                double b = 0.0;
                double rgbSum = 0.0;
                int count = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    r = srcDatasDobule[nPoint + 0];
                    g = srcDatasDobule[nPoint + 1];
                    b = srcDatasDobule[nPoint + 2];
                    rgbSum = (r + g + b);
                    // A sum of 0 or less is replaced by 1, so the division never divides by zero.
                    if (rgbSum <= 0.0) {
                        rgbSum = 1.0;
                    }
                    // Example: 50, 30 and 20 give 50 %, 30 % and 20 %.
                    r = (srcDatasDobule[nPoint + 0] / rgbSum) * 100.0;
                    g = (srcDatasDobule[nPoint + 1] / rgbSum) * 100.0;
                    b = (srcDatasDobule[nPoint + 2] / rgbSum) * 100.0;

                    if (r >= 100.0) {
                        r = 100.0;
                    }
                    if (g >= 100.0) {
                        g = 100.0;
                    }
                    if (b >= 100.0) {
                        b = 100.0;
                    }

                    dest_datas[count + 0] = r;
                    dest_datas[count + 1] = g;
                    dest_datas[count + 2] = b;
                    count += 3;
                }
                break;
            }
            case CAL_FUNC_COLOR_NORM: {
                double r = 0.0;
                double g = 0.0;
                double b = 0.0;
                double rgbSum = 0.0;
                int count = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    r = srcDatasDobule[nPoint + 0];
                    g = srcDatasDobule[nPoint + 1];
                    b = srcDatasDobule[nPoint + 2];
                    rgbSum = (r + g + b);
                    if (rgbSum <= 0.0) {
                        rgbSum = 1.0;
                    }
                    r = (srcDatasDobule[nPoint + 0] / rgbSum);
                    g = (srcDatasDobule[nPoint + 1] / rgbSum);
                    b = (srcDatasDobule[nPoint + 2] / rgbSum);

                    dest_datas[count + 0] = r + offset[0];
                    dest_datas[count + 1] = g + offset[1];
                    dest_datas[count + 2] = b + offset[2];
                    count += 3;
                }
                break;
            }
            //광게이트 drop count
            case CAL_FUNC_PHOTOGATE_DROPCOUNT:
            case CAL_FUNC_DIGITAL_PHOTOGATE_DROPCOUNT: {
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    // The source value is ignored. A per-index counter that persists between calls
                    // is scaled instead. Example: a counter at 5 with params[0]=0.5 gives 2.5,
                    // then 3.0.
                    dest_datas[nPoint] = mSMBLPhotogateDropCount[nIndex] * params[0];
                    mSMBLPhotogateDropCount[nIndex]++;
                }
                break;
            }
            //광게이트 속도 (디지털)
            case CAL_FUNC_DIGITAL_PHOTOGATE_VELOCITY: {
                // Kept results are packed from index 0, so the returned count can be less than
                // nPointsLen. The offset index advances only for kept samples. A zero source value
                // gives 0 instead of dividing.
                int count = 0;
                int i = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    // When option 3 of the first unit has control option 0, a flag kept on the
                    // sensor info is flipped for each sample and every other sample is skipped.
                    // The flag survives between calls, so the alternation carries across batches.
                    if (info.BasicInfo.UnitList.get(0).Ranges.get(3).controloption == 0) {
                        info.mPhotogateOpt_Velocity_User_IsValidThisData = !info.mPhotogateOpt_Velocity_User_IsValidThisData;
                        if (!info.mPhotogateOpt_Velocity_User_IsValidThisData)
                            continue;
                    }
                    if (0.0 != srcDatasDobule[nPoint]) {
                        dest_datas[count] = (params[0] * 10000000.0) / srcDatasDobule[nPoint];
                    } else {
                        dest_datas[count] = (0.0);
                    }
                    dest_datas[count] += (offset[i]);
                    i++;
                    if (i >= nPointPerSample)
                        i = 0;
                    count++;
                    Log.e("SMBLInterface", "CAL_FUNC_PHOTOGATE_VELOCITY AA =" + params[0] * 10000000.0 + ",srcDatasDobule=" + srcDatasDobule[nPoint]);
                }
                return (count);
            }
            //광게이트 속도
            case CAL_FUNC_PHOTOGATE_VELOCITY: {
                // Same alternating skip and packed output as the digital velocity case, and the
                // returned count is the number of values written.
                int count = 0;
                int i = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    if (info.BasicInfo.UnitList.get(0).Ranges.get(3).controloption == 0) {
                        info.mPhotogateOpt_Velocity_User_IsValidThisData = !info.mPhotogateOpt_Velocity_User_IsValidThisData;
                        if (!info.mPhotogateOpt_Velocity_User_IsValidThisData)
                            continue;
                    }
                    dest_datas[count] = (params[0] * 10000000.0) / srcDatasDobule[nPoint] + offset[i];
                    i++;
                    if (i >= nPointPerSample)
                        i = 0;
                    count++;
                }
                return (count);
            }

            case CAL_FUNC_GPS_ADUST: {
                int lati_src = (int) srcDatasDobule[0];
                int logi_src = (int) srcDatasDobule[1];
                // 필터 값이면 마지막 유효 위치를 사용
                if (Arrays.binarySearch(GPS_FILTER_VALUE, lati_src) >= 0) {
                    lati_src = mValid_Last_GPS_latitude[nIndex];
                } else {
                    mValid_Last_GPS_latitude[nIndex] = lati_src;
                }
                // The longitude is also replaced when it equals the latitude.
                if (Arrays.binarySearch(GPS_FILTER_VALUE, logi_src) >= 0 || lati_src == logi_src) {
                    logi_src = mValid_Last_GPS_longitude[nIndex];
                } else {
                    mValid_Last_GPS_longitude[nIndex] = logi_src;
                }
                int dest_temp = 0;
                // Only source slots 0 and 1 are read, so every output pair holds the same
                // position. Example: 37123456 becomes 37.123456.
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 2) {
                    dest_datas[dest_temp + 0] = lati_src * 0.000001;
                    dest_datas[dest_temp + 1] = logi_src * 0.000001;
                    dest_temp += 2;
                }
                break;
            }
            case CAL_FUNC_POLYNOMIAL_NEWTONS_TO_KGF: {
                double P1 = params[0];
                double P2 = params[1];
                double P3 = params[2];
                double P4 = params[3];

                double dtmp = 0;
                int iCH = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dtmp = (srcDatasDobule[nPoint] * P1 + P2) * P3 + P4;
                    dest_datas[nPoint] = dtmp + offset[iCH];
                    iCH++;
                    if (iCH >= nPointPerSample) iCH = 0;
                }
                break;
            }
            case CAL_FUNC_POLYNOMIAL_NEWTONS_TO_KGF_INVERSE: {
                double P1 = params[0];
                double P2 = params[1];
                double P3 = params[2];
                double P4 = params[3];

                double dtmp = 0;
                int iCH = 0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint++) {
                    dtmp = (srcDatasDobule[nPoint] * P1 + P2) * P3 + P4;
                    dest_datas[nPoint] = (dtmp + offset[iCH]) * -1.0;
                    iCH++;
                    if (iCH >= nPointPerSample) iCH = 0;
                }
                break;
            }
            // The skip toggle applies only when params[1] is 0, and only to positive samples. Zero
            // or negative samples always write 0 and are counted. Example: params[0]=0.05 and a
            // source of 250 give 500/250 = 2.
            case CAL_FUNC_WIRELESS_PHOTOGATE_VELOCITY: {
                int count = 0;
                double dtmp = params[0] * 10000.0;
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 1) {
                    if (srcDatasDobule[nPoint] > 0) {
                        if (0.0 == params[1]) {
                            info.mPhotogateOpt_Velocity_User_IsValidThisData = !info.mPhotogateOpt_Velocity_User_IsValidThisData;
                            if (!info.mPhotogateOpt_Velocity_User_IsValidThisData)
                                continue;
                        }
                        dest_datas[count] = dtmp / srcDatasDobule[nPoint];
                    } else
                        dest_datas[count] = (0.0);
                    count++;
                }
                return (count);
            }
            case CAL_FUNC_POLYNOMIAL_FOR_WIRELESS_FORCE:
            case CAL_FUNC_POLYNOMIAL_FOR_WIRELESS_FORCE_INVERSE: {
                double P1 = params[0];
                double P2 = params[1];
                double P3 = params[2];
                double P4 = params[3];
                for (int nPoint = 0; nPoint < nPointsLen; nPoint += 4) {
                    dest_datas[nPoint + 0] = (srcDatasDobule[nPoint + 0] * P1 + P2 + offset[0]);
                    dest_datas[nPoint + 1] = (srcDatasDobule[nPoint + 1] * P3 + P4 + offset[1]);
                    dest_datas[nPoint + 2] = (srcDatasDobule[nPoint + 2] * P3 + P4 + offset[2]);
                    dest_datas[nPoint + 3] = (srcDatasDobule[nPoint + 3] * P3 + P4 + offset[3]);
                }
                // The inverse variant flips the sign of each value, offset included.
                if (calibrationFuntion.ncalFunction == SENSOR_CAL_FUNCS.CAL_FUNC_POLYNOMIAL_FOR_WIRELESS_FORCE_INVERSE)
                    for (int nPoint = 0; nPoint < nPointsLen; nPoint++) dest_datas[nPoint] *= -1;
                return (nPointsLen);
            }

            default:
                Log.e("SMBLInterface", "CalibrationByFunctions unknown type=" + calibrationFuntion.ncalFunction.mValue);
                break;
        }
        return (-1);
    }


	/**
	 * Converts an event count over an interval into a calibrated volume. It uses up to seven
	 * (rate, volume) pairs from the first calibration function, expected in descending rate order.
	 * A rate between two pairs is linearly interpolated.
	 */
	private double SensorCalibrationccPerTime(ScSensorInfo m_CurrentScSensorInfo, double calcTime, int eventcount) {
	    double mlppermin = 0.0;
	    double arrayfenlv[] = new double[8];
	    double arrayml[] = new double[8];
	    int m_nfenlvcount = 0;
	
	    for (int key = 0; key < 7; key++) {
	        arrayfenlv[key] = m_CurrentScSensorInfo.CalibrationInfo.calFuncList.get(0).ktype_coefficients_factory[key][0];
	        arrayml[key] = m_CurrentScSensorInfo.CalibrationInfo.calFuncList.get(0).ktype_coefficients_factory[key][1];
	    }
	    // Ends as the highest index where both columns are non-zero, or 0 if none are.
	    for (int key = 0; key < 7; key++) {
	        if (arrayfenlv[key] != 0 && arrayml[key] != 0)
	            m_nfenlvcount = key;
	    }
	
	    // Seconds per event. With eventcount 0 the result below is still 0, because it is scaled
	    // by eventcount.
	    double dCCPerSecond = calcTime / eventcount;
	
	    if (dCCPerSecond >= arrayfenlv[0]) {
	        mlppermin = arrayml[0] / (3600 / arrayfenlv[0]);
	    } else if (dCCPerSecond <= arrayfenlv[m_nfenlvcount]) {
	        mlppermin = arrayml[m_nfenlvcount] / (3600 / arrayfenlv[m_nfenlvcount]);
	    } else {
	        for (int key = 0; key < m_nfenlvcount; key++) {
	            if (dCCPerSecond <= arrayfenlv[key] && dCCPerSecond >= arrayfenlv[key + 1]) {
	                double m_mlppermin1 = arrayml[key] / (3600 / arrayfenlv[key]);
	                double m_mlppermin2 = arrayml[key + 1] / (3600 / arrayfenlv[key + 1]);
	                // Example: bounds 10 and 6 and a value of 9 give offset 0.25, so the volume is
	                // weighted 75% to the upper pair.
	                double offset = (Math.abs(arrayfenlv[key] - dCCPerSecond) / (arrayfenlv[key] - arrayfenlv[key + 1]));
	                mlppermin = m_mlppermin1 * (1 - offset) + m_mlppermin2 * offset;
	
	                break;
	            }
	        }
	    }
	
	    double result = eventcount * (mlppermin * 3.14159265358979 / 10);
	    return result;
	}

	/**
	 * Expands count raw samples into dataout per sensor type. Motion types write 3 values per
	 * sample (distance, speed, acceleration), heart and pressure types write 2, and the rest write
	 * 1, so dataout must be sized for that.
	 */
	private int CalibrationByCodeDefine(	ScSensorInfo m_CurrentScSensorInfo,
											double[] dataout,
											double[] datain,
											int count,
											int dataoutbufferlegnth,
											double[] zerOffset,
											float slot_time) {
		double tempzerOffset = 0;
		int bufferAllLegnth =0;
		switch (m_CurrentScSensorInfo.uid_code) {
	
		case SMBL_KTYPE_MOTION_B:
			{
				for (int key = 0; key < count; key++) {
					// Raw value scaled by 1/10000 plus zerOffset[0]; for example, raw 12345 gives
					// 1.2345 plus the offset.
					double meterValue = (0.0001f * datain[key]) + tempzerOffset + zerOffset[0];

					dataout[3 * key] = meterValue;
					// Speed and acceleration are read only after this sample's distance is added
					// to the same tracker field.
					motionmeterTospeed.add_distance_meter(meterValue, slot_time);
					dataout[3 * key + 1] = motionmeterTospeed.getspeed();
					dataout[3 * key + 2] = motionmeterTospeed.getacceleration();
				}
				
				bufferAllLegnth= 3*count;
			}
			break;
		case WIRELESS_MOTION_106:
		case MBL_DISTANCE_025:
			{
				for (int key = 0; key < count; key++) {
					double meterValue = (0.0001f * datain[key]) + tempzerOffset + zerOffset[0];

					dataout[3 * key] = meterValue;
					motionmeterTospeed.add_distance_meter(meterValue, slot_time);
					dataout[3 * key + 1] = motionmeterTospeed.getspeed();
					dataout[3 * key + 2] = motionmeterTospeed.getacceleration();
				}
				
				bufferAllLegnth= 3*count;
			}
			break;
		case MBL_HGH_076: {
			{
				for (int key = 0; key < count; key++) {
					double meterValue = (0.0001f * datain[key]) + tempzerOffset + zerOffset[0];
					// Values of at least 0.5 count as a high pulse level.
					mHeartRateSensorCache.push_back(0.5f <= meterValue);
					mLastHeartRateValue=meterValue;
					dataout[2 * key] = meterValue;
					// Stays 0 until more than 10 pulses are found in the cache.
					dataout[2 * key + 1] = CalibrationByCodeDefine_MBL_HeartBeatSensor(mHeartRateSensorCache,10,slot_time);
				}
				bufferAllLegnth= 2*count;
			}
		}
			break;
		case MBL_PRESSURE_099: {
			{
				for (int key = 0; key < count; key++) {
					// Pressure does not add zerOffset.
					double presureValue = (0.0001f * datain[key]) + tempzerOffset;

					mHeartRateSensorCache_inner_avg.push_back(presureValue);
					double avg = CalibrationByCodeDefine_Inner_HeartBeatSensor_avg(mHeartRateSensorCache_inner_avg,
																					slot_time);

					mHeartRateSensorCache_inner.push_back(avg);
					mHeartRateSensorCache_run_time+=slot_time;

					dataout[2 * key + 1] = avg;

					// The beat rate is recomputed only after more than 0.25 s of samples. In
					// between, the last rate is repeated, and that rate is shared with
					// MBL_HGH_076.
					if(mHeartRateSensorCache_run_time>0.25f){
						mLastHeartRateValue = CalibrationByCodeDefine_Inner_HeartBeatSensor(mHeartRateSensorCache_inner,
																							slot_time);

						mHeartRateSensorCache_run_time=0.0;
					}
                    dataout[2 * key] = mLastHeartRateValue;
                }
            bufferAllLegnth= 2*count;
			}
		}
		break;
		case SMBL_HERTRATE_INNER: {
			{
				for (int key = 0; key < count; key++) {
					double value = datain[key];

					mHeartRateSensorCache_inner_avg.push_back(value);
					double avg = CalibrationByCodeDefine_Inner_HeartBeatSensor_avg(mHeartRateSensorCache_inner_avg,
																					slot_time);

					mHeartRateSensorCache_inner.push_back(avg);
					mHeartRateSensorCache_run_time+=slot_time;

					dataout[2 * key + 1] = avg;

					if(mHeartRateSensorCache_run_time>0.25f){
						mLastHeartRateValue = CalibrationByCodeDefine_Inner_HeartBeatSensor(mHeartRateSensorCache_inner,
																							slot_time);

						mHeartRateSensorCache_run_time=0.0;
					}
                    dataout[2 * key] = mLastHeartRateValue;
                }
            bufferAllLegnth= 2*count;
			}
		}
		break;
		case SMBL_KTYPE_SOUNDLEVEL: {
			for (int key = 0; key < count; key++) {
				// Raw value is in tenths, so 523 becomes 52.3.
				dataout[key] = (datain[key]) / (10.0f);
			}
			bufferAllLegnth= count;
		}
		break;
		//강수량 센서
		case SMBL_KTYPE_WHEATHER_RAINGAUGE: {
			for (int key = 0; key < count; key++) {
				double time_tick = System.currentTimeMillis();

				// Uses wall-clock time since the last tick, not slot_time.
				double calcTime = (time_tick- raingauge_starttime_tick)/1000;

				// True whenever any time has passed, so gaps with zero events are still recorded
				// and dilute the rates.
				if(datain[key]>0 || calcTime >0) {
					raingauge_starttime_tick = System.currentTimeMillis();

					// 1번 이벤트 감지시  강수량 계산
					double eventgapTimeSecond = calcTime;
					// 한번 전송하는   이벤트의 강수량을 측정한다. (하나의 값만 측정)
					double mlper_event = SensorCalibrationccPerTime(
																		m_CurrentScSensorInfo,
					                                                    eventgapTimeSecond,
																		(int) datain[key]);

					//이벤트 갭을 시간 기록
					raingauge_time_sec.push_back(eventgapTimeSecond);
					//이벤트 갭을 유량(CC)로 환산한후  기록
					raingauge_cc.push_back(mlper_event);
					// 누적 강수량 계산
					raingauge_cc_sum += mlper_event;


					//维度1hour
					double hour_all_cc = 0;
					double hour_sec 	= 0;
					//维度1min
					double min_all_cc 	= 0;
					double min_sec 		= 0;

					int i_size = raingauge_time_sec.size()-1;
					// Walks from newest to oldest. The entry that pushes hour_sec past 3600 is
					// still included, and the minute window can likewise overshoot 60 s.
					for(int i=i_size;i>=0;i--){

						double inner_sec 	= raingauge_time_sec.get(i);
						double inner_cc 	= raingauge_cc.get(i);

						hour_all_cc += inner_cc;
						hour_sec 	+= inner_sec;

						if(hour_sec>=3600){
							break;
						}
						if(min_sec<60){
							min_sec 	+= inner_sec;
							min_all_cc 	+= inner_cc;
						}
					}
					{
						//1시간 강수량 구해서 저장
						double tempcmcc = hour_all_cc * 3600 / hour_sec;
						mlperhour = tempcmcc / 3.141592 / 10;
					}
					{
						//1분 강수량 구해서 저장
						double tempcmcc = min_all_cc * 60 / min_sec;
						mlpermin = tempcmcc / 3.141592 / 10;
					}

				}




				// Three values per sample: hourly rate, running total, minute rate.
				dataout[3*key+0]=mlperhour;
				dataout[3*key+1]=raingauge_cc_sum;
				dataout[3*key+2]=mlpermin;
			}

			bufferAllLegnth= 3*count;

		}
		break;
		case SMBL_TRIAXIALACCELERATION: {
			// Falls through to default, so the length returned is count.
			int temp_rangeidx = m_CurrentScSensorInfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
		}
		default:
			bufferAllLegnth= count;
			break;

		}
		return bufferAllLegnth;
	}

    /**
     * First loop finds the newest high sample that has a low sample after it; returns 0 if there
     * is none. Second loop counts pulses backward from there. Example: the 11th pulse found after
     * 200 samples at 0.05 s gives 10/10 s*60 = 60 bpm.
     */
    private double CalibrationByCodeDefine_MBL_HeartBeatSensor(CircularBuffer<Boolean> list,int FilterPPM,float slot_time)
    {
        boolean Init_LastIOBit = true;
        int Start = -1;

        for(int key = list.size()-1 ; key >=0 ; key--){
            Boolean IOBit = list.get(key);
            if( IOBit !=Init_LastIOBit ){
                //走到这里代表高低电平变化了。
                Init_LastIOBit = IOBit;
                if( true == Init_LastIOBit ){
                    //走到这里代表变为高电平了。
                    Start = key;
                    break;
                }
            }
        }

        if(Start<0)return 0;

        boolean Fix_Init_LastIOBit=false;
        int Fix_End = 0;
        int HearRate_Pluse=0;
        //开始查找边沿

        for(int key = Start ; key >=0 ; key--){
            Boolean IOBit = list.get(key);

            if( IOBit !=Fix_Init_LastIOBit && true == IOBit ){
                //走到这里代表变为高电平了。
                HearRate_Pluse++;
                if(HearRate_Pluse>FilterPPM){
                    return (HearRate_Pluse-1)/(Fix_End*slot_time)*60.0;
                }
            }
            Fix_End++;
            Fix_Init_LastIOBit = IOBit;
        }

        return 0;

    }

	/**
	 * Counts rising stretches of more than two increases over at most the last 20 s. A direction
	 * is forced to switch after 1/slot_time samples, but forced switches add no pulse. Example: 20
	 * pulses in 20 s gives 60, which is then averaged with earlier rates.
	 */
	private double CalibrationByCodeDefine_Inner_HeartBeatSensor(DoubleCircularBuffer list,float slot_time){

		final int START_UP = 1;
		final int START_DOWN = 0;

        // 单个沿的最大点数,超过则强制切换方向
        int nPeakLength = (int) (1.0/slot_time);

        double nMinLength = 0;

        int nMaxLength=0;

        double nPeakRow = 0;

        int nStartBit = START_UP;

        double nTotlenum = 0;
        int nPulseLength = 0;
        double time_sec=0;

        for(int key = list.size()-1 ; key >= 0 ; key--){
        	double value = list.get(key);
            
            time_sec+=slot_time;

            // The sample that crosses 20 s is already added to time_sec, so the divisor can
            // slightly exceed 20.
            if(time_sec>20)//最大检测20S。
                break;

            //上升沿开始查找
            if(nStartBit == START_UP){
                nMaxLength++;
                if(value > nPeakRow){
                    nPeakRow = value;
                    nTotlenum++;
                }else if(value<nPeakRow){
                    if(nTotlenum > 2){
                        nMinLength = nPeakRow;
                        nStartBit = START_DOWN;
                        nTotlenum = 0;
                        nMaxLength=0;

                        nPulseLength++;
                    }
                }

                if(nMaxLength>nPeakLength){
                    nMinLength = nPeakRow;
                    nStartBit = START_DOWN;
                    nTotlenum =0;
                    nMaxLength=0;
                }
            }

            //下降沿开始查找
            if(nStartBit == START_DOWN){
                nMaxLength++;
                if(value < nMinLength){
                    nMinLength = value;
                }else if(value>nMinLength){
                    nPeakRow = nMinLength;
                    nTotlenum = 0;
                    nMaxLength=0;
                    nStartBit = START_UP;
                }

                if(nMaxLength>nPeakLength){
                    nPeakRow = nMinLength;
                    nTotlenum =0;
                    nMaxLength=0;
                    nStartBit = START_UP;
                }
            }
        }

        double m_hartrate = 0;

        if(time_sec>0)
        m_hartrate =(60)*(nPulseLength)/(time_sec);

        mHeartRateSensorCache_inner_avg_bpm.push_back(m_hartrate);
        //求平均
        double avg = CalibrationByCodeDefine_Inner_HeartBeatSensor_bpm_avg(mHeartRateSensorCache_inner_avg_bpm);

        Log.e("KBM", "time_sec = " + time_sec + ", fulsecnt=" + nPulseLength + ",list.size()=" + list.size() + ",time_sec= " + time_sec);

        return avg;
    }	

	private double CalibrationByCodeDefine_Inner_HeartBeatSensor_avg(DoubleCircularBuffer list,float slot_time){
		// Covers about 0.25 s; a slot of 0.05 s gives 6 samples. An empty list gives 0/0, which is
		// NaN.
		int range= (int)(0.25f/slot_time)+1;
	    int Start = list.size()-1;
	    double avg=0.0;
	    
	    int count =0;
	    
	    for(int key = Start ; key >=0 && count < range ; key--){
	    	double value = list.get(key);
	    	avg +=value;
	    	count++;
	    }
	    
	    avg = avg/count;
	    return avg;
	}


	/*
		原始值按 1/10000 换算后加上零点偏移
	*/
	private int SensorCalibrationsOnlywireless(ScSensorInfo ScSensorInfo, int sensor_index, int datain[], int count, double[] dataout, int dataoutbufferlegnth, float slottime) {
		// UnitList must hold a unit with a valid selected range index, or the lookups throw before
		// any output is written.
		if (ScSensorInfo == null)return 0;
		double[] zerOffset = ScSensorInfo.CalibrationInfo.ZeroOffset;
		int temp_uSelectedIndex = ScSensorInfo.BasicInfo.UnitList.size();
		int temp_unitidx = ScSensorInfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
		int calindex = ScSensorInfo.BasicInfo.UnitList.get(0).Ranges.get(temp_unitidx).cal_func_index;
		int funcbit = ScSensorInfo.CalibrationInfo.ncalibrationType.ordinal();
		for (int key = 0; key < count; key++) {
			double value = datain[key];
			double meterValue = (value / 10000) + zerOffset[0];
			dataout[key] = meterValue;
		}
		return count;
	}


    /**
     * 측정된 ADC 데이터를 데이터 타입에 따라 변환한 뒤 센서 보정식으로 보정한다.
     * 센서에 따라 1개의 데이터에서 여러 개의 데이터가 만들어지거나 데이터 개수가 변할 수 있다.
     *
     * @param Sensorinfo : 현재 세팅된 Sensorinfo
     * @param _Slot_Index : 센서가 장착된 슬롯 order
     * @param _iADCBufferArray : 현재 측정된 ADC값이 저장된 배열
     * @param multiNum : 측정값의 수
     * @param _Measurement_Array : 보정된 값을 저장할 배열
     * @param unitNum : 센서별 UNIT의 개수
     * @param calDivide : 코드 정의 보정에 전달되는 값
     * @return 보정된 측정값의 수, 보정 결과가 없으면 0
     */
    private int SensorCalibrations(
            final ScSensorInfo Sensorinfo,
            final int _Slot_Index,
            final int[] _iADCBufferArray,
            int multiNum,
            final double[] _Measurement_Array,
            final int unitNum,
            float calDivide) {
        // No sensor info means no measurements.
        if (Sensorinfo == null) return 0;

        // 데이터 타입에 따라 1개의 데이터가 여러 개로 늘어날 수 있으므로 4배로 할당
        double[] double_adc = new double[multiNum * 4];
        int adcCount; // double_adc에 변환된 데이터의 수

        switch (Sensorinfo.SCCAccess.nsccDataType) {
            case SC_DTYPE_LIGHT_INNER: // 12 bit type
                for(int i=0; i<multiNum; i++){
                    // Packed light reading: bits 0-3 and 8-11 form an 8-bit mantissa, bits 12-15
                    // an exponent of two, and bits 4-7 are dropped. Example: 0x1205 gives mantissa
                    // 0x25 = 37, exponent 1, so 37 * 2 * 0.045 = 3.33.
                    double_adc[i] = (double) ((_iADCBufferArray[i] & 0x000F) |
                            ((_iADCBufferArray[i] >> 4) & 0x00F0)) *
                            (Math.pow(2, ((_iADCBufferArray[i] >> 12) & 0x000F))) *
                            0.045;
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_HUMIDITY_INNER: // 12 bit type
                for (int i = 0; i < multiNum; i++) {
                    // The low 14 bits map 0..16383 onto 0..100. 8192 gives 50.
                    double_adc[i] = (double) (_iADCBufferArray[i] & 0x3FFF) / 16384 * 100;
                    if (double_adc[i] > 100) double_adc[i] = 100;
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_AIRTEMP_INNER: // 12 bit type
                for (int i = 0; i < multiNum; i++) {
                    // High byte bit 4 is a sign flag. The value is the high byte's low nibble * 16
                    // plus the low byte / 16, so H=0x01, L=0x90 gives 25.0.
                    int _temp_H = (_iADCBufferArray[i] >> 8) & 0x00FF;
                    int _temp_L = _iADCBufferArray[i] & 0x00FF;
                    if (((_temp_H) & 0x10) == 0x10) { // negative temperature
                        double_adc[i] = (((_temp_H) & 0xF) * 16.0 + (double) (_temp_L) / 16) - 256;
                    } else
                        double_adc[i] = ((_temp_H) & 0xF) * 16 + (double) (_temp_L) / 16;
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_UINT8:
                for(int i=0;i<multiNum;i++){
                    double_adc[i]= _iADCBufferArray[i]&0xFF;
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_UINT16:
                for(int i=0;i<multiNum;i++){
                    double_adc[i]= _iADCBufferArray[i]&0xFFFF;
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_INT32:
                for(int i = 0 ; i<multiNum; i++){
                    double_adc[i] = _iADCBufferArray[i];
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_UINT32_WEATHER:
                int tmpIdx = 0, tmpValue = 0;
                long tmpValue_long = 0;

                if ((multiNum % 5) != 0) {
                    Log.e("Critical", "SC_DTYPE_INT32_WEATHER multiNum=" + multiNum);
                }

                // 5개의 데이터 묶음마다 4개의 값으로 변환
                multiNum /=5;

                for (int ii = 0; ii < multiNum ; ii++) {
                    for (int jj = 0; jj < 5; jj++) {
                        // The long mask keeps the word unsigned before shifting. The high 16 bits
                        // select the output slot (0, 256, 512, 768) and the low 16 bits hold the
                        // value. Example: 0x010000FA gives idx 256 and value 250, stored as 25.0
                        // in slot ii*4+1.
                        tmpValue_long = _iADCBufferArray[ii * 5 + jj] & 0xFFFFFFFFL;
                        tmpIdx = (int) ((tmpValue_long >> 16) & 0xFFFF);
                        tmpValue = (int) (tmpValue_long & 0xFFFF);
                        switch (tmpIdx) {
                            case 0:
                                double_adc[ii * 4] = (double)tmpValue / 10;
                                break;
                            case 256:
                                double_adc[ii * 4 + 1] = (double) tmpValue / 10;
                                break;
                            case 512:
                                double_adc[ii * 4 + 2] = tmpValue;
                                break;
                            case 768:
                                double_adc[ii * 4 + 3] = (double) tmpValue / 100;
                                break;
                            default:
                                Log.e("sk", "SC_DTYPE_UINT32_WEATHER ii=" + ii + ", jj=" + jj + ", idx=" + tmpIdx + ", value=" + tmpValue
                                        + ", tmpValue=" + Integer.toHexString(_iADCBufferArray[ii * 5 + jj]));
                                break;
                        }
                    }
                }
                // Each group of 5 words yields 4 outputs, so 10 words become 8. Slots whose index
                // never appears stay 0.
                multiNum *= 4;
                adcCount = multiNum;
                break;

            case SC_DTYPE_UINT32:
                for(int i =0 ; i<multiNum; i++){
                    long templong = _iADCBufferArray[i] & 0xFFFFFFFFL;
                    double_adc[i] = templong;
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_INT8:
                for(int i=0; i<multiNum; i++){
                    // The byte cast sign-extends the low 8 bits, so 0xFF becomes -1.
                    double_adc[i] = (byte) (_iADCBufferArray[i]);
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_INT16:
                for(int i=0 ; i<multiNum; i++){
                    // The short cast sign-extends the low 16 bits, so 0x8000 becomes -32768.
                    double_adc[i] = (short) (_iADCBufferArray[i]);
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_INT16_BYTESWAP:
                for(int i=0; i<multiNum; i++){
                    // Swaps the two low bytes, then sign-extends. 0x34FF gives 0xFF34 = -204.
                    double_adc[i] =((short) ((_iADCBufferArray[i] << 8 & 0xFF00L) |
                            (_iADCBufferArray[i] >> 8 & 0x00FFL)));
                }
                adcCount = multiNum;
                break;

            case SC_DTYPE_UINT16_BYTESWAP:
                for(int i=0; i<multiNum; i++){
                    double_adc[i] = ((_iADCBufferArray[i] << 8 & 0xFF00L) | (_iADCBufferArray[i] >> 8 & 0x00FFL));
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_UINT10_BYTESWAP:
                for(int i = 0; i<multiNum; i++){
                    // Keeps 10 bits: bits 0-1 of the low byte become bits 8-9, and the high byte
                    // becomes bits 0-7. Example: 0x03FF gives 0x303 = 771.
                    double_adc[i] = ((_iADCBufferArray[i] << 8 & 0x0300L) | (_iADCBufferArray[i] >> 8 & 0x00FFL));
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_INT32_DIGITAL_PHOTOGATE:
                // 디지털 포토게이트
                if(Sensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex!=0){
                    // 입력 상태가 바뀐 데이터 중 20 이상인 값만 사용
                    int tempadcdata;
                    int adcpos=0;
                    for(int i=0;i<multiNum;i++){
                        // The top bit is the input state and is remembered per slot across calls.
                        // A sample is kept only when that state changed and its 31-bit count is at
                        // least 20. A rejected edge leaves the stored state unchanged, so the next
                        // sample is compared against the old state.
                        long lastBit = mSMBLPhotogateLastData[_Slot_Index]&0x80000000L;
                        int lastinputdevicestate = ((lastBit==0)?0x00:0x01);
                        int inputdevicestate =((_iADCBufferArray[i]&0x80000000)==0?0x00:0x01);
                        if(lastinputdevicestate != inputdevicestate) {
                            tempadcdata = _iADCBufferArray[i]&0x7FFFFFFF;
                            if (20 <= tempadcdata) {
                                mSMBLPhotogateLastData[_Slot_Index] = _iADCBufferArray[i];
                                double_adc[adcpos++]= tempadcdata;
                            }
                        }
                    }
                    // The count can drop to 0 when no sample passes.
                    multiNum= adcpos;
                }else{
                    for(int i=0;i<multiNum;i++){
                        double_adc[i]=_iADCBufferArray[i];
                    }
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_SMBL_ZMD_UINT14:
                for(int i=0; i<multiNum; i++){
                    double_adc[i] = (_iADCBufferArray[i] & 0x3fffL);
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_FLOAT:
                ByteBuffer buffer = ByteBuffer.allocate(4);
                for(int i=0; i<multiNum; i++){
                    // The int is written little-endian and read back big-endian, so its byte order
                    // is reversed before it is read as an IEEE float. The order is set again on
                    // every pass because the buffer is reused.
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    buffer.putInt(0, _iADCBufferArray[i]);
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    double_adc[i] = buffer.getFloat(0);
                }
                adcCount = multiNum;
                break;
            case SC_DTYPE_U32_DIV_INT16:
                for(int i=0,j=0,k=0; i<multiNum; i++){
                    j=i*3;
                    k=_iADCBufferArray[i];
                    // Each word gives three outputs: signed high half, signed low half and 0. For
                    // 0xFFFF0002 that is -1, 2, 0.
                    double_adc[j] = (short) (k>>16);
                    double_adc[j+1] = (short)(k);
                    double_adc[j+2] = 0;
                }
                adcCount = 3 * multiNum;
                break;

            case SC_DTYPE_UINT32_HUMIDITY_HDC1000:
                for(int i=0,j=0,k=0; i<multiNum; i++){
                    j=i*2;
                    k=_iADCBufferArray[i];
                    // Low half first, then high half, both unsigned.
                    double_adc[j] = k & 0x0000ffff;
                    double_adc[j+1] = (k>>16) & 0x0000ffff;
                }
                adcCount = 2 * multiNum;
                break;
            case SC_DTYPE_U32_DIV_INT16_DUST:
                for(int i=0,j=0,k=0; i<multiNum; i++){
                    j=i*2;
                    k=_iADCBufferArray[i];
                    double_adc[j] = (short) (k>>16);
                    double_adc[j+1] = (short)(k);
                }
                adcCount = 2 * multiNum;
                break;
            default:
                Log.e("kbm","SensorCaibrations unknown type="+Sensorinfo.SCCAccess.nsccDataType);
                adcCount = multiNum;
                break;
        }

        double[] ZeroOffset = Sensorinfo.CalibrationInfo.ZeroOffset;

        int totalUnit = Sensorinfo.BasicInfo.UnitList.size();        // 센서가 가지고 있는 UNIT의 개수 표시
        int current_Range = Sensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex; // 현재 측정이 되고 있는 Range정보
        // The calibration function index comes from unit 0's selected range unless a sensor case
        // below picks another unit.
        int cal_func_index = Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(current_Range).cal_func_index;

        if (totalUnit > 1) {
            // 센서 종류(uid_code)에 따라 다른 UNIT의 보정식을 쓰거나 데이터 수를 조정
            switch (Sensorinfo.uid_code) {
                case SMBL_KTYPE_HUMIDITY:
                case SMBL_KTYPE_WEATHER:
                case SMBL_CTYPE_HUMIDITY_HDC1000:
                    int current_Range_1 = Sensorinfo.BasicInfo.UnitList.get(1).uRangeSelectedIndex;
                    cal_func_index = Sensorinfo.BasicInfo.UnitList.get(1).Ranges.get(current_Range_1).cal_func_index;
                    break;
                case SMBL_BAROMETER:
                    int current_Range_2 = Sensorinfo.BasicInfo.UnitList.get(2).uRangeSelectedIndex;
                    cal_func_index = Sensorinfo.BasicInfo.UnitList.get(2).Ranges.get(current_Range_2).cal_func_index;
                    break;
                case SMBL_COLOR:
                    // Integer division comes first, so 8 values give 6 and 10 give 6.
                    multiNum = adcCount / 4 * 3;
                    break;
                case SMBL_GEOMEGNETIC_3110_INNER:
                    // 6 values give 8.
                    multiNum = adcCount / 3 * 4;
                    break;
                default:
                    break;
            }
        }

        boolean bCalibrated = true;
        switch (Sensorinfo.CalibrationInfo.ncalibrationType)
        {
            case CAL_TYPE_FUNC_DEFINE:
                int rcaldata = CalibrationByFunctions(
                        _Slot_Index,
                        Sensorinfo,
                        Sensorinfo.CalibrationInfo.calFuncList,
                        cal_func_index,
                        _Measurement_Array,
                        double_adc,
                        adcCount,
                        totalUnit,
                        ZeroOffset);
                // A negative result keeps the earlier count. 0 means no calibrated data, and the
                // method returns 0 before post-processing.
                if (-1 < rcaldata) {
                    if(rcaldata ==0)
                        bCalibrated = false;
                    multiNum = rcaldata;
                }
                break;
            case CAL_TYPE_CODE_DEFINE:
                multiNum = CalibrationByCodeDefine(
                        Sensorinfo,
                        _Measurement_Array,
                        double_adc,
                        adcCount,
                        totalUnit,
                        ZeroOffset,
                        calDivide);
                break;
            default:
                // Without a calibration type, only ZeroOffset[0] is added, so ZeroOffset needs at
                // least one entry.
                for (int _Multi_Result = 0; _Multi_Result < adcCount; _Multi_Result++) {
                    _Measurement_Array[_Multi_Result] =
                            double_adc[_Multi_Result] + ZeroOffset[0];
                }
                break;
        }

        if(!bCalibrated)
        {
            return 0;
        }

        switch (Sensorinfo.uid_code) {
            case SMBL_KTYPE_MOTION_B_PENDULUM:
            case SMBL_KTYPE_MOTION:
                // Any nonzero zero offset skips the clamp and returns at once. Otherwise every
                // value is raised to at least the minimum of unit 0, range 0.
                for (double offset : ZeroOffset) {
                    if (offset != 0) {
                        return multiNum;
                    }
                }

                double Motion_Pendulum_Min_Value = Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(0).min;
                for (int i = 0; i < adcCount; i++) {
                    _Measurement_Array[i] = Math.max(_Measurement_Array[i], Motion_Pendulum_Min_Value);
                }
                break;
            case SMBL_CTYPE_MAGNETIC:
                for (int i = 0; i < adcCount; i++) {
                    _Measurement_Array[i] *= -1;
                }
                break;
            case MBL_ELECTORDE_AMPLIFIER_061:
                if (Sensorinfo.getInternalCalibrationStatus()) {
                    for (int i = 0; i < adcCount; i++) {
                        _Measurement_Array[i] = Sensorinfo.setDoCalibrationForInternal(_Measurement_Array[i]);
                    }
                }
                break;
            default:
                break;
        }
        return multiNum;
    }

    private boolean HBL_ReadWriteStop() {
        boolean rtn = false;

        Log.e("kbm", "HBL_ReadWriteStop ++++.........");
        // Sends the stop message with no payload. Success depends only on an ACK arriving within
        // the device's ACK timeout.
        SMBLMessage stopmessage = SMBLMessage.createMessage(MTSYNC_CMD_STOP_QUERY,null,0,0);
        mWaitAckSyncObj.mFlag = CommandStatus.WAIT;
        this.InterfaceDevice.writeBytes(stopmessage.getByteArray(),stopmessage.length(),null);

        if (WaitforACK(InterfaceDevice.getAckTimeoutMS())) {
            rtn = true;
            Log.e("kbm","HBL_ReadWrite_Stop ok.........");
        }

        return rtn;
    }

    /**
     * <p><b>측정기 메모리에 현재 센서를 위한 사용자 보정정보를 저장한다.</b></p>
     *
     * @param _Sensorinfo       : 현재 세팅된 Sensorinfo
     * @param _Slot_Index       : 센서가 장착된 슬롯 order
     * @param _CalibrationArray : 보정 정보 배열([i][0] : 보정 값, [i][2] : 보정 수식 번호)
     * @param setrawdatacal     : 0이면 보정 정보를 지운다
     * @return SMBL 센서의 보정 정보 저장 성공시 true
     */
    public boolean SetCalibration(final ScSensorInfo _Sensorinfo, final int _Slot_Index,
                                  final double[][] _CalibrationArray, int setrawdatacal) {
        // setrawdatacal == 0 selects the clearing path: all zeros are written.
        Boolean write_calibration = ((setrawdatacal == 0) ? true : false);
        if (_Sensorinfo.isSMBLSensor()) {
            // Only the first 7 of the 16 entries are filled and the rest stay 0. When not
            // clearing, _CalibrationArray needs 7 rows of at least 3 columns.
            float[] cal0 = new float[8 * 2];
            int[] calfun = new int[8 * 2];
            if (write_calibration == true) {//clear
                for (int i = 0; i < 7; i++) {
                    cal0[i] = 0;
                    calfun[i] = 0;
                }
            } else {
                for (int i = 0; i < 7; i++) {
                    cal0[i] = (float) _CalibrationArray[i][0];
                    calfun[i] = (int) _CalibrationArray[i][2];
                }
            }

            // The flag stays true for the whole write, read and start sequence, and it is reset on
            // every exit from this branch.
            writecalibration_for_command_skip = true;

            if (Write_Ktype_Calibrationinfos_user(_Sensorinfo, _Slot_Index, cal0, calfun, write_calibration)
                    && Read_Ktype_Calibrationinfos(_Sensorinfo, _Slot_Index)) {
                // The start command is retried up to 5 times. The method returns true only if it is
                // accepted.
                for (int actualI = 0; actualI < 5; actualI++)          // 설정되지 않을 시 재시도 기능
                {
                    if (Ktype_Command_Start(_Slot_Index, KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS)) {
                        writecalibration_for_command_skip = false;
                        return true;
                    }
                }
            }

            writecalibration_for_command_skip = false;
        } else {
            // This branch always ends in false, whatever the device call does.
            InterfaceDevice.userCalibrationInfo(_Sensorinfo, _Slot_Index, _CalibrationArray, write_calibration);
        }

        return false;

    }

    /**
     * <p>센서 종류에 따라 측정 전 센서 제어 설정을 한다.</p>
     *
     * @param _Sensorinfo : 현재 세팅된 Sensorinfo
     * @param _Slot_Index : 센서가 장착된 슬롯 order
     * @return 설정 실패시 false
     */
    public boolean SetSensorControl(final ScSensorInfo _Sensorinfo, final int _Slot_Index) {
        Log.e("kbm", "SetSensorControl channel=" + _Slot_Index);

        // uid_code 로 센서 구분
        switch (_Sensorinfo.uid_code) {
            case SMBL_LIGHT_EEPROM:
            case SMBL_LIGHT:
                return Init_Light0x23(_Slot_Index, _Sensorinfo);

            case MBL_ILLUMINATION_033:
            case MBL_GALVANOMETER_035:
                setSensorRange(_Slot_Index, _Sensorinfo);
                break;
            case SMBL_TRIAXIALACCELERATION:                            // 3축 가속도
                return initTriaxialAcceleration(_Slot_Index, _Sensorinfo);
            case WIRELESS_PHOTOGATE_120:
                SetSensorControl_WIRELESS_Photogate(_Sensorinfo, _Slot_Index);
                break;
            case SMBL_KTYPE_MOTION_B_PENDULUM:
                return SetSensorControl_MotionPendulum(_Sensorinfo, _Slot_Index);
            case MBL_PG_023:
                SetSensorControl_Photogate(_Sensorinfo, _Slot_Index);
                break;
            case SMBL_PHOTOGATE_DIGITAL:
                Init_photogate_digital0x1e(_Slot_Index, _Sensorinfo);
                break;
            default:
                break;
        }
        return true;
    }

    private void setSensorRange(int _Slot_Index, ScSensorInfo _Sensorinfo) {
        if (_Sensorinfo != null) {
            // Stored as the range index plus 1. All three slots are sent in one command, so
            // mSensorRange needs at least 3 entries. A null sensor skips the update but still
            // resends the current values.
            mSensorRange[_Slot_Index] = _Sensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex + 1;
        }

        InterfaceDevice.MBLSimpleCommand("S{21," + String.valueOf(mSensorRange[0]) + "," + String.valueOf(mSensorRange[1]) + "," + String.valueOf(mSensorRange[2]) + "}\r\n", 100, 100);
    }

    private void SetSensorControl_Photogate(ScSensorInfo _Sensorinfo, int _Slot_Index) {
        int range = _Sensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
        if (range == 0) {
            InterfaceDevice.MBLSimpleCommand("S{11,1}\r\n", 100, 100);
        } else if (range == 1) {
            InterfaceDevice.MBLSimpleCommand("S{11,2}\r\n", 100, 100);
            int _16state = _Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(1).controloption;
            int controlnum_16state = 0;
            // The last decimal digit picks the pattern. Digit 3 also derives a count from the
            // hundreds: 503 gives 2 + 5 = 7.
            switch (_16state % 10) {
                case 0:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,1,0,0}\r\n", 100, 100);
                    break;
                case 1:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,0,1,0}\r\n", 100, 100);
                    break;
                case 2:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,0,0,1}\r\n", 100, 100);
                    break;
                case 3:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,1,0,0}\r\n", 100, 100);
                    controlnum_16state = 2 + (_16state / 100);
                    break;
            }
            // With no derived count, the count sent is 1.
            if (controlnum_16state <= 0) {
                InterfaceDevice.MBLSimpleCommand("S{16,2," + 1 + "}\r\n", 100, 100);
            } else {
                String wirte_str = "S{16,2," + controlnum_16state + "}\r\n";
                InterfaceDevice.MBLSimpleCommand(wirte_str, 100, 100);
            }

        } else if (range == 2) {
            InterfaceDevice.MBLSimpleCommand("S{16,1,0,1,0}\r\n", 100, 100);
            InterfaceDevice.MBLSimpleCommand("S{16,2,1}\r\n", 100, 100);
            InterfaceDevice.MBLSimpleCommand("S{11,2}\r\n", 100, 100);
            // The drop-count mode is set after the three commands.
            InterfaceDevice.MBLSetPhotogateMode(PHOTOGATE_MODE.PHOTOGATE_MODE_DROPCOUNT);

        } else if (range == 3) {
            int _16state = _Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).controloption;
            switch (_16state) {
                case 0:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,1,0,0}\r\n", 100, 100);
                    break;
                case 1:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,1,0,0}\r\n", 100, 100);
                    break;
                case 2:
                    InterfaceDevice.MBLSimpleCommand("S{16,1,0,1,0}\r\n", 100, 100);
                    break;
            }
            InterfaceDevice.MBLSimpleCommand("S{16,2,1}\r\n", 100, 100);
            InterfaceDevice.MBLSimpleCommand("S{11,2}\r\n", 100, 100);
        }
    }

    private void SetSensorControl_WIRELESS_Photogate(ScSensorInfo _Sensorinfo, int _Slot_Index) {
        // Only wireless devices are configured. Otherwise nothing is sent.
        if (InterfaceDevice instanceof WirelessDevice) {
            int range = _Sensorinfo.BasicInfo.UnitList.get(0).uRangeSelectedIndex;
            int mode = 0;
            int controlnum = 0;
            WirelessDevice wd = (WirelessDevice) InterfaceDevice;
            if (1 == range) {
                controlnum = _Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(1).controloption;
                // Values 0-2 pass controloption unchanged as controlnum. Value 3 becomes hundreds
                // + 2 + 100, so 503 gives 107. Any other value leaves mode 0.
                switch (controlnum % 100) {
                    case 0:
                    case 1:
                    case 2:
                        mode = 1;
                        break;
                    case 3:
                        controlnum = (controlnum / 100) + 2 + 100;
                        Log.d("sjh", "slotnum : " + controlnum);
                        mode = 1;
                        break;
                }
            } else if (2 == range) {
                mode = 2;
            } else if (3 == range) {
                int _16state = _Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(3).controloption;
                // 0 and 1 send controlnum 0, 2 sends 1, and anything else is passed as is.
                switch (_16state) {
                    case 0:
                    case 1:
                        break;
                    case 2:
                        controlnum = 1;
                        break;
                    default:
                        controlnum = _16state;
                        break;
                }
                Log.d("sjh", "MBL_PHOTOGATE_ENUM.PHOTOGATE_CONTROL_TIME controlnum : " + controlnum);
                mode = 1;
            }
            wd.photoGateUserSetup(_Slot_Index, mode, controlnum, range);
            Log.d("sjh", " SetSensorControl_WIRELESS_Photogate mode :" + mode + "  controlnum : " + controlnum);
        }
    }

    private boolean SetSensorControl_MotionPendulum(ScSensorInfo _Sensorinfo, int _Slot_Index) {

        int startCommandValue = (_Sensorinfo.BasicInfo.UnitList.get(0).Ranges.get(0).controloption);
        // controloption packs a command in the ten-thousands and a time below them. 20300 gives
        // command 2 and time 300.
        int startcommand = startCommandValue / 10000;
        int time = startCommandValue % 10000;

        if (1 == startcommand) {
            byte address = (byte) (_Sensorinfo.SCCAccess.nsccAddress);
            byte[] data = {(byte) 0xc0};

            // The ready write is tried up to 5 times.
            for (int i = 0; i < 5; i++) {
                if (writeSimpleI2C_32Byte(_Slot_Index, address, data, IIC_READ_BYTE_NUM.IIC_DATA8.mValue) == true) {
                    Log.e("Motion Pendulum", "CONTROL_READY Write Success");
                    return true;
                }
            }
            Log.e("Motion Pendulum", "CONTROL_READY Write Fail");
            return false;
        } else if (2 == startcommand) {
            // The low three nibbles of time are each tagged with 0xD, 0xE, 0xF in the high nibble,
            // followed by 0xC5. Time 300 (0x12C) gives 0xDC, 0xE2, 0xF1, 0xC5. Bits above 12 are
            // dropped.
            short joint_length_1 = (short) (time >> 0 & 0x00F | 0xD0);
            short joint_length_2 = (short) (time >> 4 & 0x00F | 0xE0);
            short joint_length_3 = (short) (time >> 8 & 0x00F | 0xF0);
            short start_cmd = (short) 0xC5;
            byte[] data = {(byte) joint_length_1, (byte) joint_length_2, (byte) joint_length_3, (byte) start_cmd};
            byte address = (byte) _Sensorinfo.SCCAccess.nsccAddress;

            if (writeSimpleI2C_OneShotNTimes(_Slot_Index, address, data, IIC_READ_BYTE_NUM.IIC_DATA32.mValue) == true) {
                Log.e("Motion Pendulum", "CONTROL_START Write Success");
                return true;
            } else {
                Log.e("Motion Pendulum", "CONTROL_START Write Fail");
                return false;
            }
        } else {
            Log.e("Motion Pendulum", "Control Option is invalid = " + startcommand);
            return false;
        }
    }


	/**
	 * True only when value lies strictly inside (base - lowerMargin, base + upperMargin). With
	 * base 10, upperMargin 2 and lowerMargin 3, it accepts 7 < v < 12.
	 */
	private static boolean checkBound(final double base, final double upperMargin, final double lowerMargin, final double value) {
		if ((value < (base + upperMargin)) 
				&& (base - lowerMargin) < value )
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
		SMBLMessage msg = SMBLMessage.createMessage(MTSYNC_CMD_INNER_SENSOR_ENABLE, bb.array(), 0, 4);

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
					for(int ch = 0; ch < 4; ch++){
						mSensorDetectFlg[ch] = 0;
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

	private boolean SetKtype_UniqID(int ch , int id , int mypid){
		byte devAddr = 0;
		byte comm_send[] = new byte[16];
		int datalen = 0;

		comm_send[0] = 'W';
		comm_send[1] = 'Z';
		comm_send[2] = (byte) 0xA5;
		comm_send[3] = (byte) 0x78;
		comm_send[4] = 0x04;

		ByteUtil.castInt32_To_ByteArray(id, ByteOrder.BIG_ENDIAN, comm_send, 5);
		datalen = 9;

		devAddr = (byte) KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS;
		boolean bret = writeSimpleI2C_32Byte(ch,devAddr,comm_send,datalen);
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

			devAddr = (byte) KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS;
			bret = writeSimpleI2C_32Byte(ch,devAddr,comm_send,datalen);
			if (bret == false) return false;
		}


		return true;
	}

	private boolean WriteKtype_Calinfo (ScSensorInfo tempSensorInfo, int busdev, Boolean xbank,int listcount, int[] adcvalarray, float[] fvalarray, int pctype) {
	    int thissensorID = -1;
	    
		// The stop is sent first. A missing sensor ID then returns false before any calibration
		// write. A null xbank throws on unboxing.
		Ktype_Command_Stop(busdev, KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS);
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
			if (writeSimpleI2C_32Byte(busdev, (byte) KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS, txbyte, 6) != true) {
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
				if (writeSimpleI2C_32Byte(busdev, (byte) KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS, txbyte, 9) != true) {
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
				if (writeSimpleI2C_32Byte(busdev, (byte) KD_I2C_SENSOR_KTYPE_REDEFINE_BASE_ADDRESS, txbyte, 7) != true) {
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
