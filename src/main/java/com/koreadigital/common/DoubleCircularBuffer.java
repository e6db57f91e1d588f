package com.koreadigital.common;

/**
 * Fixed-capacity ring of doubles, as CircularBuffer holds them: get(0) is the oldest value held.
 */
public class DoubleCircularBuffer extends CircularBuffer<Double> {
	public DoubleCircularBuffer(int capacity, boolean overwrite) {
		super(capacity, overwrite);
	}
}
