/*
 * Holds process-wide login session values and two network-layer objects in mutable static fields,
 * readable and writable from anywhere in the process.
 */
package com.aldatia.common;

import com.aldatia.toollist_three.network.Marker;
import com.aldatia.toollist_three.network.StatusCallback;

public class SessionState {
	public static String sessionToken = "";
	public static String sessionId = "";
	public static String loginMessage = "";
	public static int loginState = 0;
	public static int loginType = 0;
	public static Marker toolPanel;
	public static StatusCallback toolController;
}
