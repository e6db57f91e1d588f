/*
 * Stand-in for a wireless sensor (the radio end of the app's WirelessDevice), which this machine
 * lacks: a small replacement written from the app's own protocol code (WirelessSensorMessage,
 * WirelessConnection, WirelessDevice) for the start command and the tests. It speaks the 20-byte
 * "{{" Base64 "}}" frames over any byte link: whoever plays the radio feeds it what the app sent
 * (receive) and delivers what it answers (Link), over an RFCOMM socket or as GATT notifications.
 * Not part of the app.
 */
package host;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * One wireless sensor of a kind named by its wlname (the first six characters of the name it
 * reports). Requests: 'N' name, 'V' firmware version, 'S' snapshot, 'M' measure (big-endian short
 * interval in ms at bytes 1-2, 0 stops; values then come every interval), 'P' user setup (two
 * big-endian ints), 'C' user calibration (big-endian float), 'X' reset of the user calibration. Replies carry their data in
 * bytes 2..10, values little-endian; byte 11 of every frame is the byte sum of bytes 0..10, and a
 * frame whose sum differs is dropped, as the app drops it.
 */
public class StandInWirelessSensor {
	/** The frame body before Base64: command, data 1..10, checksum. */
	private static final int BODY_SIZE = 12;
	private static final int FRAME_SIZE = 20;

	/**
	 * The kinds presented, in the layouts WirelessConnection.SetSensorConnect reads: unit count, and
	 * for int16 kinds the value of one step (the catalogue's calibration undoes it); float32 kinds
	 * send the value itself.
	 */
	private static final Object[][] KINDS = {
			{"wl100t", 1, 0.0},
			{"wl101v", 1, 0.0},
			{"wl106m", 1, 0.0},
			{"wl117h", 2, 0.1},
	};

	/** The wlnames of the kinds presented. */
	public static final List<String> WLNAMES = Arrays.stream(KINDS).map(k -> (String) k[0]).collect(Collectors.toList());

	public interface Link {
		/** Sends one frame to the app. */
		void send(byte[] frame) throws IOException;
	}

