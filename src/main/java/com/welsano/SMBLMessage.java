package com.welsano;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One frame of the SMBL protocol. All ints are little-endian:
 * <pre>
 *  0  int command
 *  4  int payload length in bytes
 *  8  int checksum: the sum of every other byte of the frame, each taken as 0..255
 * 12  payload
 * </pre>
 * For example, command 0x10000001 with no payload is 01 00 00 10, 00 00 00 00, 11 00 00 00.
 */
public class SMBLMessage {

	public static final int HEADER_SIZE = 12;
	/**
	 * A whole frame fits the 4096-byte read buffer of SMBLInterface's waiter thread.
	 */
	public static final int MAX_PAYLOAD_SIZE = 4096 - HEADER_SIZE;

	/**
	 * Bytes received by createFromRecvBuffer that do not make a whole frame yet. What is left over
	 * is shorter than one frame, and each call adds at most one read buffer of 4096 bytes.
	 */
	private static final byte[] sRecvBuffer = new byte[2 * 4096];
	private static int sRecvCount = 0;

	private final ByteBuffer mBuffer;

	private SMBLMessage(ByteBuffer buffer) {
		mBuffer = buffer;
	}

	/**
	 * Builds a frame with length bytes of data from offset as its payload. A null data gives a
	 * zero-filled payload.
	 */
	public static SMBLMessage createMessage(int command, byte[] data, int offset, int length) {
		if (length < 0 || length > MAX_PAYLOAD_SIZE) {
			throw new IllegalArgumentException("payload length " + length);
		}
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(0, command);
		buffer.putInt(4, length);
		if (data != null) {
			System.arraycopy(data, offset, buffer.array(), HEADER_SIZE, length);
		}
		buffer.putInt(8, calcCheckSum(buffer.array(), 0, length));
		return new SMBLMessage(buffer);
	}

	/**
	 * The whole frame, little-endian, with the payload at absolute offset 12.
	 */
	public ByteBuffer getBuffer() {
		return mBuffer;
	}

	public byte[] getByteArray() {
		return mBuffer.array();
	}

	/**
	 * @return the frame length, header included
	 */
	public int length() {
		return mBuffer.capacity();
	}

	public int getCommand() {
		return mBuffer.getInt(0);
	}

	public int getCheckSum() {
		return mBuffer.getInt(8);
	}

	private static int calcCheckSum(byte[] frame, int start, int payloadLength) {
		int sum = 0;
		for (int i = start; i < start + 8; i++) {
			sum += frame[i] & 0xFF;
		}
		for (int i = start + HEADER_SIZE; i < start + HEADER_SIZE + payloadLength; i++) {
			sum += frame[i] & 0xFF;
		}
		return sum;
	}

	private static int getIntLE(byte[] src, int offset) {
		return (src[offset] & 0xFF) | ((src[offset + 1] & 0xFF) << 8)
				| ((src[offset + 2] & 0xFF) << 16) | ((src[offset + 3] & 0xFF) << 24);
	}

	/**
	 * @return the payload length of a whole, valid frame at offset within count bytes, -1 when the
	 *         bytes there are no frame, -2 when they may be the start of one that is not complete
	 */
	private static int checkFrame(byte[] src, int offset, int count) {
		if (count < HEADER_SIZE) {
			return -2;
		}
		int payloadLength = getIntLE(src, offset + 4);
		if (payloadLength < 0 || payloadLength > MAX_PAYLOAD_SIZE) {
			return -1;
		}
		if (count < HEADER_SIZE + payloadLength) {
			return -2;
		}
		if (calcCheckSum(src, offset, payloadLength) != getIntLE(src, offset + 8)) {
			return -1;
		}
		return payloadLength;
	}

	private static SMBLMessage copyFrame(byte[] src, int offset, int payloadLength) {
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + payloadLength);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		System.arraycopy(src, offset, buffer.array(), 0, HEADER_SIZE + payloadLength);
		return new SMBLMessage(buffer);
	}

	/**
	 * Reads the one frame at the start of buf. Bytes after it are ignored.
	 *
	 * @return null when the first length bytes hold no whole, valid frame
	 */
	public static SMBLMessage parsePacket(byte[] buf, int length) {
		int payloadLength = checkFrame(buf, 0, length);
		if (payloadLength < 0) {
			return null;
		}
		return copyFrame(buf, 0, payloadLength);
	}

	/**
	 * Takes the next received bytes of a stream and returns the frames that are now complete, in
	 * order. A frame split across two calls is returned by the second. Bytes that start no valid
	 * frame are skipped until a frame lines up again.
	 *
	 * @return never null; empty when no frame is complete
	 */
	public static synchronized SMBLMessage[] createFromRecvBuffer(byte[] buf, int length) {
		System.arraycopy(buf, 0, sRecvBuffer, sRecvCount, length);
		sRecvCount += length;

		List<SMBLMessage> msgs = new ArrayList<SMBLMessage>();
		int pos = 0;
		while (pos < sRecvCount) {
			int payloadLength = checkFrame(sRecvBuffer, pos, sRecvCount - pos);
			if (payloadLength == -2) {
				// Waits for the rest, unless a whole frame starts further on: then the bytes here
				// were no frame.
				int next = pos + 1;
				while (next < sRecvCount && checkFrame(sRecvBuffer, next, sRecvCount - next) < 0) {
					next++;
				}
				if (next >= sRecvCount) {
					break;
				}
				pos = next;
				continue;
			}
			if (payloadLength == -1) {
				pos++;
				continue;
			}
			msgs.add(copyFrame(sRecvBuffer, pos, payloadLength));
			pos += HEADER_SIZE + payloadLength;
		}
		System.arraycopy(sRecvBuffer, pos, sRecvBuffer, 0, sRecvCount - pos);
		sRecvCount -= pos;

		return msgs.toArray(new SMBLMessage[0]);
	}
}
