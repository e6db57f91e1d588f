/*
 * Stand-in for an SMBL interface device (a Bluetooth linker, a USB or a TCP interface with sensors
 * on its four channels), which this machine lacks. It answers the SMBLMessage frames that
 * SMBLInterface sends, the way SMBLInternalDevice answers them in-process; written from the app's
 * own protocol code (SMBLInterface, SMBLMessage and the I2C descriptors) for the start command and
 * the tests. Not part of the app.
 */
package host;

import com.welsano.I2C_IoTimeEventDesc;
import com.welsano.I2C_ReadWriteSimpleDesc;
import com.welsano.SMBLMessage;
import com.welsano.enums.BluetoothType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * One interface device. Each channel may hold a sensor, which sits at an I2C address and answers
 * from its registers: word address 0 holds the sensor's ID (what the scan list of SMBLSensors.xml
 * detects), word address 1 + u the raw value of unit u. A raw value is the value set with
 * setValues times the sensor's scale for its range, as a 32-bit integer; the catalogue's
 * calibration for that range divides it again. The MBL range command "S{21,r0,r1,r2}" (ranges
 * from 1, for channels 0 to 2) sets the ranges; "S{22,ch,1}" (channels from 1) takes a user
 * calibration point of the sensor, "S{22,ch,0}" clears its points.
 * <p>
 * Frames from the app go to receive(); the replies and the run data come out in order, through
 * read() (USB bulk IN) or the stream that serve() or listen() joins the device to.
 */
public class StandInInterfaceDevice {
    /** The firmware date every kind reports unless setFirmware changes it. */
    public static final int DEFAULT_FIRMWARE = 20221125;

    private static final int CONNECT_QUERY = 0x10000000;
    private static final int CONNECT_OK = 0x10000001;
    private static final int SNAPSHOT_READ = 0x10000006;
    private static final int SNAPSHOT_WRITE = 0x10000008;
    private static final int SNAPSHOT_WRITE_ACK = 0x10000009;
    private static final int RUN = 0x1000000A;
    private static final int RUN_ACK = 0x1000000B;
    private static final int STOP = 0x1000000E;
    private static final int STOP_ACK = 0x1000000F;
    private static final int SENSOR_STATUS = 0x10000011;
    private static final int SENSOR_STATUS_ACK = 0x10000012;
    private static final int FIRMWARE_INIT = 0x1000001B;
    private static final int FIRMWARE_INIT_ACK = 0x1000001C;
    private static final int FIRMWARE_END = 0x1000001D;
    private static final int FIRMWARE_END_ACK = 0x1000001E;
    private static final int FIRMWARE_WRITE = 0x1000001F;
    private static final int FIRMWARE_WRITE_ACK = 0x10000020;
    private static final int VERSION = 0x10000027;
    private static final int VERSION_ACK = 0x10000028;
    private static final int SNAPSHOT_FAIL = 0x12003000;
    private static final int SNAPSHOT_DATA = 0x12003001;
    private static final int RUN_DATA = 0x12003002;
    private static final int PLUG_CHECK = 0x12004000;
    private static final int PLUG_CHECK_ACK = 0x12004001;
    private static final int INNER_SELECT = 0x14000120;
    private static final int INNER_SELECT_ACK = 0x14000121;
    private static final int SNAPSHOT_REPEAT = 0x15000011;
    private static final int I2C_READ = 0x15A00001;
    private static final int I2C_WRITE = 0x15A00002;
    private static final int I2C_READ_ACK = 0x15A00010;
    private static final int I2C_WRITE_ACK = 0x15A00020;
    private static final int I2C_WRITE_NAK = 0x15B00001;
    private static final int I2C_READ_NAK = 0x15B00020;
    private static final int MBL_TEXT = 0x16000001;
    private static final int CHECKSUM_ERROR = 0x44000013;

    /** A register read request (RWData[0]) that sends the word address in RWData[1]. */
    private static final byte READ_ADDRESS = (byte) 0x89;
    private static final byte READ_KTYPE_ADDRESS = (byte) 0x4B;
    /** Run data goes out at most this often; samples due in between share one frame. */
    private static final int RUN_FRAME_MS = 50;

