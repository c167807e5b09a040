/*
 * Exercises the calls that MainActivity offers to Unity, on an activity started without a network
 * so that start-up never logs in and each test sets up the state it needs. Each outcome is read
 * from an object the test can reach: the event list of FirebaseAnalytics, the subscribed messaging
 * topics, Robolectric's record of started intents and scheduled alarms, and shared preferences. A
 * signed-in state is produced by writing the private isSignIn flag, because no login completes
 * offline.
 */
package com.aldatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Pair;

import com.aldatia.login.UserDataStore;
import com.aldatia.login.WebViewActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;

/** The Unity calls of issues 11 and 12 on a started MainActivity (offline, so no login runs). */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewProcess.class)
public class UnityCallsTest {

    /**
     * Wi-Fi disconnected and no mobile network are set before setup(), so the activity starts
     * offline and sends no login request. Idling the looper lets the posted start-up work finish
     * before the test calls into the activity.
     */
    private MainActivity start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        controller.setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Reflection is the only way these tests reach the signed-in branches without a completed
     * login. The helper breaks if isSignIn is renamed or stops being a boolean.
     */
    private static void signIn(MainActivity activity) throws Exception {
        Field f = MainActivity.class.getDeclaredField("isSignIn");
        f.setAccessible(true);
        f.setBoolean(activity, true);
    }

    @Test
    public void eventLogMapsFieldsAndIgnoresUnparsableJson() {
        MainActivity activity = start();
        List<Pair<String, Bundle>> firebase = FirebaseAnalytics.getInstance(activity).events;
        // Event 4 with levelAmount "12" is expected to be logged as level_up with a "level" value
        // of "12"; the newest event is read from the end of the list.
        activity.EventLog(4, "{\"levelType\":\"0\",\"levelAmount\":\"12\"}");
        assertEquals("level_up", firebase.get(firebase.size() - 1).first);
        assertEquals("12", firebase.get(firebase.size() - 1).second.getString("level"));
        // A null payload is accepted: event 39 still logs EventGameQuit without any fields.
        activity.EventLog(39, null);
        assertEquals("EventGameQuit", firebase.get(firebase.size() - 1).first);
        // The count before the malformed JSON. An equal count afterwards shows that nothing was
        // logged, and the test itself shows that no exception escaped.
        int logged = firebase.size();
        activity.EventLog(4, "{levelType:");
        assertEquals(logged, firebase.size());
    }

    @Test
    public void setLanguageMapsGameIdStoresItAndSwitchesTopic() {
        MainActivity activity = start();
        // Game language 4 is expected to be stored as "3" and to subscribe to ko-KR. Language 2
        // stores "2" and subscribes to zh-CN. The switch must also unsubscribe ko-KR, so only one
        // language topic remains.
        activity.SetLanguage(4);
        assertEquals("3", UserDataStore.readLanguage(activity, true));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("ko-KR"));
        activity.SetLanguage(2);
        assertEquals("2", UserDataStore.readLanguage(activity, true));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("zh-CN"));
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("ko-KR"));
    }

    @Test
    public void supportCenterOpensOnlyWhenSignedIn() throws Exception {
        MainActivity activity = start();
        // While signed out nothing is started; the looper is idled in case the start is posted
        // rather than done at once.
        activity.ShowSupportCenter("s1", "r1");
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        signIn(activity);
        activity.ShowSupportCenter("s1", "r1");
        ShadowLooper.idleMainLooper();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The url must start with the support page and the app id, and must carry the server and
        // role arguments in that order.
        assertTrue(page.getStringExtra("url").startsWith("https://service-webpage.example/Contact/Index?Appid=KK"));
        assertTrue(page.getStringExtra("url").contains("&Serverid=s1&Role=r1"));
    }

    @Test
    public void achievementUnlockAndIncrementReachPlayGames() throws Exception {
        MainActivity activity = start();
        // Runs the sign-in intent through GoogleSignIn so that getLastSignedInAccount returns an
        // account; its id names the preferences file checked below.
        GoogleSignIn.getSignedInAccountFromIntent(
                GoogleSignIn.getClient(activity, null).getSignInIntent());
        signIn(activity);
        // A count of -1 unlocks the achievement, while a positive count adds steps: 5 followed by
        // 7 must give 12, not the last value 7.
        activity.AchievementUnlock("ach1", -1);
        activity.AchievementUnlock("board1", 5);
        activity.AchievementUnlock("board1", 7);
        String id = GoogleSignIn.getLastSignedInAccount(activity).getId();
        // Achievement state is read from a preferences file whose name includes the account id.
        android.content.SharedPreferences games = activity.getSharedPreferences("games.achievements." + id, Context.MODE_PRIVATE);
        assertTrue(games.getBoolean("ach1.unlocked", false));
        assertEquals(12, games.getInt("board1.steps", 0));
    }

    @Test
    public void restartSetsRelaunchAlarmAndFinishesBeforeExit() {
        MainActivity activity = start();
        // This security manager turns System.exit into a SecurityException so the test survives
        // RestartSelfApp, and checkPermission is overridden to permit everything else. The
        // previous manager is restored in finally so that later code can exit normally.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // The expected exception from the exit attempt ends the call, and the catch block
            // swallows it. The checks below then show that the alarm was set and finish() was
            // called before exit was reached.
            activity.RestartSelfApp();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        // The pending intent of the next scheduled alarm must relaunch MainActivity.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
