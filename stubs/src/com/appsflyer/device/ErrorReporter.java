// Stand-in for AppsFlyer's error reporter in com.appsflyer.device: logs what the device-id code reports.
package com.appsflyer.device;

import android.util.Log;

class ErrorReporter {

    static ErrorReporter instance;

    void report(Throwable error, String tag, String... messages) {
        Log.e(tag, String.join(" ", messages), error);
    }
}
