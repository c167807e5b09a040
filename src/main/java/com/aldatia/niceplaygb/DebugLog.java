/*
 * A static logging gate. Debug, error and info messages reach logcat under one tag only after
 * setDebugMode(true), while every mode change is logged regardless of the mode.
 */
package com.aldatia.niceplaygb;

import android.util.Log;

public class DebugLog {

	private static String tag = "NicePlayGBillingV3";
	private static boolean debugMode = false;

	public static void logDebug(String msg) {
		if (debugMode) {
			Log.d(tag, msg);
		}
	}

	public static void setDebugMode(boolean isSet) {
		Log.d(tag, "Setting DebugMode to " + isSet);
		debugMode = isSet;
	}

	public static void logError(String msg) {
		if (debugMode) {
			Log.e(tag, msg);
		}
	}

	public static void logInfo(String msg) {
		if (debugMode) {
			Log.i(tag, msg);
		}
	}
}
