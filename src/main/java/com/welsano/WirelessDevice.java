/*
 * Bridges an SMBL host link to up to four wireless sensors, each held as a BLE or classic
 * Bluetooth connection in one of four channel slots. Host packets arrive through writeBytes and
 * become sensor requests, and each reply is queued back to the host as an SMBLMessage. Bytes from
 * a connection come back through the listener callbacks, get parsed into WirelessSensorMessage
 * objects and update per-channel state: the sensor identity, the connected bitmask, snapshot
 * values and measurement queues. A RUN query must come before measurement data flows: it sets the
 * batch size and interval and then starts the sync thread. That thread drains the per-channel
 * queues in aligned batches, stamps each sample with a time and posts SMBLMessageSimple items that
 * getSimpleMsg hands out, until a STOP query cancels it.
 */
package com.welsano;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.welsano.data.ScSensorInfo;
import com.welsano.enums.InterfaceType;
import com.welsano.enums.SENSOR_ID_CODE;
import com.welsano.enums.SMBL_DEVICE_STATE;
import com.welsano.wireless_connection.WirelessBLEConnection;
import com.welsano.wireless_connection.WirelessClassicConnection;
import com.welsano.wireless_connection.WirelessConnection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Each connection gets this object as its listener together with its slot index, so every callback
 * names the channel it comes from.
 */
public class WirelessDevice extends SMBLBluetoothDevice implements WirelessConnection.WirelessConnectionListener {

    private static final String TAG = "WirelessDevice";
    /**
     * Channel slots 0 to 3. A null entry is a free slot. The index is the channel number used in
     * mState, in the connected bitmask and in host descriptors. The sync thread reads this array
     * while callbacks fill and clear it.
     */
    public WirelessConnection[] mWirelessConnections = new WirelessConnection[4];
    /**
     * 업데이트할 펌웨어를 이 곳에 넣으세요.
     */
    public static final String firmware_version = "114";

    /**
     * Lookups read the static mSensors table, which the private constructor fills once when the
     * class is initialised.
     */
    public static class WLSensorUtil {
        /**
         * This field is declared before mysingleton on purpose. Static initialisers run in source
         * order, so the list exists by the time the singleton's constructor adds entries to it.
         * Swapping the two fields would make the constructor add to a null list.
         */
        static List<WLSensorBasicinfo> mSensors = new ArrayList<WLSensorBasicinfo>() {{
        }};

        private static WLSensorUtil
                mysingleton = new WLSensorUtil();

        public static WLSensorUtil getInstance() {
            return mysingleton;
        }

        private WLSensorUtil() {

            // Each entry holds a six-character sensor name, a firmware number, an ID code, a
            // Bluetooth name fragment and a detect code. Every lookup returns the first matching
            // entry. Several entries share a Bluetooth fragment ("SC:MAG", "SC:LC", "SC:CnT"), so
            // a name search always resolves them to the earliest of those entries.
            mSensors.add(new WLSensorBasicinfo("wl100t", 100, SENSOR_ID_CODE.WIRELESS_TEMPERATURE_100, "SC:TEMP", 0x12345678));
            mSensors.add(new WLSensorBasicinfo("wl101v", 100, SENSOR_ID_CODE.WIRELESS_VOLTAGE_101, "SC:VOLT", 0x20000001));
            mSensors.add(new WLSensorBasicinfo("wl102c", 100, SENSOR_ID_CODE.WIRELESS_CURRENT_102, "SC:CURR", 0x27000001));
            mSensors.add(new WLSensorBasicinfo("wl103p", 100, SENSOR_ID_CODE.WIRELESS_PRESSURE_103, "SC:PRES(A)", 0x25000001));
            mSensors.add(new WLSensorBasicinfo("wl104p", 100, SENSOR_ID_CODE.WIRELESS_PH_104, "SC:pH", 0x28000001));
            mSensors.add(new WLSensorBasicinfo("wl105f", 100, SENSOR_ID_CODE.WIRELESS_FORCE_105, "SC:FORC", 0x29000001));
            mSensors.add(new WLSensorBasicinfo("wl106m", 100, SENSOR_ID_CODE.WIRELESS_MOTION_106, "SC:MOTI", 0x30000001));
            mSensors.add(new WLSensorBasicinfo("wl107e", 100, SENSOR_ID_CODE.WIRELESS_CONDUCTIVITY_107, "SC:EC", 0x33000001));
            mSensors.add(new WLSensorBasicinfo("wl108m", 100, SENSOR_ID_CODE.WIRELESS_MAGNETIC_FIELD_108, "SC:MAG", 0x32000001));
            mSensors.add(new WLSensorBasicinfo("wl108f", 100, SENSOR_ID_CODE.WIRELESS_MAGNETIC_FIELD_108_50, "SC:MAG", 0x43000001));
            mSensors.add(new WLSensorBasicinfo("wl109g", 100, SENSOR_ID_CODE.WIRELESS_GALVANOMETER_109, "SC:GALV", 0x31000001));
            mSensors.add(new WLSensorBasicinfo("wl111c", 100, SENSOR_ID_CODE.WIRELESS_CO2_111C, "SC:CO2", 0x35000001));
            mSensors.add(new WLSensorBasicinfo("wl112l", 100, SENSOR_ID_CODE.WIRELESS_RGB_112L, "SC:LC", 0x36000001));
            mSensors.add(new WLSensorBasicinfo("wl112c", 100, SENSOR_ID_CODE.WIRELESS_RGB_112C, "SC:LC", 0x37000001));
            mSensors.add(new WLSensorBasicinfo("wl112u", 100, SENSOR_ID_CODE.WIRELESS_RGB_112U, "SC:LC", 0x38000001));
            mSensors.add(new WLSensorBasicinfo("wl113o", 100, SENSOR_ID_CODE.WIRELESS_O2_113, "SC:O2", 0x39000001));
            mSensors.add(new WLSensorBasicinfo("wl114e", 100, SENSOR_ID_CODE.WIRELESS_ELECTRODE_AMPLIFIER_114, "SC:EA", 0x40000001));
            mSensors.add(new WLSensorBasicinfo("wl115p", 100, SENSOR_ID_CODE.WIRELESS_FINE_DUST_115, "SC:PM", 0x41000001));
            mSensors.add(new WLSensorBasicinfo("wl116p", 100, SENSOR_ID_CODE.WIRELESS_PRESSURE_116, "SC:PRES(B)", 0x42000001));
            mSensors.add(new WLSensorBasicinfo("wl117h", 100, SENSOR_ID_CODE.WIRELESS_HUMIDITY_117, "SC:HUMI", 0x44000001));
            mSensors.add(new WLSensorBasicinfo("wl118d", 100, SENSOR_ID_CODE.WIRELESS_DISSOLVED_OXYGEN_118, "SC:DO", 0x45000001));
            mSensors.add(new WLSensorBasicinfo("wl119s", 100, SENSOR_ID_CODE.WIRELESS_SALINITY_119, "SC:SALT", 0x46000001));
            mSensors.add(new WLSensorBasicinfo("wl120p", 100, SENSOR_ID_CODE.WIRELESS_PHOTOGATE_120, "SC:PG", 0x47000001));
            mSensors.add(new WLSensorBasicinfo("wl121e", 100, SENSOR_ID_CODE.WIRELESS_EKG_121, "SC:EKG", 0x48000001));
            mSensors.add(new WLSensorBasicinfo("wl122s", 100, SENSOR_ID_CODE.WIRELESS_SPIROMETER_122, "SC:SPM", 0x49000001));
            mSensors.add(new WLSensorBasicinfo("wl123t", 100, SENSOR_ID_CODE.WIRELESS_TEMPERATURE_123, "SC:TC", 0x50000001));
            mSensors.add(new WLSensorBasicinfo("wl124s", 100, SENSOR_ID_CODE.WIRELESS_SOUND_LEVEL_124, "SC:SOUND", 0x51000001));
            mSensors.add(new WLSensorBasicinfo("wl126r", 100, SENSOR_ID_CODE.WIRELESS_RADIATION_126, "SC:RAD", 0x53000001));
            mSensors.add(new WLSensorBasicinfo("wl127q", 100, SENSOR_ID_CODE.WIRELESS_CHARGE_127, "SC:ELEC", 0x54000001));
            mSensors.add(new WLSensorBasicinfo("wl128a", 100, SENSOR_ID_CODE.WIRELESS_COLORIMETER_128_A, "SC:CnT", 0x55000001));
            mSensors.add(new WLSensorBasicinfo("wl128b", 100, SENSOR_ID_CODE.WIRELESS_COLORIMETER_128_B, "SC:CnT", 0x55000011));
            mSensors.add(new WLSensorBasicinfo("wl128c", 100, SENSOR_ID_CODE.WIRELESS_COLORIMETER_128_C, "SC:CnT", 0x55000021));
            mSensors.add(new WLSensorBasicinfo("wl128d", 100, SENSOR_ID_CODE.WIRELESS_COLORIMETER_128_D, "SC:CnT", 0x55000031));
            mSensors.add(new WLSensorBasicinfo("wl128e", 100, SENSOR_ID_CODE.WIRELESS_COLORIMETER_128_E, "SC:CnT", 0x55000041));
            mSensors.add(new WLSensorBasicinfo("wl128f", 100, SENSOR_ID_CODE.WIRELESS_COLORIMETER_128_F, "SC:CnT", 0x55000051));
            mSensors.add(new WLSensorBasicinfo("wl128t", 100, SENSOR_ID_CODE.WIRELESS_TURBIDITY_128_T, "SC:CnT", 0x55000061));
            mSensors.add(new WLSensorBasicinfo("wl129h", 100, SENSOR_ID_CODE.WIRELESS_HEARTRATE_129, "SC:HRS", 0x56000001));
            mSensors.add(new WLSensorBasicinfo("wl130d", 250, SENSOR_ID_CODE.WIRELESS_DROPCOUNT_130, "SC:DROP", 0x58000001));
            mSensors.add(new WLSensorBasicinfo("wct100", 241, SENSOR_ID_CODE.WIRELESS_SMART_CART, "SmartCart", 0x57000001));
            mSensors.add(new WLSensorBasicinfo("wl131j", 270, SENSOR_ID_CODE.WIRELESS_ENERGE_131, "SC:Energy", 0x59000001));
            mSensors.add(new WLSensorBasicinfo("wl132w", 270, SENSOR_ID_CODE.WIRELESS_WATERTEMP_132, "SC:VTemp", 0x5A000001));
            mSensors.add(new WLSensorBasicinfo("wl133m", 270, SENSOR_ID_CODE.WIRELESS_MULTICO2_133, "SC:Multi", 0x5B000001));
            mSensors.add(new WLSensorBasicinfo("wl134a", 270, SENSOR_ID_CODE.WIRELESS_PRESSURE_TEMP_134, "SC:ATMTemp", 0x5C000001));
        }

