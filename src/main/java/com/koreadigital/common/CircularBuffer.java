package com.koreadigital.common;

/**
 * Fixed-capacity ring of values. get(0) is the oldest value held and get(size() - 1) the newest.
 * When full, push_back drops the oldest value if overwrite is true, otherwise it drops the new one.
 */
public class CircularBuffer<T> {
	private final Object[] mData;
	private final boolean mOverwrite;
	private int mHead;
	private int mCount;

	public CircularBuffer(int capacity, boolean overwrite) {
		mData = new Object[capacity];
		mOverwrite = overwrite;
	}

	public void push_back(T value) {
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

	@SuppressWarnings("unchecked")
	public T get(int index) {
		if (index < 0 || index >= mCount)
			throw new IndexOutOfBoundsException("index " + index + ", size " + mCount);
		return (T) mData[(mHead + index) % mData.length];
	}

	public void clear() {
		mHead = 0;
		mCount = 0;
	}
}
