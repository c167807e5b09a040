/*
 * On process start, stores itself for getIntance, enables LoginManager2, runs EventTracker's
 * setup, and then initialises the LoginManager2 singleton with the app id, API key and main
 * activity class name.
 */
package com.aldatia.sdk;

import androidx.multidex.MultiDexApplication;

import com.aldatia.analytics.EventTracker;
import com.aldatia.login.LoginManager2;

public class MyApplication extends MultiDexApplication {

    public static final String API_KEY = "YOUR_API_KEY";
    public static final String APP_ID = "YOUR_APP_ID";
    public static final String MAIN_ACTIVITY_PATH = "com.aldatia.sdk.MainActivity";

    private static MyApplication instance;

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getIntance(){
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
        LoginManager2.setEnabled(true);
        EventTracker.initAppsFlyerSdk(this);
        LoginManager2.getInstance().init(this, APP_ID, API_KEY, MAIN_ACTIVITY_PATH);

    }
}
