package com.koreadigital.common;

public class Misc {

	/**
	 * 0 decimals truncates toward zero (2.7 gives "2"); 1 to 6 round to that many decimals;
	 * any other count prints six decimals. The default locale decides the decimal separator.
	 */
	public static String toFixedFloatPointString(double value, int decimals) {
		if (decimals == 0)
			return String.format("%d", (int) value);
		if (decimals >= 1 && decimals <= 6)
			return String.format("%." + decimals + "f", value);
		return String.format("%f", value);
	}
}
