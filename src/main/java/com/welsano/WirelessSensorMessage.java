/*
 * Frames sensor commands for a wireless link and parses them back. Each message is a 12-byte body:
 * the command byte at index 0, payload at indexes 1 to 10, and an additive checksum of bytes 0 to
 * 10 at index 11. The body is Base64-encoded without padding or wrapping into 16 ASCII bytes and
 * placed between the STX and ETX markers, 20 bytes in all. getByteArray builds and caches that
 * frame for outgoing messages. The nested parser finds a marker pair in received bytes, decodes
 * the 16 bytes between them and hands the body to parseMessage, which checks the checksum and
 * unpacks params by command.
 */
package com.welsano;

import android.util.Base64;
import android.util.Log;

import com.koreadigital.common.ByteCircularBuffer;
import com.koreadigital.common.ByteUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;

public class WirelessSensorMessage
{
	// ASCII 코드로 123 (HEX 7B) 2Byte
	// ASCII 코드로 125 (HEX 7D) 2Byte
	public static final byte[] STX = {123,123};
	public static final byte[] ETX = {125,125};
	private static final int BASE64_FLAG = Base64.NO_PADDING | Base64.NO_WRAP | Base64.NO_CLOSE;
	private static final int BODY_SIZE = 12;
	/**
	 * 12 body bytes are four 3-byte Base64 groups, so the encoding is exactly 16 characters and
	 * needs no padding.
	 */
	private static final int ENCODED_BODY_SIZE = 16;
	private static final int PACKET_SIZE = 4 + ENCODED_BODY_SIZE;
	/**
	 * Encoded frame, filled on the first getByteArray call and returned unchanged afterwards.
	 */
	private byte[] mBuffer;

	private static final short MEASURE_INTERVAL_MS_MIN = 10;
	private static final short MEASURE_INTERVAL_MS_MAX = 10000;

	public enum Command
	{	
		REQ_NAME ((byte)'N', 'N'),

		ACK_NAME ((byte)'n', 'n'),
		
		REQ_SNAPSHOT ((byte)'S', 'S'),
		
		ACK_SNAPSHOT ((byte)'s', 's'),

		ACK_MULTI_SNAPSHOT ((byte)'t', 't'),
		
		ACK_MULTI_SNAPSHOT_FULL_UNIT ((byte)'u', 'u'),

		REQ_MEASURE ((byte)'M', 'M'),
		
		ACK_MEASURE ((byte)'m', 'm'),
		
		REQ_WRITE_REG ((byte)'W', 'W'),
		
		ACK_WRITE_REG ((byte)'w', 'w'),
		
		REQ_READ_REG ((byte)'R', 'R'),
		
		ACK_READ_REG ((byte)'r', 'r'),
		
		REQ_USER_CALIBRATION ((byte)'C', 'C'),
		
		ACK_USER_CALIBRATION ((byte)'c', 'c'),
		
		REQ_RESET_USER_CALIBRATION ((byte)'X', 'X'),
		
		ACK_RESET_USER_CALIBRATION ((byte)'x', 'x'),
		
		ACK_CMD_FORKD ((byte)'R', '^'),
		
		REQ_READ_FIRMWARE_VERSION ((byte)'V', 'V'),
		ACK_READ_FIRMWARE_VERSION ((byte)'v', 'v'),
		
		REQ_USER_SENSOR_SETUP ((byte)'P', 'P'),
		ACK_USER_SENSOR_SETUP ((byte)'p', 'p')
		;
		
		public final byte Value;
		public final char CharValue;
		
		private Command(byte value, char charValue)
		{
			this.Value = value;
			this.CharValue = charValue;
		}

		/**
		 * Returns the first constant in declaration order whose Value matches, so byte 'R' yields
		 * REQ_READ_REG and never ACK_CMD_FORKD; an unknown byte yields null.
		 */
		public static Command valueOf(byte iValue)
		{
			for (Command cmd : Command.values())
			{
				if (cmd.Value == iValue)
				{
					return cmd;
				}
			}

			return null;
		}
	}
	
	public final Command Cmd;
	/**
	 * Payload values whose order and boxed types getByteArray and parseMessage fix per command;
	 * for example REQ_MEASURE needs a Short at index 0.
	 */
	public final Object[] Params;
	
	public WirelessSensorMessage(Command cmd, Object... params)
	{
		Cmd = cmd;
		Params = params;
	}
	
	/**
	 * Sums bytes from startOffset up to but excluding termOffset and wraps modulo 256 through the
	 * byte cast; for example 0x7F plus 0x02 gives 0x81, which is -127 as a byte.
	 */
	private static byte calcCheckSum(byte[] buffer, int startOffset, int termOffset)
	{
		byte calcSum = 0;
		
		for (int i = startOffset; i < termOffset; i++)
		{
			calcSum = (byte)(calcSum + buffer[i]);
		}
		
		return calcSum;
	}
	