        /**
         * Matches wlname exactly and with case, so the argument must be non-null and lower-case,
         * as findSensorIDBySensorName supplies it. Returns SC_UNKNOWN when no entry matches.
         */
        public static SENSOR_ID_CODE getSensorIDCode(String wlname) {
            SENSOR_ID_CODE retval = SENSOR_ID_CODE.SC_UNKNOWN;
            for (WLSensorBasicinfo sensor : WLSensorUtil.mSensors) {
                if (sensor.wlname.contentEquals(wlname)) {
                    return sensor.sensorIDcode;
                }
            }
            return retval;
        }

        /**
         * 블루투스 장치 명으로 어떤 센서인지 알려준다.
         *
         * @param bluetoothdevicename
         * @return
         */
        public static SENSOR_ID_CODE getSensorIDByBTname(String bluetoothdevicename) {
            SENSOR_ID_CODE retval = SENSOR_ID_CODE.SC_UNKNOWN;
            // A null name returns SC_UNKNOWN. Otherwise the name is upper-cased and tested for
            // containing each stored fragment, which the entry constructor already upper-cased.
            // For example, "MY SC:pH" becomes "MY SC:PH", which contains "SC:PH" and yields
            // WIRELESS_PH_104.
            if (bluetoothdevicename != null) {
                bluetoothdevicename = bluetoothdevicename.toUpperCase();
                for (WLSensorBasicinfo sensor : mSensors) {
                    if (bluetoothdevicename.contains(sensor.bluetoothname)) {
                        return sensor.sensorIDcode;
                    }
                }
            }
            return retval;
        }

        /**
         * @param wlname ex) wl112c
         * @return firematwareversion
         */
        public static int getSensorFimwareversion(String wlname) {
            // Returns the table's firmware number for the exact name, or 0 when the name is not
            // listed; for example "wl130d" gives 250.
            for (WLSensorBasicinfo sensor : WLSensorUtil.mSensors) {
                if (sensor.wlname.contentEquals(wlname)) {
                    return sensor.firmwareversion_num;
                }
            }
            return 0;
        }

        /**
         * @param sensorIdCode ex) SC_WIRELESS_RGB_112C
         * @return firematwareversion
         */
        public static int getSensorFimwareversion(SENSOR_ID_CODE sensorIdCode) {
            // Same lookup keyed by ID code. For example, WIRELESS_SMART_CART gives 241, and a code
            // missing from the table gives 0.
            for (WLSensorBasicinfo sensor : WLSensorUtil.mSensors) {
                if (sensor.sensorIDcode == sensorIdCode) {
                    return sensor.firmwareversion_num;
                }
            }
            return 0;
        }

        /**
         * 센서 ID 코드에 해당하는 detectcode를 리턴한다. 없으면 0.
         *
         * @param mcode
         * @return
         */
        public static int getSensorDetectcode(SENSOR_ID_CODE mcode) {
            // This detect code is what the one-channel 32-byte read reply writes into its data, so
            // a channel whose code is not in the table reports 0.
            for (WLSensorBasicinfo sensor : WLSensorUtil.mSensors) {
                if (sensor.sensorIDcode == mcode) {
                    return sensor.mdetectcode;
                }
            }
            return 0;
        }

    }

    /**
     * Plain record for one table row. Fields are public and read directly by WLSensorUtil.
     */
    static class WLSensorBasicinfo {
        public String wlname;
        public String bluetoothname;
        public int firmwareversion_num;
        public SENSOR_ID_CODE sensorIDcode;
        public int mdetectcode;

        public WLSensorBasicinfo(String wlname, int firmwareversion_num, SENSOR_ID_CODE sensorIDcode, String bluetoothname, int mdetectcode) {
            this.wlname = wlname;
            this.firmwareversion_num = firmwareversion_num;
            this.sensorIDcode = sensorIDcode;
            // Upper-cased once here so that getSensorIDByBTname needs to upper-case only the
            // incoming device name for a case-insensitive contains test.
            this.bluetoothname = bluetoothname.toUpperCase();
            this.mdetectcode = mdetectcode;
        }
    }

    /**
     * A host descriptor marks a channel as wireless by giving this slave address. Snapshot replies
     * and 32-byte read replies treat only such channels as served here.
     */
    public final static int WIRELESS_SENSOR_SLAVEADDRESS = 0x44;

    /**
     * Non-static inner class: it reads the outer slots, mBufferFlushCount, mMeasureRealtime_sec,
     * mMeasureIntervl_sec and the shared double buffers, and it writes to simplemsgQue.
     */
    private class WirelessSensorMeasureSyncThread {
        /**
         * Volatile so that a running loop sees at once when __start replaces this thread or
         * __cancel clears it.
         */
        private volatile Thread mSyncThread;
        private boolean mRun = false;

