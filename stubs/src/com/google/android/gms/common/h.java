// Stand-in for com.google.android.gms.common.h, the obfuscated name of GooglePlayServicesRepairableException.
package com.google.android.gms.common;

public class h extends Exception {

    public h(int errorCode, String message) {
        super(message + ", error " + errorCode);
    }
}