	/**
	 * Shared request instance; because getByteArray caches its frame, the same 20-byte array is
	 * returned on every send.
	 */
	public static final WirelessSensorMessage REQ_SNAPSHOT = new WirelessSensorMessage(Command.REQ_SNAPSHOT, new Object[]{});
	
	
	private static WirelessSensorMessage parseMessage(byte[] body)
	{
		byte b;
		
		final int checksumIdx = 11;
		
		// The checksum is verified before the command byte is trusted, so a corrupted frame yields
		// null rather than a wrong command.
		b = calcCheckSum(body, 0, checksumIdx);
		
		if (b != body[checksumIdx])
		{
			// CheckSum 이 다름
			Log.e("packet/read", "무선패킷 CheckSum 이 맞지 않는다!!");
			return null;
		}
		
		// cmd
		Command cmd = WirelessSensorMessage.Command.valueOf(body[0]);
		
		if (cmd == null)
		{
			// cmd 가 정의되지 않은 cmd 이다.
			Log.e("packet/read", "cmd 가 정의되지 않은 cmd 이다");
			return null;
		}
		
		Object obj;
		Object[] params;
		
		switch (cmd)
		{
			case REQ_READ_FIRMWARE_VERSION:
			case REQ_NAME:
			case REQ_SNAPSHOT:
			case REQ_MEASURE:
			case REQ_WRITE_REG:
			case REQ_READ_REG:
			case REQ_USER_CALIBRATION:
			case REQ_RESET_USER_CALIBRATION:
			case REQ_USER_SENSOR_SETUP:
			case ACK_USER_CALIBRATION:
			case ACK_RESET_USER_CALIBRATION:
			case ACK_USER_SENSOR_SETUP:
				params = null;
				break;
				
			// Both replies carry 9 bytes of text at indexes 2 to 10, skipping index 1, decoded
			// with the platform default charset; params hold the Byte length 9 and then the
			// String.
			case ACK_READ_FIRMWARE_VERSION:
			case ACK_NAME:
				byte size = 9;
				
				obj = new byte[size];
				System.arraycopy(body, 2, (byte[])obj, 0, size);
				
				obj = new String((byte[])obj);
				params = new Object[]{size, obj};
				break;
				
			case ACK_SNAPSHOT:
			case ACK_MULTI_SNAPSHOT:
			case ACK_MULTI_SNAPSHOT_FULL_UNIT:
			case ACK_MEASURE:
				size = 9;
				
				// Capacity is 12 but only 9 data bytes are written, so after rewinding to 0 any
				// read past the ninth byte returns zeros; multi-byte values read little-endian.
				obj = ByteBuffer.allocate(BODY_SIZE);
				((ByteBuffer)obj).put(body, 2, size);
				((ByteBuffer)obj).order(ByteOrder.LITTLE_ENDIAN);
				((ByteBuffer)obj).position(0);

				params = new Object[]{size, obj};
				break;
				
			case ACK_WRITE_REG:
				// Index 1 holds the id and any non-zero byte at index 2 means the write succeeded.
				byte slaveID = body[1];
				boolean writeResult = (body[2] != 0x00);
				params = new Object[]{slaveID, writeResult};
				break;
				
			case ACK_READ_REG:
				// cmd, inx
				slaveID = body[1];
				
				// Data(9Byte), 1+1+9 = 11
				size = 9;
				
				obj = new byte[size];
				System.arraycopy(body, 2, (byte[])obj, 0, size);
				
				params = new Object[]{slaveID, obj};
				break;
				
			default:
				throw new InvalidParameterException("Enum 타입이 추가 되면 여기도 수정해야 합니다.");
		}
		
		return new WirelessSensorMessage(cmd, params);
	}
	
