/*
 * Static mutable fields holding a pending message, code, data and bundle.
 */
package com.aldatia.common;

import android.os.Bundle;

public class StateHolder {
	public static String pendingMessage = "";
	public static int pendingCode = -999999;
	public static String pendingData = "";
	public static Bundle pendingBundle;
}
