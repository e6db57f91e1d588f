package com.welsano;

/**
 * Settings the app hands to the SDK.
 */
public class Consts {
	/**
	 * True when the app runs on a Chromebook; AppGlobalVar sets it at start.
	 */
	public static boolean IsChromium = false;
}