	public byte[] getByteArray()
	{
		byte[] bArray = null;
		
		// The frame is built only once, so changing the contents of Params after the first call
		// does not change what is returned.
		if (mBuffer == null)
		{
			mBuffer = new byte[PACKET_SIZE];
			bArray = new byte[BODY_SIZE];
			
			bArray[0] = Cmd.Value;
			
			ByteBuffer byteBuffer = ByteBuffer.wrap(bArray);
			// Payload is big-endian right after the command byte; for example REQ_MEASURE with 500
			// writes 0x01 and 0xF4 at indexes 1 and 2.
			byteBuffer.order(ByteOrder.BIG_ENDIAN);
			byteBuffer.position(1);
			
			switch (Cmd)
			{
				case REQ_SNAPSHOT:
				case REQ_READ_FIRMWARE_VERSION:
				case REQ_NAME:
				case REQ_RESET_USER_CALIBRATION:
					break;
					
				case REQ_MEASURE:
					short interval_ms = (Short)Params[0];
					byteBuffer.putShort(interval_ms);
					break;
					
				// The id goes at index 1 and the data from index 2; more than 10 data bytes throws
				// BufferOverflowException, and a byte that reaches index 11 is overwritten by the
				// checksum.
				case REQ_WRITE_REG:
					byte writeID= (Byte)Params[0];
					byteBuffer.put(writeID);

					byte[] data1 = (byte[])Params[1];
					byteBuffer.put(data1);
					break;
					
				case REQ_READ_REG:
					writeID= (Byte)Params[0];
					byteBuffer.put(writeID);
					break;
					
				case REQ_USER_SENSOR_SETUP:
					int interval = (Integer)Params[0];
					byteBuffer.putInt(interval);
					
					interval = (Integer)Params[1];
					byteBuffer.putInt(interval);
					break;
					
				case REQ_USER_CALIBRATION:
					float userValue = (Float)Params[0];
					byteBuffer.putFloat(userValue);
					break;
			}
			
			// Commands not listed in the switch, the ACKs included, send only the command byte and
			// zeros before the checksum.
			bArray[11] = calcCheckSum(bArray, 0, 11);
			
			// base 64 encoding
			bArray = Base64.encode(bArray, BASE64_FLAG);
			
			byteBuffer = ByteBuffer.wrap(mBuffer);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			
			byteBuffer.put(STX);			
			byteBuffer.put(bArray);
			byteBuffer.put(ETX);
		}
		
		return mBuffer;
	}

	/**
	 * Each createFromRecvBuffer call extracts at most one frame from the bytes accumulated in the
	 * circular buffer.
	 */
	public static class WirelessSensorMessageRecvParser extends ByteCircularBuffer
	{
		/**
		 * Scratch copy of the encoded body, reused on every call instead of allocated per frame.
		 */
		private byte[] encodebuffer = new byte[ENCODED_BODY_SIZE];

		public WirelessSensorMessageRecvParser(int capacity)
		{
			super(capacity, ByteOrder.BIG_ENDIAN);
		}
	
		public WirelessSensorMessage createFromRecvBuffer()
		{
			// '{', '{'
			int startPos = findopt(0, STX);
			// With no start marker, or no end marker after it, nothing is consumed, so a partly
			// received frame stays buffered until more bytes arrive.
			if (startPos < 0)
			{
				return null;
			}

			// '}', '}'
			int endPos = findopt(startPos, ETX);
			if (endPos < 0)
			{
				return null;
			}

			// Only exactly 16 bytes between the markers are accepted: endPos minus startPos minus
			// the two STX bytes counts the encoded body.
			if (endPos - startPos - 2 == ENCODED_BODY_SIZE)
			{
				getBytes(startPos + 2, encodebuffer, 0, ENCODED_BODY_SIZE);
				WirelessSensorMessage message = null;

				try
				{
					// Android Base64.decode throws IllegalArgumentException on malformed input,
					// which is handled below by clearing the whole buffer.
					byte[] buf = Base64.decode(encodebuffer,BASE64_FLAG);
					// A short decode is only logged, so message stays null, but the frame's bytes
					// are still consumed below.
					if (buf.length < BODY_SIZE)
					{
						Log.e("kbm", " ee startPos: "+startPos  + " endPos : " + endPos + " mFront:" + mFront + " mCount:" + mCount);
						Log.e("kbm", "encodebuffer buffer : " + ByteUtil.asciiBytesToString(encodebuffer, encodebuffer.length));
					}
					else {
						message = parseMessage(buf);
					}
				}
				catch(IllegalArgumentException e)
				{
					Log.e("kbm","Base64 디코딩을 할 수 없는 패킷이 왔습니다. (endPos+1)만큼 버립니다.");
					clear();
				}

				endPos += 2;
				drawBytes(endPos);// 찌질하게 딱 패킷 전체만 지우지 않는다. (찌꺼기까지 다 밀어버린다.)


				if( true == isAlmostUsed() )
				{
					positionInitialize();
				}

				// Null here still means a frame was consumed and then rejected by the checksum, an
				// unknown command or bad Base64.
				return message;
			}

			// A marker pair with the wrong spacing is discarded up to and including its ETX, and
			// null is returned.
			drawBytes(endPos + 2);
			if( true == isAlmostUsed() )
			{
				positionInitialize();
			}

			return null;
		}
	}
}
