package com.welsano;

/**
 * Told when the battery state or charge of the interface device changes. It is called on
 * SMBLInterface's waiter thread.
 */
public interface BatteryNotifier {

	enum BatteryState {
		Unknown,
		Charge,
		FullCharged,
		LowAlert,
		Discharge
	}

	/**
	 * @param remainPercent charge in percent, -1 when unknown
	 */
	void onBatteryStatusChanged(BatteryState state, int remainPercent);
}
