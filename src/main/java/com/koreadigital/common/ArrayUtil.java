package com.koreadigital.common;

import java.util.Arrays;

/**
 * Array helpers. A range is given as from (inclusive) and to (exclusive), as in java.util.Arrays.
 */
public class ArrayUtil {

	public static void fill(boolean[] a, int from, int to, boolean value) {
		Arrays.fill(a, from, to, value);
	}

	public static void fill(int[] a, int from, int to, int value) {
		Arrays.fill(a, from, to, value);
	}

	public static void fill(int[] a, int value) {
		Arrays.fill(a, value);
	}

	public static void fill(long[] a, long value) {
		Arrays.fill(a, value);
	}

	public static void fill(byte[] a, byte value) {
		Arrays.fill(a, value);
	}

	public static void fill(Object[] a, Object value) {
		Arrays.fill(a, value);
	}

	/**
	 * Returns the index of the first element equal to value, or -1 when there is none.
	 */
	public static int indexOf(int[] a, int value) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == value)
				return i;
		}
		return -1;
	}

	/**
	 * Elements are compared with equals; a null value matches a null element.
	 */
	public static <T> boolean contains(T[] a, T value) {
		for (T element : a) {
			if (element == null ? value == null : element.equals(value))
				return true;
		}
		return false;
	}
}
