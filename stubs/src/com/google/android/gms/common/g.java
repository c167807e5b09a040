// Stand-in for com.google.android.gms.common.g, the obfuscated name of GooglePlayServicesNotAvailableException.
package com.google.android.gms.common;

public class g extends Exception {

    public g(int errorCode) {
        super("Play services not available, error " + errorCode);
    }
}
