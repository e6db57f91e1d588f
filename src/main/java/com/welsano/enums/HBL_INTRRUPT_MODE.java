package com.welsano.enums;

/**
 * HBL_ONESHOT reads the sensors once (snapshot); HBL_INTERRUPT reads them every TimeInterval_US
 * (measurement run).
 */
public enum HBL_INTRRUPT_MODE
{
	HBL_ONESHOT,
	HBL_INTERRUPT
}
