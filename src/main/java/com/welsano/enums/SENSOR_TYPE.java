package com.welsano.enums;

/**
 * Kind of calibration EEPROM a sensor carries at I2C address 0x57. A sensor without one has no
 * SENSOR_TYPE (null).
 */
public enum SENSOR_TYPE
{
	C_EEPROM_TYPE,
	Z_EEPROM_TYPE
}