	private final String mName;
	private final String mVersion;
	private final int mUnits;
	/** 0 for float32 values, else the step of the int16 values. */
	private final double mStep;
	private final double[] mValues;
	private final LinkedBlockingQueue<byte[]> mInput = new LinkedBlockingQueue<>();
	private final byte[] mPending = new byte[1024];
	private int mPendingCount;
	private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "StandInWirelessSensor");
		thread.setDaemon(true);
		return thread;
	});
	private ScheduledFuture<?> mMeasure;
	private int mMeasureIntervalMs;
	private volatile Link mLink;

	private Float mUserCalibration;

	/**
	 * @param name    the name it reports, starting with a wlname of KINDS (at most 9 characters)
	 * @param version the firmware version it reports, e.g. "v114" (the app drops the first character)
	 */
	public StandInWirelessSensor(String name, String version) {
		Object[] kind = null;
		for (Object[] k : KINDS) {
			if (name.length() >= 6 && name.substring(0, 6).equals(k[0])) {
				kind = k;
			}
		}
		if (kind == null || name.length() > 9) {
			throw new IllegalArgumentException("no wireless sensor kind for \"" + name + "\"; kinds: " + WLNAMES);
		}
		mName = name;
		mVersion = version;
		mUnits = (Integer) kind[1];
		mStep = (Double) kind[2];
		mValues = new double[mUnits];
	}

	/** The values in the sensor's units, one per unit; they hold until the next change. */
	public synchronized void setValues(double... values) {
		if (values.length != mUnits) {
			throw new IllegalArgumentException(mName + " has " + mUnits + " value(s)");
		}
		System.arraycopy(values, 0, mValues, 0, mUnits);
	}

	/** Answers on link: the classic link writes to the app's socket, the BLE link notifies. */
	public void serve(Link link) {
		mLink = link;
	}

	/** Bytes the app sent; they are answered on the sensor's own thread, as a radio would. */
	public void receive(byte[] data, int off, int len) {
		byte[] copy = new byte[len];
		System.arraycopy(data, off, copy, 0, len);
		mInput.add(copy);
		mTimer.execute(this::work);
	}

	/** The link is gone: the measurement stops and nothing more is sent. */
	public synchronized void close() {
		mLink = null;
		stopMeasure();
	}

	/** The user calibration in force, or null when none was set or it was reset. */
	public synchronized Float userCalibration() {
		return mUserCalibration;
	}

	/** Finds whole frames in what arrived; anything before a "{{" (the app's keep-alive zeros) is skipped. */
	private synchronized void work() {
		for (byte[] chunk; (chunk = mInput.poll()) != null; ) {
			int len = Math.min(chunk.length, mPending.length - mPendingCount);
			System.arraycopy(chunk, 0, mPending, mPendingCount, len);
			mPendingCount += len;
		}
		int start = 0;
		while (true) {
			int stx = find(start, (byte) '{');
			if (stx < 0) {
				// A lone '{' at the end may start a frame whose rest comes later.
				start = mPendingCount > 0 && mPending[mPendingCount - 1] == '{' ? mPendingCount - 1 : mPendingCount;
				break;
			}
			if (mPendingCount - stx < FRAME_SIZE) {
				start = stx;
				break;
			}
			if (mPending[stx + FRAME_SIZE - 2] == '}' && mPending[stx + FRAME_SIZE - 1] == '}') {
				byte[] body = decode(mPending, stx);
				if (body != null) {
					answer(body);
				}
				start = stx + FRAME_SIZE;
			} else {
				start = stx + 1;
			}
		}
		System.arraycopy(mPending, start, mPending, 0, mPendingCount - start);
		mPendingCount -= start;
	}

	private int find(int from, byte b) {
		for (int i = from; i + 1 < mPendingCount; i++) {
			if (mPending[i] == b && mPending[i + 1] == b) {
				return i;
			}
		}
		return -1;
	}

	private void answer(byte[] body) {
		ByteBuffer request = ByteBuffer.wrap(body).order(ByteOrder.BIG_ENDIAN);
		char command = (char) body[0];
		ByteBuffer reply = ByteBuffer.allocate(BODY_SIZE - 3).order(ByteOrder.LITTLE_ENDIAN);
		switch (command) {
		case 'N':
			reply.put(mName.getBytes(StandardCharsets.US_ASCII));
			send('n', reply);
			break;
		case 'V':
			reply.put(mVersion.getBytes(StandardCharsets.US_ASCII));
			send('v', reply);
			break;
		case 'S':
			send('s', values(reply));
			break;
		case 'M':
			int interval = request.getShort(1);
			if (interval <= 0) {
				stopMeasure();
			} else if (mMeasure == null || interval != mMeasureIntervalMs) {
				// The app sends its start three times; a repeat keeps the running measurement.
				stopMeasure();
				mMeasureIntervalMs = interval;
				mMeasure = mTimer.scheduleAtFixedRate(this::measureTick, interval, interval, TimeUnit.MILLISECONDS);
			}
			break;
		case 'P':
			// The setup of photogate modes: the kinds presented have none to change.
			send('p', reply);
			break;
		case 'C':
			mUserCalibration = request.getFloat(1);
			send('c', reply);
			break;
		case 'X':
			mUserCalibration = null;
			send('x', reply);
			break;
		default:
			break;
		}
	}

	private synchronized void measureTick() {
		if (mMeasure != null) {
			send('m', values(ByteBuffer.allocate(BODY_SIZE - 3).order(ByteOrder.LITTLE_ENDIAN)));
		}
	}

	private void stopMeasure() {
		if (mMeasure != null) {
			mMeasure.cancel(false);
			mMeasure = null;
		}
	}

	private ByteBuffer values(ByteBuffer out) {
		for (double value : mValues) {
			if (mStep == 0) {
				out.putFloat((float) value);
			} else {
				out.putShort((short) Math.round(value / mStep));
			}
		}
		return out;
	}

	private void send(char command, ByteBuffer data) {
		Link link = mLink;
		if (link == null) {
			return;
		}
		byte[] body = new byte[BODY_SIZE];
		body[0] = (byte) command;
		System.arraycopy(data.array(), 0, body, 2, data.capacity());
		body[11] = checksum(body);
		try {
			link.send(encode(body));
		} catch (IOException e) {
			close();
		}
	}

	/** The byte sum of body[0..10], wrapping at 8 bits. */
	private static byte checksum(byte[] body) {
		byte sum = 0;
		for (int i = 0; i < BODY_SIZE - 1; i++) {
			sum += body[i];
		}
		return sum;
	}

	/** "{{" + Base64 of the 12-byte body (16 characters, no padding) + "}}". */
	private static byte[] encode(byte[] body) {
		byte[] text = Base64.getEncoder().withoutPadding().encode(body);
		byte[] frame = new byte[FRAME_SIZE];
		frame[0] = frame[1] = '{';
		System.arraycopy(text, 0, frame, 2, text.length);
		frame[FRAME_SIZE - 2] = frame[FRAME_SIZE - 1] = '}';
		return frame;
	}

	/** The body of the frame at off, or null when it does not decode or its checksum is wrong. */
	private static byte[] decode(byte[] frame, int off) {
		byte[] body;
		try {
			body = Base64.getDecoder().decode(new String(frame, off + 2, FRAME_SIZE - 4, StandardCharsets.US_ASCII));
		} catch (IllegalArgumentException e) {
			return null;
		}
		return body.length == BODY_SIZE && body[11] == checksum(body) ? body : null;
	}
}
