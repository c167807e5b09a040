// Stand-in for com.google.android.gms.common.e, the obfuscated name of GooglePlayServicesUtil(Light): the client library's version.
package com.google.android.gms.common;

public class e {

    /** GOOGLE_PLAY_SERVICES_VERSION_CODE */
    public static final int a_5 = 12451000;
}
