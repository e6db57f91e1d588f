package com.koreadigital.common;

import java.nio.ByteOrder;

/**
 * Ring of received bytes. Positions are counted from the front, the oldest byte held.
 * When more bytes arrive than there is room for, the oldest ones are dropped.
 */
public class ByteCircularBuffer {
	protected final byte[] mBuffer;
	protected final ByteOrder mByteOrder;
	/** Array index of the oldest byte. */
	protected int mFront;
	/** Number of bytes held. */
	protected int mCount;

	public ByteCircularBuffer(int capacity, ByteOrder order) {
		mBuffer = new byte[capacity];
		mByteOrder = order;
	}

	public void pushBytes(byte[] src, int offset, int length) {
		for (int i = 0; i < length; i++) {
			if (mCount == mBuffer.length) {
				mFront = (mFront + 1) % mBuffer.length;
				mCount--;
			}
			mBuffer[(mFront + mCount) % mBuffer.length] = src[offset + i];
			mCount++;
		}
	}

	/**
	 * Returns the position of the first occurrence of pattern at or after startPos, or -1.
	 */
	public int findopt(int startPos, byte[] pattern) {
		for (int pos = Math.max(startPos, 0); pos + pattern.length <= mCount; pos++) {
			int i = 0;
			while (i < pattern.length && mBuffer[(mFront + pos + i) % mBuffer.length] == pattern[i])
				i++;
			if (i == pattern.length)
				return pos;
		}
		return -1;
	}

	/**
	 * Copies length bytes from position pos without removing them.
	 */
	public void getBytes(int pos, byte[] dst, int dstOffset, int length) {
		for (int i = 0; i < length; i++)
			dst[dstOffset + i] = mBuffer[(mFront + pos + i) % mBuffer.length];
	}

	/**
	 * Removes count bytes from the front, or all of them when fewer are held.
	 */
	public void drawBytes(int count) {
		count = Math.min(count, mCount);
		mFront = (mFront + count) % mBuffer.length;
		mCount -= count;
	}

	/**
	 * True when the bytes held reach the end of the array, so that they run on at its start.
	 */
	public boolean isAlmostUsed() {
		return mFront + mCount >= mBuffer.length;
	}

	/**
	 * Moves the bytes held to the start of the array.
	 */
	public void positionInitialize() {
		byte[] held = new byte[mCount];
		getBytes(0, held, 0, mCount);
		System.arraycopy(held, 0, mBuffer, 0, mCount);
		mFront = 0;
	}

	public void clear() {
		mFront = 0;
		mCount = 0;
	}
}
