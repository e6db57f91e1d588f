/*
 * Checks the byte and ring-buffer helpers through their public calls. ByteUtil reads and writes
 * integers and floats at an offset in a chosen byte order. CircularBuffer and DoubleCircularBuffer
 * keep the newest values at a fixed capacity. ByteCircularBuffer is checked for frame search when
 * the stored bytes wrap past the end of its array.
 */
package com.koreadigital.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteOrder;

import org.junit.Test;

public class BuffersAndBytesTest {
	private static final ByteOrder BE = ByteOrder.BIG_ENDIAN;
	private static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN;

	@Test
	public void byteUtilReadsAndWritesInTheGivenOrderAndSign() {
		byte[] b = {0x12, 0x34, 0x56, 0x78};
		assertEquals(0x12345678, ByteUtil.castByteArray_To_Int32(b, 0, BE));
		// Little-endian reverses the four bytes: 78 56 34 12.
		assertEquals(0x78563412, ByteUtil.castByteArray_To_Int32(b, 0, LE));
		assertEquals(0x1234, ByteUtil.castByteArray_To_Int16(b, 0, BE));
		// The three bytes 12 34 56 read low byte first give 0x563412.
		assertEquals(0x563412, ByteUtil.castByteArray_To_Uint24(b, 0, LE));

		byte[] neg = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE};
		// Bytes FF FE at offset 2 give 0xFFFE, which the signed read extends to -2.
		assertEquals(-2, ByteUtil.castByteArray_To_Int16(neg, 2, BE));
		assertEquals(0xFFFE, ByteUtil.castByteArray_To_Uint16(neg, 2, BE));
		// The three bytes FF FF FE from offset 1 are extended from bit 23, giving -2.
		assertEquals(-2, ByteUtil.castByteArray_To_Int24(neg, 1, BE));
		assertEquals(0xFFFFFE, ByteUtil.castByteArray_To_Uint24(neg, 1, BE));
		// A long is expected because 0xFFFFFFFE does not fit in a signed int.
		assertEquals(0xFFFFFFFEL, ByteUtil.castByteArray_To_Uint32(neg, 0, BE));

		byte[] out = new byte[7];
		// Writes 78 56 34 12 into indices 1 to 4 and leaves index 0 at zero.
		ByteUtil.castInt32_To_ByteArray(0x12345678, LE, out, 1);
		ByteUtil.castUint16_To_ByteArray(0xFFFE, BE, out, 5);
		assertArrayEquals(new byte[]{0, 0x78, 0x56, 0x34, 0x12, (byte) 0xFF, (byte) 0xFE}, out);
		// Overwrites from index 0; reading back in the same order must give -1.5 exactly.
		ByteUtil.castFloat_To_ByteArray(-1.5f, LE, out, 0);
		assertEquals(-1.5f, ByteUtil.castByteArray_To_Float(out, 0, LE), 0f);
	}

	@Test
	public void ringBuffersIndexOldestFirstAndDropTheOldestWhenFull() {
		// Pushing 1 to 5 into capacity 3 leaves 3, 4, 5, with index 0 the oldest.
		CircularBuffer<Integer> objects = new CircularBuffer<Integer>(3, true);
		DoubleCircularBuffer doubles = new DoubleCircularBuffer(3, true);
		for (int i = 1; i <= 5; i++) {
			objects.push_back(i);
			doubles.push_back((double) i);
		}
		assertEquals(3, objects.size());
		assertEquals(3, objects.get(0).intValue());
		assertEquals(5, objects.get(2).intValue());
		assertEquals(3, doubles.get(0), 0);
		assertEquals(5, doubles.get(doubles.size() - 1), 0);
		// After clear, the next push is again at index 0 and the size restarts at 1.
		doubles.clear();
		doubles.push_back(7.0);
		assertEquals(1, doubles.size());
		assertEquals(7, doubles.get(0), 0);
	}

	@Test
	public void byteBufferFindsAFrameAcrossTheArrayEnd() {
		ByteCircularBuffer buf = new ByteCircularBuffer(8, BE);
		buf.pushBytes(new byte[]{1, 2, 3, 4, 5}, 0, 5);
		buf.drawBytes(5);
		// The frame "{{ab}}" is stored from index 5 and runs on at the array start.
		buf.pushBytes(new byte[]{9, '{', '{', 'a', 'b', '}', '}'}, 1, 6);
		// findopt returns an offset counted from the read position; starting at offset 1 skips the
		// only "{{", so the result is -1.
		assertEquals(0, buf.findopt(0, new byte[]{'{', '{'}));
		assertEquals(4, buf.findopt(0, new byte[]{'}', '}'}));
		assertEquals(-1, buf.findopt(1, new byte[]{'{', '{'}));

		byte[] body = new byte[2];
		// Reads the two body bytes at offset 2 past the opening braces.
		buf.getBytes(2, body, 0, 2);
		assertArrayEquals(new byte[]{'a', 'b'}, body);

		// Six of the eight bytes are held at this point.
		assertEquals(true, buf.isAlmostUsed());
		buf.positionInitialize();
		// After positionInitialize, drawing the two opening braces brings the body to offset 0.
		buf.drawBytes(2);
		buf.getBytes(0, body, 0, 2);
		assertArrayEquals(new byte[]{'a', 'b'}, body);

		// More than is held empties the buffer.
		buf.drawBytes(100);
		// Nothing is left to search, so the closing braces are not found.
		assertEquals(-1, buf.findopt(0, new byte[]{'}', '}'}));
	}
}
