// Stand-in for Play services' GooglePlayServicesNotAvailableException: Play services is missing on the device.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Play services not available, error " + errorCode);
    }
}