    /** A sensor on one channel. */
    public static final class Sensor {
        public final String name;
        public final int address;
        public final int id;
        /** Raw units per value, one per range. */
        private final double[] scales;
        private final double[] values;
        private int range;
        /** The points the linker calibrates the sensor to (S{22}), and the raw values taken at each: point to value. */
        private double[] points = {};
        private final TreeMap<Double, Double> calibration = new TreeMap<>();

        public Sensor(String name, int address, int id, int units, double... scales) {
            this.name = name;
            this.address = address;
            this.id = id;
            this.scales = scales;
            this.values = new double[units];
        }

        synchronized int register(int wordAddress) {
            if (wordAddress == 0) {
                return id;
            }
            int unit = wordAddress - 1;
            return unit < values.length ? (int) Math.round(calibrated(values[unit]) * scales[range]) : 0;
        }

        /** The points (in values) a user calibration may take, such as the buffer solutions of a pH sensor. */
        public Sensor calibrationPoints(double... points) {
            this.points = points;
            return this;
        }

        /**
         * S{22,ch,1}: the point nearest the value the sensor now shows becomes what it shows for
         * its raw value; S{22,ch,0}: the calibration is cleared.
         */
        synchronized void calibrate(boolean take) {
            if (!take) {
                calibration.clear();
                return;
            }
            double shown = calibrated(values[0]);
            Double nearest = null;
            for (double point : points) {
                nearest = nearest == null || Math.abs(point - shown) < Math.abs(nearest - shown) ? point : nearest;
            }
            if (nearest != null) {
                calibration.put(nearest, values[0]);
            }
        }

        /** One point shifts the values, more give the straight line that fits them best. */
        private double calibrated(double value) {
            int n = calibration.size();
            double sx = 0, sy = 0, sxx = 0, sxy = 0;
            for (Map.Entry<Double, Double> taken : calibration.entrySet()) {
                sx += taken.getValue();
                sy += taken.getKey();
                sxx += taken.getValue() * taken.getValue();
                sxy += taken.getValue() * taken.getKey();
            }
            double slope = n < 2 ? 1 : (n * sxy - sx * sy) / (n * sxx - sx * sx);
            return n == 0 ? value : (sy - slope * sx) / n + slope * value;
        }

        synchronized void setRange(int index) {
            if (index >= 0 && index < scales.length) {
                range = index;
            }
        }
    }

    private final BluetoothType mKind;
    private final Sensor[] mSensors = new Sensor[4];
    private volatile int mFirmware = DEFAULT_FIRMWARE;
    private volatile boolean mMute;

    private final LinkedBlockingQueue<byte[]> mOutput = new LinkedBlockingQueue<>();
    private byte[] mPending;
    private int mPendingPos;
    private final ByteArrayOutputStream mInput = new ByteArrayOutputStream();

    private I2C_IoTimeEventDesc mLastSnapshot;
    private Run mRun;
    private Link mLink;
    private ServerSocket mServer;

    private int mFirmwareSide;
    private ByteArrayOutputStream mFirmwareBlocks;
    private byte[] mFirmwareImage;
    private final List<String> mMblCommands = new ArrayList<>();

    /**
     * kind picks the version numbering SMBLInterface.getFirmwareVer decodes: a FreeLinker2 reports
     * 400000000 + firmware, a MAX CUBE TAB PLUS 500000000 +, a sensor box 200000000 +, a smart cart
     * 600000000 +, a KD weather station 700000000 +, the others the firmware date alone.
     */
    public StandInInterfaceDevice(BluetoothType kind) {
        mKind = kind;
    }

    /**
     * The sensors the start command's devices present, all on the MBL port (address 0x22) that
     * the FreeLinker family scans: A a light sensor (lx x 10, x 1 or x 0.1 by range), B a voltage
     * sensor (mV), C a pH sensor (pH x 1000, calibrated with buffers of pH 4, 7 and 10), D a
     * photogate (its gate state 0/1, or a time in microseconds). Their IDs are their
     * SENSOR_ID_CODE values. Smart carts and weather stations scan address 0x75 only, so they find
     * none of these.
     */
    public static StandInInterfaceDevice withLabSensors(BluetoothType kind) {
        StandInInterfaceDevice device = new StandInInterfaceDevice(kind);
        device.setSensor(0, labSensor("light"));
        device.setSensor(1, labSensor("voltage"));
        device.setSensor(2, labSensor("pH"));
        device.setSensor(3, labSensor("photogate"));
        return device;
    }

