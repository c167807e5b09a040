// Stand-in for Firebase's FirebaseAnalytics: records the events logged, in order.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle parameters) {
        // Only kept in memory, with the bundle copied; nothing is sent.
        events.add(new Pair<String, Bundle>(name, parameters == null ? new Bundle() : new Bundle(parameters)));
    }
}
