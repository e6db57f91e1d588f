package com.welsano;

/**
 * Speed and acceleration from successive distances of a motion sensor, as differences over the
 * time between two samples. Until two distances (for the speed) or three (for the acceleration)
 * have come in, the value is 0.
 */
public class SpeedAcceleration {
	private boolean mHasDistance = false;
	private boolean mHasSpeed = false;
	private double mLastDistance = 0;
	private double mSpeed = 0;
	private double mAcceleration = 0;

	public SpeedAcceleration() {
		init();
	}

	/**
	 * Forgets the earlier samples, at the start of a measurement.
	 */
	public void init() {
		mHasDistance = false;
		mHasSpeed = false;
		mLastDistance = 0;
		mSpeed = 0;
		mAcceleration = 0;
	}

	/**
	 * @param distance  distance in m
	 * @param slot_time time since the previous sample in s
	 */
	public void add_distance_meter(double distance, float slot_time) {
		if (mHasDistance && slot_time > 0) {
			double speed = (distance - mLastDistance) / slot_time;
			if (mHasSpeed) {
				mAcceleration = (speed - mSpeed) / slot_time;
			}
			mSpeed = speed;
			mHasSpeed = true;
		}
		mLastDistance = distance;
		mHasDistance = true;
	}

	/**
	 * @return speed in m/s
	 */
	public double getspeed() {
		return mSpeed;
	}

	/**
	 * @return acceleration in m/s²
	 */
	public double getacceleration() {
		return mAcceleration;
	}
}
