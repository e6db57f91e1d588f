package com.welsano.enums;

/**
 * I2C bus clock of a sensor channel; mValue is the clock in kHz as sent to the interface.
 */
public enum I2C_CLK_SPEED
{
	IIC_CLK_100KHZ(100);

	public final int mValue;

	private I2C_CLK_SPEED(int i)
	{
		mValue = i;
	}
}