    /**
     * A lab sensor by name: light, voltage, pH, photogate as withLabSensors describes them, or
     * pressure (kPa x 10000, the ID of MBL_PRESSURE_032), or null.
     */
    public static Sensor labSensor(String name) {
        switch (name) {
        case "light":
            return new Sensor("light", 0x22, 133, 1, 10, 1, 0.1);
        case "voltage":
            return new Sensor("voltage", 0x22, 100, 1, 1000);
        case "pH":
            return new Sensor("pH", 0x22, 105, 1, 1000).calibrationPoints(4, 7, 10);
        case "photogate":
            return new Sensor("photogate", 0x22, 123, 1, 1);
        case "pressure":
            return new Sensor("pressure", 0x22, 132, 1, 10000);
        default:
            return null;
        }
    }

    /** Plugs a sensor into channel ch (0-3), or unplugs it with null. */
    public synchronized void setSensor(int ch, Sensor sensor) {
        mSensors[ch] = sensor;
    }

    public synchronized Sensor getSensor(int ch) {
        return mSensors[ch];
    }

    /** The values (one per unit) the sensor of channel ch measures from now on. */
    public void setValues(int ch, double... values) {
        Sensor sensor = getSensor(ch);
        if (sensor == null) {
            throw new IllegalArgumentException("no sensor on channel " + ch);
        }
        synchronized (sensor) {
            if (values.length != sensor.values.length) {
                throw new IllegalArgumentException(sensor.name + " takes " + sensor.values.length + " value(s)");
            }
            System.arraycopy(values, 0, sensor.values, 0, values.length);
        }
    }

    public void setFirmware(int firmware) {
        mFirmware = firmware;
    }

    /** The side a firmware update init reports: 0 takes the first image, 1 the second. */
    public void setFirmwareSide(int side) {
        mFirmwareSide = side;
    }

    /** A muted device reads what it is sent but answers nothing, as one that hangs. */
    public void setMute(boolean mute) {
        mMute = mute;
    }

    public int getVersion() {
        switch (mKind) {
        case FREELINKER2:
            return 400000000 + mFirmware;
        case MAX_CUBE_TAB_PLUS:
            return 500000000 + mFirmware;
        case SENSORBOX:
            return 200000000 + mFirmware;
        case SMARTCART:
            return 600000000 + mFirmware;
        case KD_WEATHER:
            return 700000000 + mFirmware;
        default:
            return mFirmware;
        }
    }

    /** The firmware image of the last update the device accepted (end message, checksum right), else null. */
    public synchronized byte[] getFirmwareImage() {
        return mFirmwareImage;
    }

    /** The MBL text commands received, in order, as sent (lower case). */
    public synchronized List<String> getMblCommands() {
        return new ArrayList<>(mMblCommands);
    }

    // ---- bytes from the app ----

