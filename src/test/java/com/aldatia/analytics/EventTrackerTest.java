/*
 * Robolectric tests that drive EventTracker and check where each event ends up: on the event
 * server, read through sentEvents, and in the events lists of AppsFlyerLib, AppEventsLogger and
 * FirebaseAnalytics. Sending is asynchronous, so each test idles the main looper and sleeps in a
 * loop while polling the server. The first test checks the field mapping for each target. The
 * second checks delivery counts when the QA tool's bound service drops and reconnects.
 */
package com.aldatia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Pair;

import com.aldatia.eventaidl.EventAidlInterface;
import com.aldatia.sdk.LoginJobsTest;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** Needs the stand-in server (stubs/server/Server.java) running. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewBareProcess.class)
public class EventTrackerTest {

    @Test
    public void eventsWithAndWithoutFieldsReachEventServerAndAnalytics() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Earlier runs may already have sent events, so only entries after this count are
        // searched.
        int before = sentEvents().length();
        EventTracker tracker = new EventTracker(activity);
        tracker.logEvent("EventInit");

        Bundle fields = new Bundle();
        fields.putString("UID", "u-77");
        fields.putString("Type", "1");
        fields.putString("Amount", "300");
        fields.putString("Currency", "USD");
        fields.putString("Level", "5");
        tracker.logEventWithValue("EventGetStoreCoin", 4.99, fields);
        Bundle purchase = new Bundle();
        purchase.putString("Type", "gold");
        purchase.putString("Amount", "30");
        purchase.putString("ItemID", "sword");
        tracker.logEventWithBundle("EventItemPurchase", purchase);
        tracker.logEvent("EventGameQuit");

        JSONObject coin = null, quit = null;
        // Polls for up to 100 rounds of 100 ms, about 10 s, and stops early once both events are
        // seen.
        for (int wait = 0; wait < 100 && (coin == null || quit == null); wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            JSONArray sent = sentEvents();
            for (int i = before; i < sent.length(); i++) {
                JSONObject body = new JSONObject(sent.getJSONObject(i).getString("body"));
                if (body.getString("EventName").equals("EventGetStoreCoin") && body.optString("UID").equals("u-77")) coin = body;
                if (body.getString("EventName").equals("EventGameQuit")) quit = body;
            }
        }
        assertEquals("300", coin.getString("Amount"));
        assertEquals("USD", coin.getString("Currency"));
        // The value passed to logEventWithValue arrives as Value, while Amount and Currency arrive
        // as the strings put in the bundle.
        assertEquals(4.99, coin.getDouble("Value"), 0.001);
        assertEquals(activity.getPackageName(), quit.getString("PackageName"));
        assertTrue(quit.has("AID"));

        // The coin event must be the last one AppsFlyer recorded, named af_purchase with 4.99 as
        // af_revenue, so the later purchase and quit events must not reach AppsFlyer.
        Pair<String, Map<String, Object>> af = AppsFlyerLib.getInstance().events.get(AppsFlyerLib.getInstance().events.size() - 1);
        assertEquals("af_purchase", af.first);
        assertEquals(4.99, (Double) af.second.get("af_revenue"), 0.001);
        assertEquals("fb_mobile_purchase", AppEventsLogger.events.get(AppEventsLogger.events.size() - 1).first);
        // Firebase's last two entries must be the quit event, preceded by EventItemPurchase mapped
        // to spend_virtual_currency, with ItemID, Type and Amount renamed to item_name,
        // virtual_currency_name and value.
        java.util.List<Pair<String, Bundle>> firebase = com.google.firebase.analytics.FirebaseAnalytics.getInstance(activity).events;
        assertEquals("EventGameQuit", firebase.get(firebase.size() - 1).first);
        Bundle spend = firebase.get(firebase.size() - 2).second;
        assertEquals("spend_virtual_currency", firebase.get(firebase.size() - 2).first);
        assertEquals("sword", spend.getString("item_name"));
        assertEquals("gold", spend.getString("virtual_currency_name"));
        assertEquals("30", spend.getString("value"));
    }

    /** The QA tool's service stops and the system connects it again: each event reaches the server once and the QA tool at most once. */
    @Test
    public void qaToolRestartNeitherDoublesNorRepeatsEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo qaTool = new PackageInfo();
        qaTool.packageName = "com.aldatia.qatool";
        // Registers the QA tool's package with the shadow package manager, so the device appears
        // to have it installed.
        Shadows.shadowOf(activity.getPackageManager()).installPackage(qaTool);
        final List<String> qaEvents = new ArrayList<>();
        EventAidlInterface.Stub qaService = new EventAidlInterface.Stub() {
            public void reportEvent(String packageName, String eventName, String desc) { qaEvents.add(eventName); }
            public void sendEvent(String eventName) { }
            public void sendEventDetail(int sn, long time, boolean enable, float progress, double amount, String desc) { }
            public android.os.IBinder asBinder() { return this; }
        };
        ComponentName name = new ComponentName("com.aldatia.qatool", "com.aldatia.qatool.client.ClientService");
        // Any bindService to this component connects to the in-process stub, whose reportEvent
        // records event names in qaEvents.
        Shadows.shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(name, qaService);
        EventTracker tracker = new EventTracker(activity);
        tracker.logEvent("EventInit");
        // Runs the queued main-thread work so the bind completes and its connection can be
        // fetched.
        ShadowLooper.idleMainLooper();
        ServiceConnection connection = Shadows.shadowOf(activity.getApplication()).getBoundServiceConnections().get(0);
        // Plays back the service stopping. The next event is logged while disconnected, and then
        // the reconnection is played back.
        connection.onServiceDisconnected(name);
        // A unique UID per run lets the count below find only this run's event, even with older
        // requests still stored on the server.
        String uid = "qa-" + System.nanoTime();
        Bundle fields = new Bundle();
        fields.putString("UID", uid);
        tracker.logEventWithBundle("EventQaStopped", fields);
        connection.onServiceConnected(name, qaService);
        tracker.logEvent("EventGameQuit");

        int sent = 0;
        // Polls for the full 3 s without stopping early, so a late duplicate would still be
        // counted.
        for (int wait = 0; wait < 30; wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            JSONArray all = sentEvents();
            sent = 0;
            for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("body").contains(uid)) sent++;
        }
        assertEquals(1, sent);
        // The event logged while disconnected must never reach the QA tool, and the other two
        // events must arrive once each, in order.
        assertEquals(Arrays.asList("EventInit", "EventGameQuit"), qaEvents);
    }

    private static JSONArray sentEvents() throws Exception {
        // The server returns every request recorded under the name SetEvent as one JSON array. The
        // \A delimiter reads the whole body as a single token.
        try (InputStream in = new URL("http://api-sdk.gamesdk.example/StandIn/Requests?name=SetEvent").openStream()) {
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
