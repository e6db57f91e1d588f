package com.koreadigital.common;

/**
 * Fixed-capacity ring of doubles. get(0) is the oldest value held and get(size() - 1) the newest.
 * When full, push_back drops the oldest value if overwrite is true, otherwise it drops the new one.
 */
public class DoubleCircularBuffer {
	private final double[] mData;
	private final boolean mOverwrite;
	private int mHead;
	private int mCount;

	public DoubleCircularBuffer(int capacity, boolean overwrite) {
		mData = new double[capacity];
		mOverwrite = overwrite;
	}

	public void push_back(double value) {
		if (mCount == mData.length) {
			if (!mOverwrite)
				return;
			mData[mHead] = value;
			mHead = (mHead + 1) % mData.length;
		} else {
			mData[(mHead + mCount) % mData.length] = value;
			mCount++;
		}
	}

	public int size() {
		return mCount;
	}

	public double get(int index) {
		if (index < 0 || index >= mCount)
			throw new IndexOutOfBoundsException("index " + index + ", size " + mCount);
		return mData[(mHead + index) % mData.length];
	}

	public void clear() {
		mHead = 0;
		mCount = 0;
	}
}
