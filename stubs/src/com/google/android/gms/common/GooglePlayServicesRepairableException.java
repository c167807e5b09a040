// Stand-in for Play services' GooglePlayServicesRepairableException: Play services needs an update or repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    public GooglePlayServicesRepairableException(int errorCode, String message) {
        super(message + ", error " + errorCode);
    }
}
