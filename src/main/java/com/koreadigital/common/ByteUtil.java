package com.koreadigital.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes numbers at an offset of a byte array in the given byte order.
 * For the bytes 12 34 56 78, BIG_ENDIAN reads 0x12345678 as 32 bits and 0x1234 as 16 bits;
 * LITTLE_ENDIAN reads 0x78563412 and 0x3412. The Int readers sign-extend, the Uint readers do not.
 */
public class ByteUtil {

	public static int castByteArray_To_Int32(byte[] src, int offset, ByteOrder order) {
		return ByteBuffer.wrap(src, offset, 4).order(order).getInt();
	}

	public static long castByteArray_To_Uint32(byte[] src, int offset, ByteOrder order) {
		return castByteArray_To_Int32(src, offset, order) & 0xFFFFFFFFL;
	}

	/**
	 * Bytes 0x80 0x00 read as 16 bits big-endian give -32768.
	 */
	public static int castByteArray_To_Int16(byte[] src, int offset, ByteOrder order) {
		return ByteBuffer.wrap(src, offset, 2).order(order).getShort();
	}

	/**
	 * Bytes 0x80 0x00 read as 16 bits big-endian give 32768.
	 */
	public static int castByteArray_To_Uint16(byte[] src, int offset, ByteOrder order) {
		return castByteArray_To_Int16(src, offset, order) & 0xFFFF;
	}

	/**
	 * Bytes FF FF FE give -2.
	 */
	public static int castByteArray_To_Int24(byte[] src, int offset, ByteOrder order) {
		return (castByteArray_To_Uint24(src, offset, order) << 8) >> 8;
	}

	/**
	 * Bytes FF FF FE give 0xFFFFFE.
	 */
	public static int castByteArray_To_Uint24(byte[] src, int offset, ByteOrder order) {
		int b0 = src[offset] & 0xFF;
		int b1 = src[offset + 1] & 0xFF;
		int b2 = src[offset + 2] & 0xFF;
		if (order == ByteOrder.BIG_ENDIAN)
			return (b0 << 16) | (b1 << 8) | b2;
		return (b2 << 16) | (b1 << 8) | b0;
	}

	public static float castByteArray_To_Float(byte[] src, int offset, ByteOrder order) {
		return ByteBuffer.wrap(src, offset, 4).order(order).getFloat();
	}

	public static void castInt32_To_ByteArray(int value, ByteOrder order, byte[] dst, int offset) {
		ByteBuffer.wrap(dst, offset, 4).order(order).putInt(value);
	}

	public static void castInt16_To_ByteArray(short value, ByteOrder order, byte[] dst, int offset) {
		ByteBuffer.wrap(dst, offset, 2).order(order).putShort(value);
	}

	/**
	 * Writes the low 16 bits of value.
	 */
	public static void castUint16_To_ByteArray(int value, ByteOrder order, byte[] dst, int offset) {
		castInt16_To_ByteArray((short) value, order, dst, offset);
	}

	public static void castFloat_To_ByteArray(float value, ByteOrder order, byte[] dst, int offset) {
		ByteBuffer.wrap(dst, offset, 4).order(order).putFloat(value);
	}

	/**
	 * The first length bytes as ASCII text.
	 */
	public static String asciiBytesToString(byte[] src, int length) {
		return new String(src, 0, length, StandardCharsets.US_ASCII);
	}
}
