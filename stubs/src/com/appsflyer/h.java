// Stand-in for com.appsflyer.h, the obfuscated name of AppsFlyerLib: install attribution for this device and the
// in-app events logged, kept in memory.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class h {

    private static AppsFlyerLib instance;

    private String devKey;
    private f conversionListener;
    private String currencyCode;

    public final List<Pair<String, Map<String, Object>>> events =
            Collections.synchronizedList(new ArrayList<Pair<String, Map<String, Object>>>());

    /** getInstance() */
    public static synchronized h a() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    /** init(devKey, listener, context) */
    public h a(String devKey, f conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        return this;
    }

    /**
     * start(application): reports this launch's conversion data to the listener. The app was installed without an ad,
     * so the install is organic; is_first_launch is "true" on the first launch on this device only.
     */
    public void a(Application application) {
        SharedPreferences prefs = application.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).commit();
        final Map<String, String> conversionData = new HashMap<String, String>();
        conversionData.put("af_status", "Organic");
        conversionData.put("is_first_launch", String.valueOf(firstLaunch));
        final f listener = conversionListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.a(conversionData);
                }
            });
        }
    }

    /** setCurrencyCode(code) */
    public void a(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /** logEvent(context, name, values) */
    public void a(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = new HashMap<String, Object>(eventValues);
        if (currencyCode != null && !values.containsKey("af_currency")) {
            values.put("af_currency", currencyCode);
        }
        events.add(new Pair<String, Map<String, Object>>(eventName, values));
    }
}
