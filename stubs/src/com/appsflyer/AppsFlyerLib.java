// Stand-in for AppsFlyer's AppsFlyerLib: install attribution for this device and the in-app events logged, kept in
// memory.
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

public class AppsFlyerLib {

    private static AppsFlyerLib instance;

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String currencyCode;
    private String uninstallToken;

    public final List<Pair<String, Map<String, Object>>> events =
            Collections.synchronizedList(new ArrayList<Pair<String, Map<String, Object>>>());

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        return this;
    }

    /**
     * Reports this launch's conversion data to the listener. The app was installed without an ad,
     * so the install is organic; is_first_launch is "true" on the first launch on this device only.
     */
    public void start(Application application) {
        SharedPreferences prefs = application.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        boolean firstLaunch = !prefs.getBoolean("launched", false);
        prefs.edit().putBoolean("launched", true).commit();
        final Map<String, String> conversionData = new HashMap<String, String>();
        conversionData.put("af_status", "Organic");
        conversionData.put("is_first_launch", String.valueOf(firstLaunch));
        final AppsFlyerConversionListener listener = conversionListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onInstallConversionDataLoaded(conversionData);
                }
            });
        }
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = new HashMap<String, Object>(eventValues);
        if (currencyCode != null && !values.containsKey("af_currency")) {
            values.put("af_currency", currencyCode);
        }
        // Events are only kept in this list and never sent, unlike AppsFlyer, which reports them
        // to its servers. The dev key given to init is never used.
        events.add(new Pair<String, Map<String, Object>>(eventName, values));
    }

    public void updateServerUninstallToken(Context context, String token) {
        this.uninstallToken = token;
    }
}
