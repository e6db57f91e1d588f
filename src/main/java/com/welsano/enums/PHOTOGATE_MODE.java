/*
 * Lists the photogate modes: PHOTOGATE_MODE_NONE and PHOTOGATE_MODE_DROPCOUNT, with no stored
 * values.
 */
package com.welsano.enums;

public enum PHOTOGATE_MODE
{
	PHOTOGATE_MODE_NONE,
	PHOTOGATE_MODE_DROPCOUNT
}