        /**
         * Drops every queued sample on all occupied channels. With init true, a photogate channel
         * also gets a 12-byte zero buffer queued first, so it is the first item drained, and
         * millis_start is reset.
         */
        public void clearQueue(boolean init) {
            for (WirelessConnection conn : mWirelessConnections) {
                if (conn != null) {
                    conn.SensorDataQueue.clear();

                    if (init == true) {
                        //포토게이트 시간값을 0으로 해야해서
                        if (conn.GetSensorIDCODE() == SENSOR_ID_CODE.WIRELESS_PHOTOGATE_120) {
                            ByteBuffer bufval = ByteBuffer.allocate(12);
                            bufval.putInt(0);
                            // With millis_start at 0, the next getRealtimesec sees the whole epoch
                            // time, which is far above the limit, so it rebases to now and returns
                            // 0.
                            millis_start = 0;
                            conn.SensorDataQueue.add(bufval);
                        }
                    }
                }
            }
        }

        long millis_start = 0;

        /**
         * Returns seconds since millis_start. A gap above 10,000,000 ms (about 2.8 hours) rebases
         * to the current time and returns 0. Example: base T, called at T+1500 ms, returns 1.5.
         */
        public double getRealtimesec() {
            long millis = System.currentTimeMillis();

            double retval = millis - millis_start;
            if (retval > 10000000) {
                millis_start = millis;
                retval = 0;
            }
            retval /= 1000;//밀리를 세컨드로 변환
            return retval;
        }