    /** Takes bytes the app sent; every whole frame among them is answered. */
    public void receive(byte[] buffer, int offset, int length) {
        List<byte[]> frames = new ArrayList<>();
        synchronized (mInput) {
            mInput.write(buffer, offset, length);
            byte[] data = mInput.toByteArray();
            int pos = 0;
            while (data.length - pos >= SMBLMessage.HEADER_SIZE) {
                int payload = ByteBuffer.wrap(data, pos + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (payload < 0 || payload > SMBLMessage.MAX_PAYLOAD_SIZE) {
                    pos++; // no frame starts here
                    continue;
                }
                if (data.length - pos < SMBLMessage.HEADER_SIZE + payload) {
                    break;
                }
                frames.add(Arrays.copyOfRange(data, pos, pos + SMBLMessage.HEADER_SIZE + payload));
                pos += SMBLMessage.HEADER_SIZE + payload;
            }
            mInput.reset();
            mInput.write(data, pos, data.length - pos);
        }
        for (byte[] frame : frames) {
            SMBLMessage msg = SMBLMessage.parsePacket(frame, frame.length);
            if (msg == null) {
                ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
                int sum = 0;
                for (int i = 0; i < frame.length; i++) {
                    sum += (i >= 8 && i < 12) ? 0 : frame[i] & 0xFF;
                }
                reply(CHECKSUM_ERROR, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(header.getInt(8)).putInt(sum).array());
            } else {
                handle(msg);
            }
        }
    }

    private void handle(SMBLMessage msg) {
        ByteBuffer buffer = msg.getBuffer();
        switch (msg.getCommand()) {
        case CONNECT_QUERY:
            reply(CONNECT_OK, null);
            break;
        case VERSION:
            reply(VERSION_ACK, intBytes(getVersion()));
            break;
        case SENSOR_STATUS:
            reply(SENSOR_STATUS_ACK, intBytes(sensorStatus()));
            break;
        case PLUG_CHECK:
            reply(PLUG_CHECK_ACK, null);
            break;
        case SNAPSHOT_WRITE:
            reply(SNAPSHOT_WRITE_ACK, null);
            break;
        case INNER_SELECT:
            reply(INNER_SELECT_ACK, null);
            break;
        case I2C_READ:
            readRegister(buffer);
            break;
        case I2C_WRITE: {
            I2C_ReadWriteSimpleDesc desc = new I2C_ReadWriteSimpleDesc();
            desc.DeserializeData(buffer, SMBLMessage.HEADER_SIZE);
            reply(sensorAt(desc.Channel, desc.SlaveAddr & 0xFF) != null ? I2C_WRITE_ACK : I2C_WRITE_NAK, null);
            break;
        }
        case SNAPSHOT_READ:
        case SNAPSHOT_REPEAT: {
            I2C_IoTimeEventDesc desc;
            synchronized (this) {
                // The short repeat reuses the descriptor of the last full request.
                if (msg.getCommand() == SNAPSHOT_READ || mLastSnapshot == null) {
                    mLastSnapshot = new I2C_IoTimeEventDesc();
                    mLastSnapshot.DeserializeData(buffer, SMBLMessage.HEADER_SIZE);
                }
                desc = mLastSnapshot;
            }
            snapshot(desc);
            break;
        }
        case RUN: {
            I2C_IoTimeEventDesc desc = new I2C_IoTimeEventDesc();
            desc.DeserializeData(buffer, SMBLMessage.HEADER_SIZE);
            reply(RUN_ACK, null);
            startRun(desc);
            break;
        }
        case STOP:
            stopRun();
            reply(STOP_ACK, null);
            break;
        case FIRMWARE_INIT:
            synchronized (this) {
                mFirmwareBlocks = new ByteArrayOutputStream();
                mFirmwareImage = null;
            }
            reply(FIRMWARE_INIT_ACK, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(mFirmwareSide).putInt(0).array());
            break;
        case FIRMWARE_WRITE:
            if (writeFirmwareBlock(buffer, msg.length() - SMBLMessage.HEADER_SIZE)) {
                reply(FIRMWARE_WRITE_ACK, null);
            }
            break;
        case FIRMWARE_END:
            if (endFirmware(buffer.getInt(16), buffer.getInt(20))) {
                reply(FIRMWARE_END_ACK, null);
            }
            break;
        case MBL_TEXT: {
            byte[] text = Arrays.copyOfRange(msg.getByteArray(), SMBLMessage.HEADER_SIZE, msg.length());
            int end = 0;
            while (end < text.length && text[end] != 0) {
                end++;
            }
            String command = new String(text, 0, end, StandardCharsets.US_ASCII);
            synchronized (this) {
                mMblCommands.add(command);
            }
            if (command.startsWith("s{21,") && command.endsWith("}")) {
                String[] ranges = command.substring(5, command.length() - 1).split(",");
                for (int ch = 0; ch < Math.min(3, ranges.length); ch++) {
                    Sensor sensor = getSensor(ch);
                    if (sensor != null && ranges[ch].trim().matches("[0-9]+")) {
                        sensor.setRange(Integer.parseInt(ranges[ch].trim()) - 1);
                    }
                }
            }
            if (command.matches("s\\{22,[1-4],[01]\\}")) {
                Sensor sensor = getSensor(command.charAt(5) - '1');
                if (sensor != null) {
                    sensor.calibrate(command.charAt(7) == '1');
                }
            }
            break;
        }
        default:
            // A command this device does not know gets no answer.
            break;
        }
    }

    /** Bit i: a sensor on channel i, bit 16 + i: that sensor is powered. */
    private synchronized int sensorStatus() {
        int status = 0;
        for (int ch = 0; ch < 4; ch++) {
            if (mSensors[ch] != null) {
                status |= (1 << ch) | (1 << (16 + ch));
            }
        }
        return status;
    }

    private synchronized Sensor sensorAt(int ch, int address) {
        if (ch < 0 || ch >= 4 || mSensors[ch] == null || mSensors[ch].address != address) {
            return null;
        }
        return mSensors[ch];
    }

    /** A short I2C read: the register bytes, little-endian, in RWData; a NAK when no sensor answers. */
    private void readRegister(ByteBuffer buffer) {
        I2C_ReadWriteSimpleDesc desc = new I2C_ReadWriteSimpleDesc();
        desc.DeserializeData(buffer, SMBLMessage.HEADER_SIZE);
        Sensor sensor = sensorAt(desc.Channel, desc.SlaveAddr & 0xFF);
        if (sensor == null) {
            reply(I2C_READ_NAK, null);
            return;
        }
        boolean addressed = desc.RWData[0] == READ_ADDRESS || desc.RWData[0] == READ_KTYPE_ADDRESS;
        int value = sensor.register(addressed ? desc.RWData[1] & 0xFF : 0);
        Arrays.fill(desc.RWData, (byte) 0);
        int count = Math.min(desc.RWCount & 0xFF, desc.RWData.length);
        for (int i = 0; i < Math.min(count, 4); i++) {
            desc.RWData[i] = (byte) (value >> (8 * i));
        }
        reply(I2C_READ_ACK, desc.serializeData());
    }

    /**
     * The values of one read of every enabled channel whose sensor answers at the channel's
     * address: 4 ints of bytes per channel, then each channel's fields (width IIC_Bnum: 0 = an int
     * little-endian, 1..4 = that many bytes big-endian), as SMBLInterface.ProcessPacket reads them.
     */
    private void snapshot(I2C_IoTimeEventDesc desc) {
        ByteBuffer data = ByteBuffer.allocate(SMBLMessage.MAX_PAYLOAD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        data.position(16);
        boolean any = false;
        for (int ch = 0; ch < 4; ch++) {
            Sensor sensor = desc.ChannelEnable[ch] == 1 ? sensorAt(ch, desc.SlaveAddr[ch] & 0xFF) : null;
            if (sensor == null) {
                continue;
            }
            int start = data.position();
            putSample(data, desc, ch, sensor);
            data.putInt(ch * 4, data.position() - start);
            any = true;
        }
        if (any) {
            reply(SNAPSHOT_DATA, Arrays.copyOf(data.array(), data.position()));
        } else {
            reply(SNAPSHOT_FAIL, null);
        }
    }

    private static int fieldWidth(I2C_IoTimeEventDesc desc, int ch) {
        return desc.IIC_Bnum[ch] == 0 ? 4 : desc.IIC_Bnum[ch];
    }

    /** One sample of channel ch: MultiCount fields, one per word address. */
    private static void putSample(ByteBuffer data, I2C_IoTimeEventDesc desc, int ch, Sensor sensor) {
        for (int unit = 0; unit < desc.MultiCount[ch]; unit++) {
            int value = sensor.register(desc.WordAddr[ch * 8 + unit] & 0xFF) & desc.DataBitMask[ch * 8 + unit];
            if (desc.IIC_Bnum[ch] == 0) {
                data.putInt(value);
            } else {
                for (int i = fieldWidth(desc, ch) - 1; i >= 0; i--) {
                    data.put((byte) (value >> (8 * i)));
                }
            }
        }
    }

    // ---- run ----

    private synchronized void startRun(I2C_IoTimeEventDesc desc) {
        if (mRun != null) {
            mRun.finish();
        }
        mRun = new Run(desc);
        mRun.start();
    }

    private synchronized void stopRun() {
        if (mRun != null) {
            mRun.finish();
            mRun = null;
        }
    }

    /**
     * A run: one sample per TimeInterval_US from the start, sent as run data frames (4 ints of
     * bytes per channel, the running time in ms of the frame's first sample, then each channel's
     * samples), until stopped or ReadWriteCount samples are sent.
     */
    private final class Run extends Thread {
        private final I2C_IoTimeEventDesc mDesc;
        private volatile boolean mFinished;

        Run(I2C_IoTimeEventDesc desc) {
            super("stand-in run");
            setDaemon(true);
            mDesc = desc;
        }

        void finish() {
            mFinished = true;
            interrupt();
        }

        @Override
        public void run() {
            long interval = Math.max(1, mDesc.TimeInterval_US);
            long start = System.nanoTime();
            long sent = 0;
            int sampleBytes = 0;
            for (int ch = 0; ch < 4; ch++) {
                if (mDesc.ChannelEnable[ch] == 1) {
                    sampleBytes += mDesc.MultiCount[ch] * fieldWidth(mDesc, ch);
                }
            }
            int perFrame = Math.max(1, (SMBLMessage.MAX_PAYLOAD_SIZE - 20) / Math.max(1, sampleBytes));
            while (!mFinished && sent < mDesc.ReadWriteCount) {
                try {
                    Thread.sleep(Math.max(RUN_FRAME_MS, interval / 1000));
                } catch (InterruptedException e) {
                    return;
                }
                long due = Math.min(mDesc.ReadWriteCount, (System.nanoTime() - start) / 1000 / interval + 1);
                while (!mFinished && sent < due) {
                    int count = (int) Math.min(perFrame, due - sent);
                    sendFrame(sent, count, interval);
                    sent += count;
                }
            }
        }

        private void sendFrame(long first, int count, long interval) {
            ByteBuffer data = ByteBuffer.allocate(SMBLMessage.MAX_PAYLOAD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            data.putInt(16, (int) (first * interval / 1000));
            data.position(20);
            for (int ch = 0; ch < 4; ch++) {
                Sensor sensor = mDesc.ChannelEnable[ch] == 1 ? sensorAt(ch, mDesc.SlaveAddr[ch] & 0xFF) : null;
                if (sensor == null) {
                    continue;
                }
                int start = data.position();
                for (int i = 0; i < count; i++) {
                    putSample(data, mDesc, ch, sensor);
                }
                data.putInt(ch * 4, data.position() - start);
            }
            reply(RUN_DATA, Arrays.copyOf(data.array(), data.position()));
        }
    }

    // ---- firmware ----

    /** A block: its number, its size and its bytes; they go at number x size of the image. */
    private synchronized boolean writeFirmwareBlock(ByteBuffer buffer, int payloadLength) {
        if (mFirmwareBlocks == null || payloadLength < 8) {
            return false;
        }
        int number = buffer.getInt(12);
        int size = buffer.getInt(16);
        if (size != payloadLength - 8 || number < 0) {
            return false;
        }
        byte[] image = mFirmwareBlocks.toByteArray();
        if (image.length < (number + 1) * size) {
            image = Arrays.copyOf(image, (number + 1) * size);
        }
        System.arraycopy(buffer.array(), 20, image, number * size, size);
        mFirmwareBlocks.reset();
        mFirmwareBlocks.write(image, 0, image.length);
        return true;
    }

    /** The end message: the image is the first size bytes, accepted when their byte sum is checksum. */
    private synchronized boolean endFirmware(int checksum, int size) {
        if (mFirmwareBlocks == null || size < 0 || size > mFirmwareBlocks.size()) {
            return false;
        }
        byte[] image = Arrays.copyOf(mFirmwareBlocks.toByteArray(), size);
        int sum = 0;
        for (byte b : image) {
            sum += b & 0xFF;
        }
        if (sum != checksum) {
            return false;
        }
        mFirmwareImage = image;
        mFirmwareBlocks = null;
        return true;
    }

    // ---- bytes to the app ----

    private void reply(int command, byte[] payload) {
        if (mMute) {
            return;
        }
        SMBLMessage msg = SMBLMessage.createMessage(command, payload, 0, payload == null ? 0 : payload.length);
        mOutput.add(Arrays.copyOf(msg.getByteArray(), msg.length()));
    }

    private static byte[] intBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /**
     * Copies at most length bytes of the device's output into buffer, waiting up to timeoutMs for
     * some (a USB bulk IN transfer).
     *
     * @return the bytes copied, or -1 when none came in time
     */
    public int read(byte[] buffer, int offset, int length, long timeoutMs) {
        synchronized (mOutput) {
            try {
                if (mPending == null) {
                    mPending = mOutput.poll(timeoutMs, TimeUnit.MILLISECONDS);
                    mPendingPos = 0;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (mPending == null) {
                return -1;
            }
            int count = Math.min(length, mPending.length - mPendingPos);
            System.arraycopy(mPending, mPendingPos, buffer, offset, count);
            mPendingPos += count;
            if (mPendingPos == mPending.length) {
                mPending = null;
            }
            return count;
        }
    }

    /**
     * Joins the device to a link: what the app writes arrives on fromApp, the answers go to toApp.
     * A previous link ends. poll reads fromApp only when bytes are available (pipes, which fail a
     * blocked read once their writing thread ends); linkClosed, when not null, ends the link once
     * it is true (a socket closed without closing its streams).
     */
    public synchronized void serve(InputStream fromApp, OutputStream toApp, boolean poll, BooleanSupplier linkClosed) {
        if (mLink != null) {
            mLink.end();
        }
        stopRun();
        mOutput.clear();
        synchronized (mOutput) {
            mPending = null;
        }
        synchronized (mInput) {
            mInput.reset();
        }
        mLink = new Link(fromApp, toApp, poll, linkClosed);
        mLink.start();
    }

    /** Listens on the loopback port and serves each connection made to it, the latest one. */
    public synchronized int listen(int port) throws IOException {
        mServer = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        final ServerSocket server = mServer;
        Thread accept = new Thread("stand-in tcp accept") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        serve(socket.getInputStream(), socket.getOutputStream(), false, null);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return mServer.getLocalPort();
    }

    /** Ends the link and stops listening. */
    public synchronized void close() {
        stopRun();
        if (mLink != null) {
            mLink.end();
            mLink = null;
        }
        if (mServer != null) {
            try {
                mServer.close();
            } catch (IOException e) {
                // closing anyway
            }
            mServer = null;
        }
    }

    /** One stream link: a thread reading the app's bytes and one writing the answers. */
    private final class Link {
        private final InputStream mIn;
        private final OutputStream mOut;
        private final boolean mPoll;
        private final BooleanSupplier mClosed;
        private volatile boolean mEnded;
        private final Thread mReader = new Thread("stand-in link reader") {
            @Override
            public void run() {
                readLoop();
            }
        };
        private final Thread mWriter = new Thread("stand-in link writer") {
            @Override
            public void run() {
                writeLoop();
            }
        };

        Link(InputStream in, OutputStream out, boolean poll, BooleanSupplier closed) {
            mIn = in;
            mOut = out;
            mPoll = poll;
            mClosed = closed;
            mReader.setDaemon(true);
            mWriter.setDaemon(true);
        }

        void start() {
            mReader.start();
            mWriter.start();
        }

        void end() {
            if (mEnded) {
                return;
            }
            mEnded = true;
            mWriter.interrupt();
            try {
                mOut.close();
            } catch (IOException e) {
                // the app's side may be gone already
            }
            try {
                mIn.close();
            } catch (IOException e) {
                // the app's side may be gone already
            }
        }

        private void readLoop() {
            byte[] buffer = new byte[4096];
            try {
                while (!mEnded) {
                    if (mClosed != null && mClosed.getAsBoolean()) {
                        break;
                    }
                    if (mPoll && mIn.available() == 0) {
                        Thread.sleep(2);
                        continue;
                    }
                    int count = mIn.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    receive(buffer, 0, count);
                }
            } catch (IOException | InterruptedException e) {
                // the link is gone
            }
            synchronized (StandInInterfaceDevice.this) {
                if (mLink == this) {
                    stopRun();
                }
            }
            end();
        }

        private void writeLoop() {
            try {
                while (!mEnded) {
                    byte[] frame = mOutput.poll(100, TimeUnit.MILLISECONDS);
                    if (frame != null) {
                        mOut.write(frame);
                        mOut.flush();
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the link is gone
            }
        }
    }
}
