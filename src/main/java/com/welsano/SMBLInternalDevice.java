/*
 * Emulates an SMBL sensor board in-process, backed by the phone's accelerometer, light and
 * gyroscope sensors. writeBytes parses each request packet and, instead of sending it anywhere,
 * builds the matching reply and appends it to _sendQueue. readBytes, hasReadData and waitReadData
 * let the caller pull those replies as a byte stream, as though they came over a link.
 * onSensorChanged keeps the latest reading of each sensor plus a per-batch history. Snapshot
 * queries read the latest readings directly, while a CountDownTimer started by a run query packs
 * the history into periodic run messages. connect must be called before any readings arrive, and
 * setDisconnect stops a run and unregisters the listeners.
 */
package com.welsano;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.util.Log;

import com.welsano.enums.ConnectionType;
import com.welsano.enums.InterfaceType;
import com.welsano.enums.SENSOR_ID_CODE;
import com.welsano.enums.SMBL_DEVICE_STATE;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class SMBLInternalDevice extends SMBLDevice implements SensorEventListener {
    /**
     * Returned by getAckTimeoutMS; it is public and not final, so a caller can change the timeout
     * at run time.
     */
    public int ACK_CMD_TIMEOUT_MS = 50;

    /**
     * Marks a request or snapshot channel as addressed to these internal sensors; 32-byte reads
     * for any other address get a FAIL ack, and snapshot channels with another address are
     * skipped.
     */
    public static final int INNER_SENSORS_SLAVEADDRESS = 0x10;
    private CountDownTimer measureTimer;
    /**
     * Set by the run query and cleared by the stop query, and read through isMeasuring; volatile
     * so a write is visible to any thread that reads it.
     */
    private volatile boolean mIsMeasureRunning = false;
    /**
     * Capacity of each history array. onSensorChanged clamps its counters to real_count_max-1, so
     * once 256 events pile up between two run messages, later events keep overwriting the last
     * slot.
     */
    public static final int real_count_max = 256;
    /**
     * Measurement time in milliseconds sent in each run message. It is reset to 0 when a run
     * starts and advanced by interval times sample count per message, e.g. 20 ms x 3 samples adds
     * 60.
     */
    private int measureRealtime = 0;
    /**
     * Tick period in milliseconds, derived from the run query's microsecond interval, and never
     * below 1.
     */
    private int measureinterval_ms = 0;

    /**
     * Each sensor handle is null when open_option did not select it, when the device lacks it, or
     * after setDisconnect.
     */
    private SensorManager sensorManager = null;
    private Sensor accelerormeterSensor = null;
    private Sensor lightSensor = null;
    private Sensor gyroSensor = null;

    /**
     * Per-batch history of the three accelerometer event values, indexed by
     * _dataCountAcceleroMeter; onSensorChanged fills it and onTick pads it before sending.
     */
    private double xx[] = new double[real_count_max];
    private double yy[] = new double[real_count_max];
    private double zz[] = new double[real_count_max];

    private double light[] = new double[real_count_max];


    private double gyro_xx[] = new double[real_count_max];
    private double gyro_yy[] = new double[real_count_max];
    private double gyro_zz[] = new double[real_count_max];
 
    /**
     * Latest value of each sensor, overwritten on every event; snapshot replies send these, and
     * onTick uses them to pad a history that has fewer events than samples due.
     */
    private double xx_snap;
    private double yy_snap;
    private double zz_snap;
    private double light_snap;
    private double gyro_xx_snap;
    private double gyro_yy_snap;
    private double gyro_zz_snap;
    /**
     * Parameters of the last full snapshot read query, reused by the simple variant so it does not
     * need to carry them again.
     */
    private I2C_IoTimeEventDesc mSnapshotReadQuery_LastParam;


    /**
     * Events stored in each history since the last run message; reset when a run starts and after
     * every message sent.
     */
    private int _dataCountAcceleroMeter = 0;
    private int _dataCountLight = 0;
    private int _dataCountGyroScope = 0;
    /**
     * Wall-clock time of the last run message, or of the run start; onTick derives how many
     * samples are due from the time elapsed since then.
     */
    private long measure_send_time_ms = 0;

    /**
     * Run parameters parsed from the latest run query; onTick reads ChannelEnable from it to
     * choose which channels go into each message.
     */
    private I2C_IoTimeEventDesc mdescrun = new I2C_IoTimeEventDesc();
    public static final int mSendMessageQue_size          = (256 * 256);                /* 송신 메시지 큐의 크기 */
    /**
     * Replies waiting to be read, as whole message buffers in order. LinkedBlockingQueue is
     * thread-safe and unbounded by default, so adding from writeBytes or the timer tick never
     * blocks.
     */
    private Queue<ByteBuffer> _sendQueue = new LinkedBlockingQueue<ByteBuffer>();

    /**
     * Monitor used only to wake waitReadData when pushSendQueue adds a reply.
     */
    private Object mReadSyncObj = new Object();

    /**
     * Bits of open_option select the sensors: bit 0 accelerometer, bit 1 light, bit 2 gyroscope.
     * For example, 5 (binary 101) selects the accelerometer and gyroscope. Sensors are only looked
     * up here; listening starts in connect.
     */
    public SMBLInternalDevice(SensorManager sensorManager, int open_option) {
        this.sensorManager = sensorManager;

        if (((open_option >> 0) & 0x01) == 1) {
            this.accelerormeterSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }

        if (((open_option >> 1) & 0x01) == 1) {
            this.lightSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }
        if (((open_option >> 2) & 0x01) == 1) {
            this.gyroSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
        Log.e("kbm", "SMBLInternalDevice open_option=" + open_option + "accelerormeterSensor=" + accelerormeterSensor + "lightSensor=" + lightSensor + "gyroSensor=" + gyroSensor);
    }

    /**
     * Probes the device independently of any instance or open_option, returning Sensor.TYPE_*
     * constants in the order accelerometer, light, gyroscope; the list is empty when none exist.
     */
    public static List<Integer> getEnabledInternalSensors(SensorManager sensorManager) {
        List<Integer> sensorList = new ArrayList<Integer>();

        if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            sensorList.add(Sensor.TYPE_ACCELEROMETER);
        }
        if(sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) != null) {
            sensorList.add(Sensor.TYPE_LIGHT);
        }
        if(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
            sensorList.add(Sensor.TYPE_GYROSCOPE);
        }
        return sensorList;
    }

    @Override
    public InterfaceType getDeviceType() {
        return InterfaceType.INTERNAL;
    }

    @Override
    public ConnectionType getDeviceConnectType() { return ConnectionType.INTERNAL; }

    @Override
    public int getAckTimeoutMS() {return ACK_CMD_TIMEOUT_MS; }

    @Override
    public boolean isMeasuring() {
        return mIsMeasureRunning;
    }

    @Override
    public String getDeviceName() {
        return "Android internal sensors";
    }

    /**
     * 내부 센서 장치는 Simple Message를 사용하지 않는다.
     * @return 항상 null
     */
    @Override
    public SMBLMessageSimple getSimpleMsg () {
        return null;
    }


    //------------------------------------------------------------------------------
    private void pushSendQueue (ByteBuffer buffer) {
        // Rewinds to position 0 so readBytes copies from the first byte, then queues the buffer
        // and wakes one waiter.
        buffer.position(0);
        _sendQueue.add(buffer);
        synchronized (mReadSyncObj) {
            // notify wakes at most one thread blocked in waitReadData and does nothing when none
            // is waiting, so callers that check hasReadData first avoid sitting out the whole
            // timeout.
            mReadSyncObj.notify();
        }
    }

    @Override
    public void closeDevice () {
        // Closing is the same as disconnecting. sensorManager stays set but the sensor fields
        // become null, so a later connect returns DEVICE_NOT_CONNECT.
        this.setDisconnect();
    }

    @Override
    public void setDisconnect () {
        // A run still going ends with the device.
        measurestop();
        // Each sensor is unregistered and then nulled, so a repeated call skips it, and the
        // connect-status reply then reports it as absent.
        if (accelerormeterSensor != null) {
            sensorManager.unregisterListener(this, accelerormeterSensor);
            accelerormeterSensor = null;
        }

        if (lightSensor != null) {
            sensorManager.unregisterListener(this, lightSensor);
            lightSensor = null;
        }

        if (gyroSensor != null) {
            sensorManager.unregisterListener(this, gyroSensor);
            gyroSensor = null;
        }
    }

    @Override
    public int connect () {
        // Without a SensorManager or any selected sensor there is nothing to listen to, so the
        // device reports itself not connected.
        if (sensorManager == null || (accelerormeterSensor == null && lightSensor == null&& gyroSensor == null))
            return SMBL_DEVICE_STATE.DEVICE_NOT_CONNECT._state;

        // All selected sensors are registered at SENSOR_DELAY_GAME whether or not a run is active,
        // so the latest values used for snapshots keep updating between runs.
        if (accelerormeterSensor != null)
            sensorManager.registerListener(this, accelerormeterSensor, SensorManager.SENSOR_DELAY_GAME);

        if (lightSensor != null)
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_GAME);

        if (gyroSensor != null)
            sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_GAME);

        return SMBL_DEVICE_STATE.DEVICE_CONNECTED._state;
    }

    @Override
    public int writeBytes (byte[] writeBuffer, int writeSize, I2C_IoTimeEventDesc eventDesc) {
        // Nothing is transmitted: each recognised command queues exactly one reply, unknown
        // commands queue nothing, and the method returns writeSize for any packet that parses and
        // 0 when parsing fails.
        SMBLMessage packetMessage = SMBLMessage.parsePacket(writeBuffer, writeSize);
        if (packetMessage == null) {
            Log.e("SK", "InterDevice 에 보내진 메시지를 만드는 부분에 버그가 있다!");
            return 0;
        }

        int command = packetMessage.getCommand();
        switch (command) {
        // These four queries are acknowledged with an empty payload and have no other effect.
        case SMBLInterface.MTSYNC_CMD_CONNECT_QUERY:
            this.pushSendQueue(SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_CONNECT_OK, null, 0, 0).getBuffer());
            break;
        case SMBLInterface.MTSYNC_CMD_SNAPSHOT_WRITE_QUERY:
            this.pushSendQueue(SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_SNAPSHOT_WRITE_ACK, null, 0, 0).getBuffer());
            break;
        case SMBLInterface.MTSYNC_CMD_SET_SENSORCHECKDATA_SIMPLE_QUERY:
            this.pushSendQueue(SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_SET_SENSORCHECKDATA_SIMPLE_ACK, null, 0, 0).getBuffer());
            break;
        case SMBLInterface.MTSYNC_CMD_I2C_ONECHANNEL_WRITE_32BYTE_QUERY:
            this.pushSendQueue(SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_I2C_ONECHANNEL_WRITE_32BYTE_ACK, null, 0, 0).getBuffer());
            break;
        case SMBLInterface.MTSYNC_CMD_I2C_ONECHANNEL_READ_32BYTE_QUERY:
        {
            ByteBuffer buffer = packetMessage.getBuffer();

            I2C_ReadWriteSimpleDesc simpleDesc = new I2C_ReadWriteSimpleDesc();
            // Reads the payload after the message header into SlaveAddr, Channel and RWData.
            simpleDesc.DeserializeData(buffer, SMBLMessage.HEADER_SIZE);

            SMBLMessage response;
            // A data reply is given only when the request targets the internal sensor address and
            // its first data byte is 0x89; every other read gets a FAIL ack.
            if(simpleDesc.SlaveAddr == INNER_SENSORS_SLAVEADDRESS && simpleDesc.RWData[0] == (byte)0x89) {
                // 채널별 식별값을 응답 데이터 앞 4바이트에 쓴다.
                ByteBuffer bufferData = ByteBuffer.wrap(simpleDesc.RWData);
                // Little-endian putInt at index 0 replaces the first four bytes of RWData,
                // including the 0x89 byte; channel 0 yields bytes 78 56 34 12. Channels outside 0
                // to 2 leave the request data unchanged.
                bufferData.order(ByteOrder.LITTLE_ENDIAN);
                switch(simpleDesc.Channel) {
                    case 0: bufferData.putInt(0, 0x12345678); break;
                    case 1: bufferData.putInt(0, 0x12345677); break;
                    case 2: bufferData.putInt(0, 0x12345676); break;
                }

                // The whole descriptor, with the altered RWData, becomes the reply payload.
                byte[] replyData = simpleDesc.serializeData();
                response = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_I2C_ONECHANNEL_READ_32BYTE_ACK, replyData, 0, replyData.length);
            }
            else {
                response = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_I2C_ONECHANNEL_READ_FAIL_ACK, null, 0, 0);
            }
            this.pushSendQueue(response.getBuffer());
        }
            break;
        case SMBLInterface.MTSYNC_CMD_SNAPSHOT_READ_QUERY:
        case SMBLInterface.MTSYNC_CMD_SNAPSHOT_READ_SIMPLE_QUERY: {
            ByteBuffer buffer = packetMessage.getBuffer();
            I2C_IoTimeEventDesc eventDescSnapshot;
            // MTSYNC_CMD_SNAPSHOT_READ_QUERY always parses and stores new parameters.
            // MTSYNC_CMD_SNAPSHOT_READ_SIMPLE_QUERY reuses the stored ones and only parses its own
            // when none are stored yet.
            if (SMBLInterface.MTSYNC_CMD_SNAPSHOT_READ_SIMPLE_QUERY != packetMessage.getCommand() || null == mSnapshotReadQuery_LastParam) {
                // Parsed on every full query, and on a simple query only when no earlier
                // parameters are stored.
                eventDescSnapshot = new I2C_IoTimeEventDesc();
                eventDescSnapshot.DeserializeData(buffer, SMBLMessage.HEADER_SIZE);
                mSnapshotReadQuery_LastParam = eventDescSnapshot;
            } else {
                eventDescSnapshot = mSnapshotReadQuery_LastParam;
            }

            // 내부 센서 주소의 채널이 하나도 없으면 NACK를 보낸다.
            boolean is_errorfound = true;
            int validDataSize = 0;

            // Reply layout: four little-endian ints at offsets 0, 4, 8 and 12 hold each channel's
            // byte count, and data is packed from offset 16 in channel order. 128 bytes covers the
            // largest case of 16 + 4 x 12 = 64.
            ByteBuffer buffer_data = ByteBuffer.allocate(128);
            buffer_data.order(ByteOrder.LITTLE_ENDIAN);
            buffer_data.clear();
            buffer_data.putInt(0);
            buffer_data.putInt(0);
            buffer_data.putInt(0);
            buffer_data.putInt(0);
            int dataOffset = 4 * 4;//off_real_data START 는 항상 저위치이다.
            // A channel contributes only when it is enabled and addressed to the internal sensors;
            // others keep a count of 0 and add no data.
            for (int i = 0; i < 4; i++) {
                if (eventDescSnapshot.ChannelEnable[i] != 1)
                    continue;
                if (eventDescSnapshot.SlaveAddr[i] != INNER_SENSORS_SLAVEADDRESS) {
                    // 다른 i2c 주소의 채널은 건너뛴다.
                    continue;
                }
                // A word address of 0 requests identification: the channel gets a count of 4 and,
                // for channels 0 to 2, the same fixed per-channel int used by the 32-byte read
                // reply.
                if (eventDescSnapshot.WordAddr[I2C_IoTimeEventDesc.UNIT_SLOT_NUM * i] == 0x00) {
                    buffer_data.putInt(i * 4, 4);//datacount = 4
                    if (i == 0) {
                        buffer_data.putInt(dataOffset, 0x12345678);
                        dataOffset += 4;
                        validDataSize += 4;
                    } else if (i == 1) {
                        buffer_data.putInt(dataOffset, 0x12345677);
                        dataOffset += 4;
                        validDataSize += 4;
                    } else if (i == 2) {
                        buffer_data.putInt(dataOffset, 0x12345676);
                        dataOffset += 4;
                        validDataSize += 4;
                    }
                } else {
                    int dataCount = 0;
                    // Reserved4 picks the sensor for the channel. Values are scaled by 1000 and
                    // rounded, so 9.80665 becomes 9807. If Reserved4 matches none of the three,
                    // the count stays 0 and no data is written.
                    if (eventDescSnapshot.Reserved4[i] == SENSOR_ID_CODE.SC_TRIAXIALACCELERATION_INNER.mValue) {
                        buffer_data.putInt(i * 4, 3 * 4);//datacount = 12
                        dataCount = 3 * 4;
                        int _xx, _yy, _zz;
                        // TODO: 로우데이타를먼저수집된데이타를전달하게끔한다.
                        _xx = (int) Math.round(xx_snap * 1000);
                        _yy = (int) Math.round(yy_snap * 1000);
                        _zz = (int) Math.round(zz_snap * 1000);
                        buffer_data.putInt(dataOffset, _xx);
                        buffer_data.putInt(dataOffset + 4, _yy);
                        buffer_data.putInt(dataOffset + 8, _zz);
                        dataOffset += 3 * 4;
                        validDataSize += dataCount;
                    } else if (eventDescSnapshot.Reserved4[i] == SENSOR_ID_CODE.SC_LIGHT_INNER.mValue) {
                        buffer_data.putInt(i * 4, 1 * 4);//datacount = 4
                        dataCount = 1 * 4;
                        int _light;
                        _light = (int) Math.round(light_snap * 1000);
                        buffer_data.putInt(dataOffset, _light);
                        dataOffset += 1 * 4;
                        validDataSize += dataCount;
                    } else if (eventDescSnapshot.Reserved4[i] == SENSOR_ID_CODE.SC_GYROSCOPE_INNER.mValue) {
                        buffer_data.putInt(i * 4, 3 * 4);//datacount = 12
                        dataCount = 3 * 4;
                        int _gyro_xx, _gyro_yy, _gyro_zz;
                        _gyro_xx = (int) Math.round(gyro_xx_snap * 1000);
                        _gyro_yy = (int) Math.round(gyro_yy_snap * 1000);
                        _gyro_zz = (int) Math.round(gyro_zz_snap * 1000);

                        buffer_data.putInt(dataOffset, _gyro_xx);
                        buffer_data.putInt(dataOffset + 4, _gyro_yy);
                        buffer_data.putInt(dataOffset + 8, _gyro_zz);
                        dataOffset += 3 * 4;
                        validDataSize += dataCount;
                    }


                }
                // Reached by every enabled internal channel whichever branch ran, so a single such
                // channel is enough to avoid the FAIL ack.
                is_errorfound = false;
            }
            SMBLMessage sentstruct;
            if (is_errorfound)
                sentstruct = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_SNAPSHOT_READ_FAIL_ACK, null, 0, 0);
            else {
                // Payload length is the 16 count bytes plus the data actually written; for
                // accelerometer on channel 0 and light on channel 1, that is 16 + 12 + 4 = 32.
                sentstruct = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_SNAPSHOT_READ_BYTE_ACK, buffer_data.array(), 0, validDataSize + 4 * 4);
            }

            this.pushSendQueue(sentstruct.getBuffer());
            break;
        }
        case SMBLInterface.MTSYNC_CMD_RUN_QUERY:
            // TODO: 이함수에서 xx_snap, yy_snap 초기화 하면안됨 이시점에 값이 안들어 간다.
            mdescrun.DeserializeData(packetMessage.getBuffer(), SMBLMessage.HEADER_SIZE);
            this.pushSendQueue(SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_RUN_ACK, null, 0, 0).getBuffer());
            // TimeInterval_US is in microseconds; measurestart converts it to the tick period.
            this.measurestart(mdescrun.TimeInterval_US);
            mIsMeasureRunning = true;
            break;
        case SMBLInterface.MTSYNC_CMD_STOP_QUERY:
            // Run messages queued by earlier ticks stay ahead of this stop ack in the queue and
            // are still read first.
            mIsMeasureRunning = false;
            this.pushSendQueue(SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_STOP_ACK, null, 0, 0).getBuffer());
            this.measurestop();
            break;
        case SMBLInterface.MTSYNC_CMD_SENSOR_CONNECT_STATUS_QUERY:
        {
            // Four-byte reply: bytes 2 and 3 are 0xFF, byte 1 is 0, and byte 0 is a bitmask of the
            // sensors still held, using the same bit order as open_option; after setDisconnect
            // every bit is 0.
            byte[] readBuffer = new byte[4];
            readBuffer[3] = (byte)0xFF;
            readBuffer[2] = (byte)0xFF;
            readBuffer[1] =
                    readBuffer[0] = 0;
            if(accelerormeterSensor != null) readBuffer[0] |= 0x01; // BIT0
            if(lightSensor != null) readBuffer[0] |= 0x02; // BIT1
            if(gyroSensor != null) readBuffer[0] |= 0x04; // BIT2
            SMBLMessage sending = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_SENSOR_CONNECT_STATUS_ACK, readBuffer, 0, 0x4);
            this.pushSendQueue(sending.getBuffer());
            break;
        }
        default:
            //TODO: 정해지지 않은 Ack가 왔다고 무시할 것인가, 에러화면을 표시할것인가.
            break;
        }
        return writeSize;
    }

    @Override
    public int readBytes (byte[] readBuffer, int count) {
        // Copies queued reply bytes into readBuffer, up to count, and may span several messages.
        // It returns 0 at once when the queue is empty, without blocking. For count 10 with a
        // 6-byte reply and then an 8-byte reply queued, it copies all 6, removes that reply,
        // copies 4 bytes of the next, leaves its position at 4, and returns 10.
        int copySize, sendSize = 0;
        ByteBuffer frontBuffer;

        for (;;){
            if (_sendQueue.isEmpty()) {
                break;
            }

            frontBuffer = _sendQueue.element();

            // Takes the end of the reply as the buffer's capacity and copies through array(), so
            // every queued buffer must be array-backed with its content filling the capacity.
            int remainder = frontBuffer.capacity() - frontBuffer.position();
            int remain_read_buffer_byte_count = count - sendSize;
            copySize = Math.min(remainder, remain_read_buffer_byte_count);

            System.arraycopy(frontBuffer.array(), frontBuffer.position(), readBuffer, sendSize, copySize);

            sendSize += copySize;

            // A reply that fits completely is removed; otherwise its position advances so the next
            // call resumes mid-message.
            if ( remainder <= remain_read_buffer_byte_count ) {       // queue에 있는 데이터가 count보다 작음
                _sendQueue.poll();
            }
            else {
                frontBuffer.position(frontBuffer.position() + copySize);
            }

            // Stops once readBuffer is full; a partly read reply stays at the head of the queue.
            if (count == sendSize) {
                break;
            }
        }

        return sendSize;
    }

    @Override
    public boolean hasReadData () {
        // True while any reply, including a partly read one, is still queued.
        return _sendQueue.size() == 0 ? false : true;
    }

    @Override
    public void waitReadData (int timeOut) {
        // Blocks for up to timeOut ms or until pushSendQueue notifies; per Object.wait, 0 means no
        // time limit. Exceptions, including interruption, are swallowed, so callers should recheck
        // hasReadData after it returns.
        synchronized (mReadSyncObj) {
            try {
                mReadSyncObj.wait(timeOut);
            } catch (Exception e) {

            }
        }
    }


    @Override
    public void onAccuracyChanged (Sensor sensor, int accuarcy) {

    }

    @Override
    public void onSensorChanged (SensorEvent event) {
        // Each event sets the latest value and stores it at the sensor's counter, which stops at
        // real_count_max-1; event types other than these three are only logged.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                xx_snap = xx[_dataCountAcceleroMeter] = event.values[0];
                yy_snap = yy[_dataCountAcceleroMeter] = event.values[1];
                zz_snap = zz[_dataCountAcceleroMeter] = event.values[2];
                if (++_dataCountAcceleroMeter >= real_count_max) _dataCountAcceleroMeter = real_count_max-1;
                break;
            case Sensor.TYPE_LIGHT:
                light_snap = light[_dataCountLight] = event.values[0];
                if (++_dataCountLight >= real_count_max) _dataCountLight = real_count_max-1;
                break;
            case Sensor.TYPE_GYROSCOPE:
                gyro_xx_snap = gyro_xx[_dataCountGyroScope] = event.values[0];
                gyro_yy_snap = gyro_yy[_dataCountGyroScope] = event.values[1];
                gyro_zz_snap = gyro_zz[_dataCountGyroScope] = event.values[2];
                if (++_dataCountGyroScope >= real_count_max) _dataCountGyroScope = real_count_max-1;
                break;
            default:
                Log.w("SK", "처리되지 않은 타입의 센서가 있습니다. 여기를 구현해야 합니다.!");
                break;
        }
    }

    private void measurestart(int time_interval_us) {
        // Any previous timer is cancelled first so only one ticks. The counters and send clock are
        // reset, and the interval is converted: 20000 us gives 20 ms, while 500 us gives 0, which
        // is raised to 1.
        if (measureTimer != null) {
            measureTimer.cancel();
            measureTimer = null;
        }
        _dataCountAcceleroMeter = 0;
        _dataCountLight = 0;
        _dataCountGyroScope = 0;
        // TODO: 이런부분 모두 정수 + ringBuffer enqueue, dequeue 구현 필요
        measure_send_time_ms = System.currentTimeMillis();
        measureinterval_ms = time_interval_us / 1000;
        if (measureinterval_ms == 0) {
            measureinterval_ms = 1;               //1ms
        }

        Log.e("Critical", "Time Interval : " + time_interval_us);
        // A duration of Long.MAX_VALUE makes the timer tick every measureinterval_ms until
        // measurestop cancels it; onFinish is not reached in practice.
        measureTimer = new CountDownTimer(Long.MAX_VALUE, measureinterval_ms) {
            @Override
            public void onTick (long millisUntilFinished) {
                long currentTime = System.currentTimeMillis();

                int ACCELERO_CNT_repeat = 0;
                int LIGHT_CNT_repeat = 0;
                int GYRO_CNT_repeat = 0;

                int real_CNT = 0;

                ByteBuffer buffer_data = ByteBuffer.allocate(4096);
                buffer_data.order(ByteOrder.LITTLE_ENDIAN);

                // Samples due since the last message, rounded to the nearest whole sample. With a
                // 20 ms interval, 51 ms elapsed gives (51+10)/20 = 3, while 9 ms gives 0, so no
                // message is sent and the clock is not moved, letting time build up to the next
                // tick.
                int real_count = (int) ((currentTime - measure_send_time_ms + (measureinterval_ms / 2)) / measureinterval_ms);// 반올림

                // At most 100 samples go into one message, and a negative elapsed time, from the
                // clock moving back, is treated as 1 sample.
                if (real_count > 100) real_count = 100;   // TODO: 일정한 상수로 치환해놓아야함
                if (real_count < 0) real_count = 1;

                // If fewer events arrived than samples are due, the history is padded with the
                // latest value and sent from slot 0; with 1 event and 3 samples due, slots 1 and 2
                // are padded. If more arrived, the repeat value becomes the start offset so the
                // newest entries are sent; with 5 events and 3 due, slots 2 to 4 are sent.
                if (real_count > _dataCountAcceleroMeter) {
                    ACCELERO_CNT_repeat = (real_count - _dataCountAcceleroMeter);//일단 여기서 read count는 그냥 다복사한다.

                    for (int i = 0; i < ACCELERO_CNT_repeat; i++) {
                        xx[_dataCountAcceleroMeter + i] = xx_snap;
                        yy[_dataCountAcceleroMeter + i] = yy_snap;
                        zz[_dataCountAcceleroMeter + i] = zz_snap;
                    }
                    ACCELERO_CNT_repeat = 0;//반복할 카운트이기때문에 0으로 변경시켜줌..
                } else if (real_count < _dataCountAcceleroMeter) {
                    ACCELERO_CNT_repeat = _dataCountAcceleroMeter - real_count;
                }


                if (real_count > _dataCountLight) {
                    LIGHT_CNT_repeat = (real_count - _dataCountLight);
                    for (int i = 0; i < LIGHT_CNT_repeat; i++) {
                        light[_dataCountLight + i] = light_snap;
                    }
                    LIGHT_CNT_repeat = 0;
                } else if (real_count < _dataCountLight) {
                    LIGHT_CNT_repeat = _dataCountLight - real_count;
                }


                if (real_count > _dataCountGyroScope) {
                    GYRO_CNT_repeat = (real_count - _dataCountGyroScope);
                    for (int i = 0; i < GYRO_CNT_repeat; i++) {
                        gyro_xx[_dataCountGyroScope + i] = gyro_xx_snap;
                        gyro_yy[_dataCountGyroScope + i] = gyro_yy_snap;
                        gyro_zz[_dataCountGyroScope + i] = gyro_zz_snap;
                    }
                    GYRO_CNT_repeat = 0;
                } else if (real_count < _dataCountGyroScope) {
                    GYRO_CNT_repeat = _dataCountGyroScope - real_count;
                }


                // A message is built only when at least one sample is due.
                if (real_count > 0) {
                    // Byte counts per channel: channels 0 and 2 use 12 bytes per sample, channels
                    // 1 and 3 use 4. The run maps channel 0 to the accelerometer, 1 to light and 2
                    // to the gyroscope regardless of Reserved4, unlike snapshots.
                    if (mdescrun.ChannelEnable[0] == 1) {
                        real_CNT = real_count * 12;
                        buffer_data.putInt(real_CNT);
                    } else buffer_data.putInt(0);
                    if (mdescrun.ChannelEnable[1] == 1) {
                        real_CNT = real_count * 4;
                        buffer_data.putInt(real_CNT);
                    } else buffer_data.putInt(0);
                    if (mdescrun.ChannelEnable[2] == 1) {
                        real_CNT = real_count * 12;
                        buffer_data.putInt(real_CNT);
                    } else buffer_data.putInt(0);
                    if (mdescrun.ChannelEnable[3] == 1) {
                        real_CNT = real_count * 4;
                        buffer_data.putInt(real_CNT);
                    } else buffer_data.putInt(0);

                    // Time at the start of this batch, followed by the sample data of each enabled
                    // channel in channel order.
                    buffer_data.putInt(measureRealtime);
                    int validData_size = 0;

                    if (mdescrun.ChannelEnable[0] == 1) {//accele
                        for (int i = 0; i < real_count; i++) {
                            int _xx, _yy, _zz;
                            // Each value is scaled by 1000, rounded to an int and written
                            // little-endian, matching the snapshot encoding.
                            _xx = (int) Math.round(xx[ACCELERO_CNT_repeat + i] * 1000);
                            _yy = (int) Math.round(yy[ACCELERO_CNT_repeat + i] * 1000);
                            _zz = (int) Math.round(zz[ACCELERO_CNT_repeat + i] * 1000);
                            buffer_data.putInt(_xx);
                            buffer_data.putInt(_yy);
                            buffer_data.putInt(_zz);

                            validData_size += 3 * 4;
                        }
                    }
                    if (mdescrun.ChannelEnable[1] == 1) {  //light
                        for (int i = 0; i < real_count; i++) {
                            int _light;
                            _light = (int) Math.round(light[LIGHT_CNT_repeat + i] * 1000);
                            buffer_data.putInt(_light);
                            validData_size += 1 * 4;
                        }
                    }

                    if (mdescrun.ChannelEnable[2] == 1) {//gyro
                        for (int i = 0; i < real_count; i++) {
                            int _gyro_xx, _gyro_yy, _gyro_zz;
                            _gyro_xx = (int) Math.round(gyro_xx[GYRO_CNT_repeat + i] * 1000);
                            _gyro_yy = (int) Math.round(gyro_yy[GYRO_CNT_repeat + i] * 1000);
                            _gyro_zz = (int) Math.round(gyro_zz[GYRO_CNT_repeat + i] * 1000);
                            buffer_data.putInt(_gyro_xx);
                            buffer_data.putInt(_gyro_yy);
                            buffer_data.putInt(_gyro_zz);
                            validData_size += 3 * 4;
                        }
                    }
                    SMBLMessage sentstruct;
                    // 채널별 크기 4개 + measureRealtime 1개
                    sentstruct = SMBLMessage.createMessage(SMBLInterface.MTSYNC_CMD_RUN_READ_BYTE_VARIABLE_ACK, buffer_data.array(), 0,
                            validData_size + 4 * 4 + 4);
                    pushSendQueue(sentstruct.getBuffer());
                    // Time advances by whole sample periods rather than by the measured gap, and
                    // the send clock moves to now, so rounding error does not accumulate in the
                    // sample count.
                    measureRealtime += (measureinterval_ms * real_count);
                    measure_send_time_ms = currentTime;


                    // Counters restart so the next batch's events fill the histories from slot 0.
                    _dataCountAcceleroMeter = 0;
                    _dataCountLight = 0;
                    _dataCountGyroScope = 0;
                }
            }

            @Override
            public void onFinish () {
            }
        };

        // Reset before the timer starts so the first run message carries time 0.
        measureRealtime = 0;
        measureTimer.start();
    }

    /**
     * Only cancels the ticks; the timer object stays until measurestart replaces it, and with no
     * timer this does nothing.
     */
    private void measurestop () {
        if (measureTimer != null) {
            measureTimer.cancel();
        }
    }
}