        /**
         * Each call raises mRun and starts a fresh thread. An earlier thread exits at its next
         * loop check, because mSyncThread no longer points at it.
         */
        public void __start() {
            mRun = true;
            mSyncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // A thread that a later start or a cancel has replaced ends, so only one drains.
                    while (mRun && mSyncThread == Thread.currentThread()) {
                        try {
                            // flushcnt is the smallest queue size among the occupied slots, so a
                            // batch takes the same number of samples from every channel. With
                            // queues of 7 and 3, it takes 3.
                            int flushcnt = Integer.MAX_VALUE;
                            for (int pp = 0; pp < mWirelessConnections.length; pp++) {
                                if (mWirelessConnections[pp] != null) {
                                    flushcnt = Math.min(flushcnt, mWirelessConnections[pp].SensorDataQueue.size());
                                }
                            }

                            // 연결된 센서가 없을 때
                            if (flushcnt == Integer.MAX_VALUE)
                                flushcnt = 0;

                            // A batch runs only once every occupied channel holds at least
                            // mBufferFlushCount samples; otherwise the thread sleeps 100 ms.
                            // wireLessMeasureStart sets the count to at least 1 before __start, so
                            // with no sensors the thread keeps sleeping.
                            if (mBufferFlushCount <= flushcnt) {
                                int maxvalue = -1;
                                for (int ii = 0; ii < mWirelessConnections.length; ii++) {
                                    if (mWirelessConnections[ii] == null)
                                        continue;

                                    // A channel that has not reported a known name is not drained
                                    // here, yet its queue still counts toward the flushcnt minimum
                                    // above.
                                    if (mWirelessConnections[ii].GetSensorIDCODE() == SENSOR_ID_CODE.SC_UNKNOWN) {
                                        continue;
                                    }
                                    // unitCount is the number of values per sample. Each sample
                                    // takes that many consecutive slots, so 3 units over 4 samples
                                    // fill indices 0 to 11 and leave databuffindex at 12. Every
                                    // channel starts again at index 0 of the same two buffers.
                                    int datalength = mWirelessConnections[ii].unitCount;
                                    int databuffindex = 0;
                                    for (int n = 0; n < flushcnt; n++) {

                                        double inputrealtime_sec = 0;
                                        // Real-time sensors are stamped with wall-clock seconds.
                                        // Other sensors get a computed time: the batch base plus n
                                        // intervals. For example, a base of 2.0 s with a 0.05 s
                                        // interval stamps sample 3 at 2.15 s.
                                        if (mWirelessConnections[ii].issensor_realtime) {
                                            inputrealtime_sec = getRealtimesec();
                                        } else {
                                            inputrealtime_sec = mMeasureRealtime_sec + mMeasureIntervl_sec * n;
                                        }
                                        mWirelessConnections[ii].getSensorValuesfrombufferdouble
                                                (mSensorDoubleDataBuffer, databuffindex, mSensorDoubleTimeBuffer, inputrealtime_sec);
                                        databuffindex += datalength;
                                    }
                                    // The message carries the channel index, the total number of
                                    // values written (databuffindex) and the number of values per
                                    // sample.
                                    SMBLMessageSimple msg = new SMBLMessageSimple(ii, SMBLInterface.MTSYNC_CMD_RUN_READ_WILRLESS_VARIABLE_ACK, databuffindex, datalength, mSensorDoubleDataBuffer, mSensorDoubleTimeBuffer);
                                    simplemsgQue.add(msg);

                                    // maxvalue records the largest queue still left among the
                                    // channels drained in this batch.
                                    maxvalue = Math.max(mWirelessConnections[ii].SensorDataQueue.size(), maxvalue);
                                }

                                // The time base advances once per batch, after every channel, so
                                // all channels share the same computed stamps. Four samples at
                                // 0.05 s add 0.2 s.
                                mMeasureRealtime_sec += mMeasureIntervl_sec * flushcnt;

                                // 큐에 데이터가 쌓이지 않게 하기 위한것
                                if (mBufferFlushCount * 20 <= maxvalue) {
                                    clearQueue(false);
                                }
                            } else {
                                Thread.sleep(100);
                            }

                        } catch (InterruptedException e) {
                            // An interrupt from __cancel lands here. The loop then rechecks mRun
                            // and mSyncThread, both already cleared, and ends.
                            Log.d(TAG, "WirelessSensorMeasureSyncThread error: " + e);
                        }
                    }
                }
            });
            mSyncThread.start();
        }

        /**
         * mRun is cleared first so the loop stops at its next check. The thread reference is then
         * nulled, which also fails the identity test in the loop condition.
         */
        public void __cancel() {
            mRun = false;
            clearQueue(false);
            if (mSyncThread != null) {
                mSyncThread.interrupt();
                mSyncThread = null;
            }
        }
    } // ::WirelessSensorMeasureSyncThread class end

    /**
     * A single instance is reused across runs. Only its thread and its flag change between RUN and
     * STOP.
     */
    private WirelessSensorMeasureSyncThread mWsMeasureSyncThread = new WirelessSensorMeasureSyncThread();
    /**
     * Bit n is set when channel n reports a known sensor name. It is cleared on an unknown name,
     * on a snapshot whose saved index differs, or on disconnect. Channels 0 and 2 connected give
     * 0x05.
     */
    private byte mBitflag_SensorConnected = 0x00;
    /**
     * Number of samples per channel that the sync thread waits for before posting a batch;
     * wireLessMeasureStart derives it.
     */
    private int mBufferFlushCount = 0;
    /**
     * 4096-entry working arrays that the sync thread reuses for every channel's batch of values
     * and times.
     */
    private double[] mSensorDoubleDataBuffer = new double[0x1000];
    private double[] mSensorDoubleTimeBuffer = new double[0x1000];
    /**
     * Integer sample values written by fillWirelessSensorDataBuffer, one channel after another.
     */
    private int[] mSensorDataBuffer = new int[0x1000];
    /**
     * Latest snapshot values per channel, truncated to int. Each row holds up to 16 values, and
     * snapshot query replies read from it.
     */
    public int[][] mSensorSnapshotValue = new int[4][16];
    private ByteBuffer mConvertBuffer = ByteBuffer.allocate(16 * 1024);
    private int mMeasureRealtime = 0;
    /**
     * Base time in seconds for computed sample stamps. Measurement start resets it to 0 and each
     * batch advances it.
     */
    private double mMeasureRealtime_sec = 0;
    private boolean mIsMeasureRunning = false;
    /**
     * Descriptor from the last full snapshot query. A simple snapshot query reuses it instead of
     * parsing its own payload.
     */
    private I2C_IoTimeEventDesc mSnapshotReadQuery_LastParam = null;
    /**
     * Keep-every-Nth factor for incoming measurement samples. It is 1 unless the requested
     * interval exceeds 500 ms.
     */
    private int mExtractFrequencyCount = 1;
    /**
     * Channel of the most recent known-name report. Version queries go to it, and it falls back to
     * 0 on a disconnect or an unknown name.
     */
    public int lastConnectSensorIndex = 0;
    /**
     * Set when a known sensor name arrives, and cleared once the version reply for
     * lastConnectSensorIndex is handled.
     */
    public boolean isConnectSensorVersioncheck = false;

    /**
     * A LinkedBlockingQueue, so the sync thread can add and getSimpleMsg can poll from different
     * threads.
     */
    public Queue<SMBLMessageSimple> simplemsgQue = new LinkedBlockingQueue<>();

    /**
     * Bit n is set when a name request goes to channel n. The connection status reply is sent once
     * every bit has been cleared by an ACK_NAME.
     */
    private byte mAckNameFlag = 0;

    public WirelessDevice(Context context, SMBLInterface smblInterface, String deviceAddress, int deviceType, String deviceName) {
        super(context, smblInterface, deviceAddress, deviceType, deviceName);
    }

    /**
     * After a reset, the next ACK_NAME clears a bit that is already zero, so the status reply goes
     * out right away.
     */
    public void clearAckFlag() {
        mAckNameFlag = 0;
    }

    /**
     * 현재 무선 커넥션들을 리턴한다.
     *
     * @return
     */
    public WirelessConnection[] getWirelessConnections() {
        return mWirelessConnections;
    }

    /**
     * 어떤 센서인지 리턴해줌
     *
     * @param idx 배열 참조 인덱스 (0~3)
     * @return
     */
    public SENSOR_ID_CODE getWirelessSensorCodesIndex(int idx) {
        // The slot must be occupied; a free slot is null and this call then fails.
        return mWirelessConnections[idx].GetSensorIDCODE();
    }

    @Override
    public int connect() {
        // Returns the combined channel state if any channel is busy or up. Otherwise only the
        // first call, while the inherited connectcount is below 1, adds mDeviceAddress as a
        // sensor. The result is DEVICE_NOT_CONNECT because the link completes later through the
        // callbacks.
        if (this.getState() == ConnectState.CONNECTING)
            return SMBL_DEVICE_STATE.DEVICE_CONNECTING._state;
        if (this.getState() == ConnectState.CONNECTED)
            return SMBL_DEVICE_STATE.DEVICE_CONNECTED._state;

        if (connectcount < 1) {
            addWirelessSensor(mAdapter.getRemoteDevice(mDeviceAddress));
            connectcount++;
        }
        return SMBL_DEVICE_STATE.DEVICE_NOT_CONNECT._state;
    }

    @Override
    public void setDisconnect() {
        // Every state entry is set to NONE first, then each occupied slot is disconnected and
        // freed. The connected bitmask and the sync thread are left as they are.
        for (int i = 0; i < mState.length; i++) {
            setState(ConnectState.NONE, i);
        }
        for (int i = 0; i < mWirelessConnections.length; i++) {
            WirelessConnection conn = mWirelessConnections[i];
            if (conn != null) {
                conn.disconnect();
                mWirelessConnections[i] = null;
            }
        }
    }

    /**
     * 채널 중 하나라도 연결 중이면 CONNECTING, 연결된 것이 있으면 CONNECTED를 리턴한다.
     */
    @Override
    public synchronized ConnectState getState() {
        int connectingCount = 0;
        int connectedCount = 0;
        for (ConnectState state : mState) {
            switch (state) {
                case CONNECTED:
                    connectedCount++;
                    break;
                case CONNECTING:
                    connectingCount++;
                    break;
                default:
                    break;
            }
        }
        if (connectingCount > 0) {
            Log.e(TAG, "return Connecting count : " + connectingCount);
            return ConnectState.CONNECTING;
        }
        if (connectedCount > 0) {
            Log.e(TAG, "return Connected count : " + connectedCount);
            return ConnectState.CONNECTED;
        }
        return ConnectState.NONE;
    }

    /**
     * Does nothing. Channel teardown runs through setDisconnect and onDisconnected, and the latter
     * calls the superclass version once the last slot is empty.
     */
    @Override
    protected void disconnect() {

    }

    /**
     * Host-to-device entry point. The result is the packet length when a packet parses, or 0 when
     * none does.
     */
    @Override
    public int writeBytes(byte[] buffer, int length, I2C_IoTimeEventDesc desc) {
        return interpretWirelessSensor(buffer, length, desc);
    }

    @Override
    protected synchronized int write(byte[] buffer, int offset, int length, int idx) {
        if (mState[idx] == ConnectState.CONNECTED) {
            WirelessConnection conn = mWirelessConnections[idx];
            if (conn != null) {
                return conn.write(buffer, offset, length);
            }
        }
        return -1;
    }

    /**
     * 현재 사용할 수 있는 무선 센서 커넥션 상태를 알려준다.
     *
     * @return 사용할 수 있으면 true, 사용할수 없으면 false
     */
    public boolean addSensorEnabled() {
        int cnt = 0;
        for (WirelessConnection conn : mWirelessConnections) {
            if (conn != null) cnt++;
        }
        return mWirelessConnections.length > cnt;
    }

    /**
     * 센서를 연결한다.
     *
     * @param sensorBluetoothAddress
     * @return 채널 값(0 ~ 3), -1 의 경우 사용가능한 채널이 없을 때
     */
    public int addSensor(String sensorBluetoothAddress) {
        // The address goes through the adapter's getRemoteDevice, which rejects a malformed
        // address. A full set of slots returns -1.
        return addWirelessSensor(mAdapter.getRemoteDevice(sensorBluetoothAddress));
    }

    /**
     * 비어있는 채널에 무선 센서 커넥션을 만들고 연결한다.
     *
     * @param device
     * @return 채널 값(0 ~ 3), -1 의 경우 사용가능한 채널이 없을 때
     */
    private int addWirelessSensor(BluetoothDevice device) {
        mAdapter.cancelDiscovery();
        int srchidx = -1;
        for (int i = 0; i < mWirelessConnections.length; i++) {
            if (mWirelessConnections[i] == null) {
                srchidx = i;
                break;
            }
        }

        Log.d("packet/bonding",
                "name : " + device.getName() +
                        " address : " + device.getAddress() +
                        " type : " + device.getType()+
                        " Build.VERSION : " + Build.VERSION.SDK_INT+
                        " getClass() : " + device.getBluetoothClass()
        );
        if (srchidx < 0) {
            return -1;
        }
        // BLE is used only for an LE-only device on SDK 24 or later. Dual-mode, unknown-type or
        // older-platform devices take the classic path.
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE && 24 <= Build.VERSION.SDK_INT) {
            Log.d("packet/bonding","WirelessBLEConnection");
            // The slot is filled before connect() so that any callback carrying this index already
            // finds the connection.
            mWirelessConnections[srchidx] = new WirelessBLEConnection(mContext, device, srchidx, this);
            mWirelessConnections[srchidx].connect();
        } else {
            Log.d("packet/bonding","WirelessClassicConnection");
            mWirelessConnections[srchidx] = new WirelessClassicConnection(device, srchidx, this);
            mWirelessConnections[srchidx].connect();
        }
        return srchidx;
    }

    /**
     * @param src
     * @param idx 0 이상이면 해당 채널에, 음수이면 모든 채널에 보낸다
     */
    public void WriteAdd(byte[] src, int idx) {
        if (idx >= 0) {

            WirelessConnection conn = mWirelessConnections[idx];
            if (conn != null)
                conn.write(src, 0, src.length);
        } else {
            for (WirelessConnection conn : mWirelessConnections) {
                if (conn != null)
                    conn.write(src, 0, src.length);
            }
        }
    }

    /**
     * 스냅샷 패킷을 파싱한다.
     *
     * @param srchidx
     * @param src
     */

    private void processWirelessSnapshotPacket(int srchidx, ByteBuffer src, WirelessSensorMessage.Command srccmd) {
        byte sensorsaved_index = 0;
        src.order(ByteOrder.LITTLE_ENDIAN);
        if (srccmd == WirelessSensorMessage.Command.ACK_MULTI_SNAPSHOT) {//멀티셋팅
            sensorsaved_index = src.get();
            src.get();// unittottal임
        }

        if (mWirelessConnections[srchidx] == null)
            return;

        if (srccmd == WirelessSensorMessage.Command.ACK_MULTI_SNAPSHOT_FULL_UNIT) {
            src.get();//sensortypeindex값이다
        }

        // A saved index that differs from the connection's clears the channel's connected bit and
        // keeps the old snapshot values.
        if (sensorsaved_index != mWirelessConnections[srchidx].GetSensorIndex()) {
            this.mBitflag_SensorConnected &= ~(1 << srchidx);
        } else {
            // getSensorValuesfrombuffer fills the connection's mSensorDoubleValue and returns the
            // count. Each value is truncated into the 16-slot row, so 23.7 is stored as 23.
            int length = mWirelessConnections[srchidx].getSensorValuesfrombuffer(src);
            for (int i = 0 ; i < length ; i++) {
                mSensorSnapshotValue[srchidx][i] = (int)mWirelessConnections[srchidx].mSensorDoubleValue[i];
            }
        }
    }

    /**
     * 수신 버퍼의 센서 값을 mSensorDataBuffer에 채운다.
     *
     * @param datachannel
     * @param dest_wirelessdatacount
     * @param src
     * @param dest_startindex
     * @return
     */
    private int fillWirelessSensorDataBuffer(int datachannel
            , int[] dest_wirelessdatacount, ByteBuffer src, int dest_startindex) {
        // A channel without a known sensor gets its count reset to 0 and consumes no buffer space.
        // Otherwise the values go in from dest_startindex, and the count adds up across calls. For
        // example, a start of 5 with 3 values writes indices 5 to 7 and returns 8.
        SENSOR_ID_CODE cid = mWirelessConnections[datachannel].GetSensorIDCODE();
        if (cid == SENSOR_ID_CODE.SC_UNKNOWN) {
            dest_wirelessdatacount[datachannel] = 0;
            return dest_startindex;
        }

        int length = mWirelessConnections[datachannel].getSensorValuesfrombuffer(src);

        for (int index = 0; index < length; index++) {
            mSensorDataBuffer[dest_startindex] = (int) mWirelessConnections[datachannel].mSensorDoubleValue[index];
            dest_startindex++;
        }

        dest_wirelessdatacount[datachannel] += length;
        return dest_startindex;
    }

    /**
     * @return null로 리턴되는 경우도 있음
     */
    public SMBLMessageSimple getSimpleMsg() {
        // Non-blocking; items come out in the order the sync thread queued them.
        return simplemsgQue.poll();
    }

    /**
     * 채널에 보낸 명령을 로그로 남긴다.
     *
     * @param chidx
     * @param wirelessData
     */
    private void writeCmdLog(int chidx, byte[] wirelessData) {
        // The frame must hold at least 14 bytes. Bytes 2 to 13 are Base64-decoded, and the first
        // decoded byte is logged as the command with a 1-based channel number.
        byte[] rawdata = new byte[12];
        System.arraycopy(wirelessData, 2, rawdata, 0, rawdata.length);
        byte[] decoded = Base64.decode(rawdata, Base64.NO_PADDING | Base64.NO_WRAP | Base64.NO_CLOSE);

        Log.d("packet/write", (chidx + 1) + "번 Write cmd : " + WirelessSensorMessage.Command.valueOf(decoded[0]));
    }

    @Override
    public void onConnectStateChanged(int idx, ConnectState connectState) {
        // Mirrors a connection's reported state into mState for that channel.
        setState(connectState, idx);
    }

    @Override
    public void onReceivedData(int idx, byte[] buffer, int size) {
        // Runs on the connection's receive path; parsing and dispatch happen under the instance
        // lock.
        wirelessSensor_processRecvBuffer(idx, buffer, size);
    }

    @Override
    public void onConnected(int idx) {
        setState(ConnectState.CONNECTED, idx);
    }

    @Override
    public void onDisconnected(int idx) {
        // Tears down the channel fully: state, sensor mark, link, slot, last-connected index and
        // connected bit. The whole interface is dropped only when no slot remains occupied.
        setState(ConnectState.NONE, idx);
        if (mWirelessConnections[idx] != null) {
            mWirelessConnections[idx].SetSensorDisConnect();
            mWirelessConnections[idx].disconnect();
            mWirelessConnections[idx] = null;
        }

        lastConnectSensorIndex = 0;

        mBitflag_SensorConnected &= ~(1 << idx);

        //어떤게 끊어져도 모든 채널을 확인하고 끊는것으로 만들어주자
        for (WirelessConnection mWirelessConnection : mWirelessConnections) {
            if (mWirelessConnection != null)
                return;
        }

        Log.d(TAG, "연결된 센서가 없습니다. 인터페이스 연결을 해제합니다.");
        super.disconnect();
    }

    /**
     * 무선센서로 부터 수신받은 메시지를 처리한다.
     *
     * @param srchidx
     * @param WLMsg
     */
    private void wirelessMessage_processing(int srchidx, WirelessSensorMessage WLMsg) {
        // Messages for a channel already freed are ignored.
        WirelessConnection connection = mWirelessConnections[srchidx];
        if (connection == null) return;

        switch (WLMsg.Cmd) {
            case ACK_READ_FIRMWARE_VERSION:
                // Params[1] holds the version text. It is trimmed and lower-cased, its first
                // character is dropped and the rest must parse as an integer. For example, " V120"
                // becomes "v120", then "120", then 120.
                String versionName = (String) WLMsg.Params[1];
                versionName = versionName.trim().toLowerCase();
                Log.d("kbm", srchidx + " 번 센서 versionName = " + versionName);
                String firmwareversionstring = versionName.substring(1);

                // Only the last-connected channel's version is reported to the host; versions from
                // other channels are only logged.
                if (srchidx == lastConnectSensorIndex) {
                    isConnectSensorVersioncheck = false;
                    int firmwarever = Integer.parseInt(firmwareversionstring);
                    ByteBuffer retValue = ByteBuffer.allocate(16);
                    retValue.order(ByteOrder.LITTLE_ENDIAN);
                    retValue.clear();

                    retValue.putInt(firmwarever);
                    retValue.putInt(firmwarever);
                    // capacity()/2 is 8, so the reply carries exactly the two identical ints
                    // written above.
                    SMBLMessage msg = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_GET_VERSION_ACK, retValue.array(), 0, retValue.capacity() / 2);
                    addMsgSmartLinkerQue_delayedByWirelessSensor(msg);
                }
                break;
            case ACK_NAME:
                // Only the first six characters of the lower-cased name decide the sensor. A known
                // name marks the channel connected and makes it the version target, and a
                // photogate also gets the default setup of 0, 0, 0. An unknown name clears the bit
                // but keeps the link open.
                String sensorname = (String) WLMsg.Params[1];
                sensorname = sensorname.trim().toLowerCase();
                Log.d("kbm", (srchidx + 1) + " 번 센서 sensorName = " + sensorname);
                SENSOR_ID_CODE sid = findSensorIDBySensorName(sensorname);
                if (SENSOR_ID_CODE.SC_UNKNOWN != sid) {
                    Log.d("kbm", "lastCnnectSensorIndex change  : " + srchidx + " 번 센서 sensorName = " + sensorname);
                    connection.SetSensorConnect(sid);
                    lastConnectSensorIndex = srchidx;
                    isConnectSensorVersioncheck = true;
                    this.mBitflag_SensorConnected |= 1 << srchidx;

                    if (connection.GetSensorIDCODE() == SENSOR_ID_CODE.WIRELESS_PHOTOGATE_120) {
                        photoGateUserSetup(srchidx, 0, 0, 0);
                    }
                } else {
                    this.mBitflag_SensorConnected &= ~(1 << srchidx);
                    connection.SetSensorDisConnect();
                    lastConnectSensorIndex = 0;
                }
                Log.d("sjh", "ackName Flag = " + mAckNameFlag + " sensorIndex : " + srchidx);

                // This clears the channel's pending bit. When a status query asked channels 0 and
                // 1, the flag goes from 0x03 to 0x02 to 0, and only then is the reply built. Byte
                // 0 is the bitmask, byte 1 is 0, and bytes 2 and 3 are 0xFF.
                mAckNameFlag &= ~(1 << srchidx);
                if (mAckNameFlag == 0) {
                    byte[] dest = new byte[4];// 1은 연결된 정보, 2는 오류코드, 3,4
                    dest[0] = getWirelessSensorConnectedFlag();
                    dest[1] = 0x00;
                    dest[2] = (byte) 0xFF;
                    dest[3] = (byte) 0xFF;
                    SMBLMessage msg = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_SENSOR_CONNECT_STATUS_ACK, dest, 0, 4);
                    addMsgSmartLinkerQue_delayedByWirelessSensor(msg);
                    Log.d("sjh", "mAckNameFlag status = " + dest[0]);
                }
                break;
            case ACK_SNAPSHOT:
            case ACK_MULTI_SNAPSHOT:
            case ACK_MULTI_SNAPSHOT_FULL_UNIT:
                processWirelessSnapshotPacket(srchidx, (ByteBuffer) WLMsg.Params[1], WLMsg.Cmd);
                break;
            case ACK_MEASURE:
                // Keeps one sample in every mExtractFrequencyCount. Start resets the counter to 0,
                // so the first sample drops it to -1, is kept and reloads it. With N=2 the samples
                // run kept, skipped, kept, and so on.
                connection.mRemainedIgnoreDataCount--;
                if (connection.mRemainedIgnoreDataCount > 0) break;
                connection.mRemainedIgnoreDataCount = mExtractFrequencyCount;

                // While measuring, the sample is queued for the sync thread. A sample that arrives
                // after a stop sends another stop request to all channels. Either way, one thread
                // waiting on the inherited mReadSyncObj is woken.
                if (true == mIsMeasureRunning) {
                    connection.SensorDataQueue.add((ByteBuffer) WLMsg.Params[1]);
                } else {
                    wirelessMeasureStop();
                }
                synchronized (mReadSyncObj) {
                    mReadSyncObj.notify();
                }
                break;
            case ACK_CMD_FORKD:
                // Params[0] carries a sub-command. Values 1501, 1502 and 1503 map to the OS update
                // init, write and end acks, and any other value gets the generic ACK_CMD. Each
                // reply carries the full 16 zero-filled bytes.
                int subCmd = (int) WLMsg.Params[0];

                ByteBuffer retval = ByteBuffer.allocate(16);
                retval.order(ByteOrder.LITTLE_ENDIAN);
                retval.clear();
                SMBLMessage msg = null;
                switch (subCmd) {
                    case 1501:
                        retval.putInt(0);
                        retval.putInt(0);
                        msg = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_OSUPDATE_INIT_ACK, retval.array(), 0, retval.capacity());
                        break;
                    case 1502:
                        msg = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_OSUPDATE_WRITE_ACK, retval.array(), 0, retval.capacity());
                        break;
                    case 1503:
                        msg = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_OSUPDATE_END_ACK, retval.array(), 0, retval.capacity());
                        break;
                    default:
                        msg = SMBLMessage.createMessage(SMBLInterface.ACK_CMD, retval.array(), 0, retval.capacity());
                        break;
                }
                addMsgSmartLinkerQue_delayedByWirelessSensor(msg);
                break;
            default:
                // Command kinds not handled above are only logged.
                Log.e("packet/read", "추가해야할 타입이 있다 mWLMsg.Cmd :" + WLMsg.Cmd);
                break;
        }
    }

    /**
     * 무선 센서 모듈로부터 바이트 메시지를 수신받았을 때 호출된다.
     * 한 번에 최대 100개의 메시지를 처리한다.
     *
     * @param srchidx
     * @param recvBuffer
     * @param numBytes
     */
    private synchronized void wirelessSensor_processRecvBuffer(int srchidx, byte[] recvBuffer, int numBytes) {
        // Bytes are appended to the connection's own parser, so a message split across callbacks
        // is completed on a later call. The loop handles at most 100 messages per call.
        WirelessConnection connection = mWirelessConnections[srchidx];
        // Bytes that a connection's thread hands on after a disconnect freed its slot are dropped.
        if (connection == null) return;
        connection.mWirelessParser.pushBytes(recvBuffer, 0, numBytes);
        int i = 0;
        while (i++ < 100) {
            WirelessSensorMessage WLMsg = connection.mWirelessParser.createFromRecvBuffer();
            if (WLMsg == null)
                break;
            wirelessMessage_processing(srchidx,WLMsg);
        }
    }

    @Override
    public void disconnectIndividualSensor(int idx) {
        // The superclass handles its part first, then onDisconnected frees the slot and may drop
        // the interface.
        super.disconnectIndividualSensor(idx);
        onDisconnected(idx);
    }

    /**
     * 모든 무선 센서에 측정 중지를 요청한다.
     */
    private void wirelessMeasureStop() {
        Log.d("packet/measure/stop", "wirelessMeasureStop");
        // Sends REQ_MEASURE with an interval of 0 to every occupied slot, whatever its connect
        // state.
        byte[] wirelessData = new WirelessSensorMessage(WirelessSensorMessage.Command.REQ_MEASURE, (short) 0).getByteArray();
        WriteAdd(wirelessData, -1);
    }

    private SENSOR_ID_CODE findSensorIDBySensorName(String sensorName) {
        // The name must have at least six characters. For example, "wl112c-01" is cut to "wl112c"
        // and resolves to WIRELESS_RGB_112C.
        sensorName = sensorName.substring(0, 6);
        return WLSensorUtil.getInstance().getSensorIDCode(sensorName);
    }

    /**
     * 무선 센서 어댑터의 마지막으로 연결된 채널에 명령을 전달한다.
     *
     * @param command byte array
     */
    private void wlsensor_lastconnect_write(byte[] command) {
        // An out-of-range index or a free slot sends nothing. The write does not check mState.
        if (lastConnectSensorIndex >= 0 && lastConnectSensorIndex < mWirelessConnections.length) {
            WirelessConnection conn = mWirelessConnections[lastConnectSensorIndex];
            if (conn != null)
                conn.write(command, 0, command.length);
        }
    }

    /**
     * @param buffer
     * @param length
     * @param srcLinker_Or_BLEModule_msg 무선센서 인때 메세지인지 판단하기 위한 값
     * @return
     */
    private int interpretWirelessSensor(byte[] buffer, int length,
                                        I2C_IoTimeEventDesc srcLinker_Or_BLEModule_msg) {

        // One packet is parsed per call. Its length is reported as consumed whatever the command,
        // and commands not listed below get no reply.
        SMBLMessage msg = SMBLMessage.parsePacket(buffer, length);
        if (msg == null) {
            Log.e("Critical", "1개의 메시지가 있을 것이라 기대했는데!!!");
            return 0;
        }
        switch (msg.getCommand()) {
            case SMBLInterface.MTSYNC_CMD_CONNECT_QUERY: {
                // Answered at once, with no round trip to the sensors.
                addMsgSmartLinkerQue_delayedByWirelessSensor(SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_CONNECT_OK, null, 0, 0));
                break;
            }
            case SMBLInterface.MTSYNC_CMD_SNAPSHOT_READ_QUERY:
            case SMBLInterface.MTSYNC_CMD_SNAPSHOT_READ_SIMPLE_QUERY: //채널 마다 스냅샷을 해야한다
            {
                boolean iswireless = false;
                // Snapshot requests use the descriptor passed in, not the payload, and go to each
                // enabled channel with a connection. With a null descriptor, or no such channel,
                // nothing is sent and no reply is built.
                if (srcLinker_Or_BLEModule_msg != null) {
                    byte[] wirelessData = WirelessSensorMessage.REQ_SNAPSHOT.getByteArray();

                    //무선 스냅샷요구
                    for (int ii = 0; ii < 4; ii++) {
                        if (srcLinker_Or_BLEModule_msg.ChannelEnable[ii] != 1)
                            continue;

                        if (mWirelessConnections[ii] == null) {
                            continue;
                        }
                        iswireless = true;
                        this.WriteAdd(wirelessData, ii);
                    }
                }

                ByteBuffer MToutBuffer;
                SMBLMessage MT_retMsg;
                MToutBuffer = ByteBuffer.allocate(128);
                MToutBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // The reply is built straight away from mSensorSnapshotValue, so it carries values
                // stored by earlier snapshot replies, not answers to the requests just sent.
                if (iswireless == true) {
                    I2C_IoTimeEventDesc dest = mSnapshotReadQuery_LastParam;
                    // MTSYNC_CMD_SNAPSHOT_READ_SIMPLE_QUERY reuses the descriptor cached from the
                    // last query. Any other command, or a missing cache, reads a new descriptor
                    // from the payload and caches it.
                    if (SMBLInterface.MTSYNC_CMD_SNAPSHOT_READ_SIMPLE_QUERY != msg.getCommand() ||
                            dest == null) {
                        dest = new I2C_IoTimeEventDesc();
                        dest.DeserializeData(msg.getBuffer(), SMBLMessage.HEADER_SIZE);
                        mSnapshotReadQuery_LastParam = dest;
                    }


                    // The first four ints hold the byte count for each channel, and the values
                    // follow. For example, 2 values on channel 0 and 3 on channel 2 give the
                    // header 8, 0, 12, 0, with values at ints 4 to 8: 9 ints, or 36 bytes.
                    MToutBuffer.clear();// return value 값을 넣어주겠다
                    int index = 0;
                    MToutBuffer.putInt(index * 4, 0);// 채널값마다 땡거 추가해줌
                    index++;
                    MToutBuffer.putInt(index * 4, 0);// 채널값마다 땡거 추가해줌
                    index++;
                    MToutBuffer.putInt(index * 4, 0);// 채널값마다 땡거 추가해줌
                    index++;
                    MToutBuffer.putInt(index * 4, 0);// 채널값마다 땡거 추가해줌
                    index++;


                    boolean noChannelFilled = true;

                    for (int ii = 0; ii < 4; ii++) {
                        if (dest.ChannelEnable[ii] != 1)
                            continue;
                        if (dest.SlaveAddr[ii] == WIRELESS_SENSOR_SLAVEADDRESS) {
                            // The count is capped by the 16-slot row and by the room left in the
                            // 128-byte buffer (32 ints less those used), and kept at 0 or more.
                            // With four channels asking for 16 each, channel 0 gets 16, channel 1
                            // gets 12 and the rest get 0.
                            int multiCount = Math.min(dest.MultiCount[ii], mSensorSnapshotValue[ii].length);
                            multiCount = Math.min(multiCount, MToutBuffer.capacity() / 4 - index);
                            multiCount = Math.max(multiCount, 0);
                            MToutBuffer.putInt(ii * 4, multiCount * 4);// 채널값마다 땡거 추가해줌
                            for (int i = 0; i < multiCount; i++) {
                                MToutBuffer.putInt(index * 4, mSensorSnapshotValue[ii][i]);//헤드까지 땡겨줌
                                index++;
                            }
                            noChannelFilled = false;
                        }
                    }
                    // Only channels whose descriptor names WIRELESS_SENSOR_SLAVEADDRESS fill the
                    // reply. If none does, an empty MTSYNC_CMD_SNAPSHOT_READ_FAIL_ACK reply goes out.
                    // When no enabled channel has a connection, no reply is sent at all.
                    if (noChannelFilled == false) {
                        MT_retMsg = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_SNAPSHOT_READ_BYTE_ACK, MToutBuffer.array(), 0, index * 4);
                    } else {
                        MT_retMsg = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_SNAPSHOT_READ_FAIL_ACK, null, 0, 0);
                    }
                    addMsgSmartLinkerQue_delayedByWirelessSensor(MT_retMsg);
                }

                break;
            }
            case SMBLInterface.MTSYNC_CMD_I2C_ONECHANNEL_READ_32BYTE_QUERY: {
                // For a wireless channel holding a connection, the detect code is written
                // little-endian into the first four bytes of RWData and the descriptor is sent
                // back. For example, a pH channel writes 0x28000001. Any other channel gets the
                // fail ack.
                ByteBuffer checkbuf = msg.getBuffer();
                I2C_ReadWriteSimpleDesc recvSrc = new I2C_ReadWriteSimpleDesc();
                recvSrc.DeserializeData(checkbuf, SMBLMessage.HEADER_SIZE);
                SMBLMessage smsg;

                if (recvSrc.SlaveAddr == WIRELESS_SENSOR_SLAVEADDRESS
                        && recvSrc.Channel >= 0 && recvSrc.Channel < mWirelessConnections.length
                        && mWirelessConnections[recvSrc.Channel] != null) {//무선 모듈 동기화
                    ByteBuffer I2ClocalBuffer = ByteBuffer.wrap(recvSrc.RWData);
                    I2ClocalBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    I2ClocalBuffer.putInt(0, WLSensorUtil.getInstance().getSensorDetectcode(mWirelessConnections[recvSrc.Channel].GetSensorIDCODE())); // little endian
                    byte[] outByteBuffer = recvSrc.serializeData();
                    smsg = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_I2C_ONECHANNEL_READ_32BYTE_ACK, outByteBuffer, 0, outByteBuffer.length);
                } else {//없는 센서
                    smsg = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_I2C_ONECHANNEL_READ_FAIL_ACK, null, 0, 0);
                }
                addMsgSmartLinkerQue_delayedByWirelessSensor(smsg);
                break;
            }

            case SMBLInterface.MTSYNC_CMD_RUN_QUERY: {
                // mdescrun is inherited. Its interval, in microseconds, sets up the run, then the
                // queues are cleared (seeding the photogate entry), the running flag is raised,
                // the thread is started and the ack is sent.
                mdescrun.DeserializeData(msg.getBuffer(), SMBLMessage.HEADER_SIZE);
                wireLessMeasureStart(mdescrun.TimeInterval_US);
                mWsMeasureSyncThread.clearQueue(true);
                mIsMeasureRunning = true;

                WirelessSensorMeasureSyncThread wsmst = mWsMeasureSyncThread;
                if (wsmst != null) wsmst.__start();
                addMsgSmartLinkerQue_delayedByWirelessSensor(SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_RUN_ACK, null, 0, 0));
                break;
            }
            case SMBLInterface.MTSYNC_CMD_STOP_QUERY: {
                // The sensors are asked to stop first. Clearing the flag makes any late sample
                // repeat the stop request, and __cancel then empties the queues.
                wirelessMeasureStop();
                mIsMeasureRunning = false;

                mWsMeasureSyncThread.__cancel();


                addMsgSmartLinkerQue_delayedByWirelessSensor(SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_STOP_ACK, null, 0, 0));
                break;
            }
            case SMBLInterface.MTSYNC_CMD_SENSOR_CONNECT_STATUS_QUERY: {
                //이름을 요구한다.
                byte[] wirelessData = new WirelessSensorMessage(WirelessSensorMessage.Command.REQ_NAME).getByteArray();

                // Names are requested only while idle. Each occupied slot gets a pending bit, and
                // the reply is sent from the ACK_NAME handling. During a measurement this query
                // gets no reply.
                if (mIsMeasureRunning == false) {
                    for (int j = 0; j < mWirelessConnections.length; ++j) {
                        WirelessConnection connection = mWirelessConnections[j];
                        if (connection != null) {
                            connection.write(wirelessData, 0, wirelessData.length);
                            mAckNameFlag |= 1 << j;
                        }
                    }
                }
                Log.d("kbm", "MTSYNC_CMD_SENSOR_CONNECT_STATUS_QUERY-2");
                break;
            }
            case SMBLInterface.MTSYNC_CMD_GET_VERSION_QUERY: {
                byte[] wirelessData = new WirelessSensorMessage(
                        WirelessSensorMessage.Command.REQ_READ_FIRMWARE_VERSION).getByteArray();
                // Only the last-connected channel is asked, and the host reply is built when its
                // version message arrives.
                wlsensor_lastconnect_write(wirelessData);
                break;
            }
            case SMBLInterface.MTSYNC_CMD_SET_SENSORCHECKDATA_SIMPLE_QUERY: {
                // Acknowledged without any sensor traffic.
                addMsgSmartLinkerQue_delayedByWirelessSensor(SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_SET_SENSORCHECKDATA_SIMPLE_ACK, null, 0, 0));
                break;
            }
            case SMBLInterface.MTSYNC_CMD_I2C_ONECHANNEL_WRITE_32BYTE_QUERY: {
                addMsgSmartLinkerQue_delayedByWirelessSensor(SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_I2C_ONECHANNEL_WRITE_32BYTE_ACK, null, 0, 0));
                break;
            }
            default:
                break;
        }
        return length;
    }

    private void addMsgSmartLinkerQue_delayedByWirelessSensor(SMBLMessage retval) {
        // Serialises the message into the inherited outbound queue to the host.
        addMsgSmartLinkerQueue(retval.getByteArray(), retval.length());
    }

    public byte getWirelessSensorConnectedFlag() {
        // Bits 0 to 3 mirror the four channels.
        return this.mBitflag_SensorConnected;
    }

    private void wireLessMeasureStart(int MicroSec_Interval) {
        Log.d("packet/measure/start", "wireLessMeasureStart");
        // Example at 50,000 µs: the period is 50 ms, the keep factor is 1, the batch is 100/50 = 2
        // and the interval is 0.05 s. At 2,000,000 µs: the period clamps to 500 ms, the keep
        // factor is 2000/500 = 4, and the batch is 0, raised to 1. At 5,000 µs: the period is
        // raised to 10 ms and the batch is 10.
        int checkedRangeMS = MicroSec_Interval / 1000;
        checkedRangeMS = Math.min(checkedRangeMS, 500);// 최대 500 ms 로 고정
        checkedRangeMS = Math.max(checkedRangeMS, 10);// 최소 10ms
        int cntcheck = MicroSec_Interval / 1000;
        cntcheck /= 500;
        cntcheck = Math.max(cntcheck, 1);
        mExtractFrequencyCount = cntcheck;

        int minvalue = 100;// 0.1초

        mBufferFlushCount = minvalue / checkedRangeMS;//0.1초로 나눠주기
        if (mBufferFlushCount < 1)
            mBufferFlushCount = 1;
        Log.d("packet/measure/start", "checkedRangeMS : " + checkedRangeMS + " mBufferFlushCunt:" + mBufferFlushCount);
        for (WirelessConnection con : mWirelessConnections) {
            if (con != null) {
                // Zeroed so that the first sample after start is kept.
                con.mRemainedIgnoreDataCount = 0;
            }
        }

        // The request carries the clamped sensor period in milliseconds as a short.
        byte[] wirelessData = new WirelessSensorMessage(WirelessSensorMessage.Command.REQ_MEASURE, (short) checkedRangeMS).getByteArray();
        mMeasureRealtime = 0;
        mMeasureRealtime_sec = 0;

        // These inherited fields hold the requested interval in milliseconds and seconds. The sync
        // thread spaces its computed stamps by the seconds value.
        mMeasureInterval_ms = (int) (MicroSec_Interval / 1000.0);

        mMeasureIntervl_sec = MicroSec_Interval / 1000000.0;
        // The request goes to every occupied slot three times, 20 ms apart, on a new thread, so
        // the 40 ms of sleeps stay off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WriteAdd(wirelessData, -1);
                    Thread.sleep(20);
                    WriteAdd(wirelessData, -1);
                    Thread.sleep(20);
                    WriteAdd(wirelessData, -1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public String getWirelessConnectionType() {
        // The last-connected slot must be occupied; when it is free, this call fails.
        return mWirelessConnections[lastConnectSensorIndex].getWirelessConnectionType();
    }

    public boolean isMeasuring() {
        return mIsMeasureRunning;
    }

    public InterfaceType getDeviceType() {
        return InterfaceType.WIRELESSSENSOR;
    }

    @Override
    public int getAckTimeoutMS() {
        return 400;
    }

    @Override
    public int getSleepTimeoutMS() {
        return 150;
    }

    @Override
    public List<String> getConnectedSensorAddressList() {
        // Addresses come out in channel order, with free slots skipped.
        List<String> retval = new ArrayList<>();

        for (int ii = 0; ii < mWirelessConnections.length; ii++) {
            if (mWirelessConnections[ii] == null) {
                continue;
            }

            retval.add(mWirelessConnections[ii].getDeviceAddress());
        }
        return retval;
    }

/**
     * @param SensorInfo 사용되지 않음
     *
     */

    public void userCalibrationInfo(ScSensorInfo SensorInfo, int chidx, double[][] caldata, boolean issystem) {
        // When caldata[0][0] exists, it is rounded down to one decimal and sent as a user
        // calibration. Otherwise a reset is sent with 0.0. For example, 12.37 becomes floor(123.7)
        // / 10 = 12.3, and -1.25 becomes -13 / 10 = -1.3. A negative chidx reaches every channel.
        Float calibrate = 0.0f;
        WirelessSensorMessage.Command cmdval = WirelessSensorMessage.Command.REQ_RESET_USER_CALIBRATION;

        if (caldata.length > 0) {
            if (caldata[0].length > 0) {
                calibrate =(int)Math.floor(caldata[0][0] * 10)/ (float)10;
                cmdval = WirelessSensorMessage.Command.REQ_USER_CALIBRATION;
            }
        }

        this.WriteAdd(new WirelessSensorMessage(cmdval, calibrate).getByteArray(), chidx);
    }


    /**
     * @param srcOrigin 기본설정 1
     * @param srcMode 측정모드설정 2, 0은 long형 1은 double형
     * @param srcGap 무개입설정 3
     */
    public void photoGateUserSetup(int chidx, int srcOrigin, int srcMode, int srcGap) {

        // Only the origin and mode go into the sensor message; all three values are stored on the
        // connection. chidx must be 0 to 3, because the slot lookup that follows indexes the array
        // directly.
        WriteAdd(new WirelessSensorMessage(WirelessSensorMessage.Command.REQ_USER_SENSOR_SETUP, srcOrigin, srcMode).getByteArray(), chidx);

        if (mWirelessConnections[chidx] != null) {
            mWirelessConnections[chidx].setPhotogaetmode(srcOrigin, srcMode, srcGap);
        }
    }
}
