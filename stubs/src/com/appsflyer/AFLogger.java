// Stand-in for AppsFlyer's AFLogger: AppsFlyer's log.
package com.appsflyer;

import android.util.Log;

public class AFLogger {

    public static void log(String message) {
        Log.i("AppsFlyer", message);
    }
}
