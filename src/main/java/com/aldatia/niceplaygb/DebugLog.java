package com.aldatia.niceplaygb;

import android.util.Log;

public class DebugLog {

	private static String tag = "NicePlayGBillingV3";
	private static boolean debugMode = false;

	public static void logDebug(String mit) {
		if (debugMode) {
			Log.d(tag, mit);
		}
	}

	public static void setDebugMode(boolean isSet) {
		Log.d(tag, "Setting DebugMode to " + isSet);
		debugMode = isSet;
	}

	public static void logError(String mit) {
		if (debugMode) {
			Log.e(tag, mit);
		}
	}

	public static void logInfo(String mit) {
		if (debugMode) {
			Log.i(tag, mit);
		}
	}
}
