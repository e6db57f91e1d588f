package com.welsano.enums;

/**
 * Commands written to the digital photogate (I2C, one byte each, controlType): which edge times
 * to measure (T1 on the low level, T2 on the high level, T3 on both, or the Nth gap of a picket
 * fence) and the start/reset command sent after it.
 */
public enum SMBL_PHOTOGATE_MTREQUEST_COMMAND
{
	DPC_TIME_T1_LOW(0x01),
	DPC_TIME_T2_HIGH(0x02),
	DPC_TIME_T3_LOW_AND_HIGH(0x03),
	DPC_TIME_FENCE_T1(0x11),
	DPC_TIME_FENCE_T2(0x12),
	DPC_TIME_FENCE_T3(0x13),
	DPC_TIME_FENCE_T4(0x14),
	DPC_TIME_FENCE_T5(0x15),
	DPC_TIME_FENCE_T6(0x16),
	DPC_TIME_FENCE_T7(0x17),
	DPC_TIME_FENCE_T8(0x18),
	DPC_TIME_FENCE_T9(0x19),
	DPC_TIME_FENCE_T10(0x1A),
	DPC_START_CMD_RESET(0x80);

	public final int controlType;

	private SMBL_PHOTOGATE_MTREQUEST_COMMAND(int type)
	{
		controlType = type;
	}
}
