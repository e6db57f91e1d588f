package com.welsano;

import java.util.Arrays;

/**
 * A batch of measured values of one channel that a device hands over ready-made, without an
 * SMBLMessage frame (WirelessDevice, command 0x99003002). Values lie sample by sample, unitcount
 * values per sample, each with its own time in seconds.
 */
public class SMBLMessageSimple {
	public int mchannel;
	public int msgcommand;
	/**
	 * Values per sample.
	 */
	public int unitcount;
	/**
	 * Number of samples, so the arrays hold sensordatacount * unitcount values.
	 */
	public int sensordatacount;
	public double[] sensrodatas;
	public double[] sensrotimes;

	/**
	 * The first valuecount entries of datas and times are copied, since the sender reuses its
	 * arrays for the next batch.
	 *
	 * @param valuecount number of values, a multiple of unitcount
	 */
	public SMBLMessageSimple(int channel, int command, int valuecount, int unitcount, double[] datas, double[] times) {
		this.mchannel = channel;
		this.msgcommand = command;
		this.unitcount = unitcount;
		this.sensordatacount = (unitcount > 0) ? valuecount / unitcount : 0;
		this.sensrodatas = Arrays.copyOf(datas, valuecount);
		this.sensrotimes = Arrays.copyOf(times, valuecount);
	}
}
