/*
 * Checks that a Google login in a month where the birthday gift was already given sends no
 * birthday check to the server and shows no BirthdayGiftDialog. It counts the server's logged
 * CheckBirthdaySerial requests before and after the login. googleLogin goes from a new guest to
 * the login dialog's Google button and answers the account picker.
 */
package com.aldatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.aldatia.login.UserDataStore;
import com.aldatia.toollist_three.network.BirthdayGiftDialog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/** The birthday gift after a Google login, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewProcess.class)
public class BirthdayGiftJobsTest {

    private Application app;

    @Before
    public void setUp() {
        // Marks privacy as accepted and the terms as current, so start goes straight to the guest
        // login.
        app = LoginJobsTest.privacyAccepted();
    }

    /**
     * The server returns its recorded requests of that name as a JSON array, so its length is the
     * number of checks made so far.
     */
    private static int birthdayChecks() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1/StandIn/Requests?name=CheckBirthdaySerial").openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).length();
        }
    }

    private static boolean loggedIn() throws Exception {
        // True once an OnLoginResult with Code 1 arrives within 10 s.
        return LoginJobsTest.await(1) != null;
    }

    private static Button button(View v, String text) {
        // Matches only a visible Button whose text is exactly the given string, depth-first; the
        // first match wins.
        if (v instanceof Button && v.getVisibility() == View.VISIBLE && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** A new guest, then the login dialog's Google sign-in with the device's account. */
    private MainActivity googleLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(loggedIn());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // The Play Store package is installed before the Google button is pressed.
        Shadows.shadowOf(app.getPackageManager()).installPackage(store);
        // Clearing the guest login's messages makes the next loggedIn() true only for the Google
        // login's own Code 1.
        UnityPlayer.messages.clear();

        main.ShowLogin(true);
        ShadowLooper.idleMainLooper();
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Google").performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(main).getNextStartedActivityForResult();
        // The picker is answered with its own intent as the result data.
        Shadows.shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, picker.intent);
        assertTrue(loggedIn());
        return main;
    }

    @Test
    public void giftNotAgainThisMonthSkipsTheCheck() throws Exception {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so +1 stores January as "1"; year and month together mark
        // the gift as given this month.
        UserDataStore.setBirthGiftYear(app, Integer.toString(now.get(Calendar.YEAR)));
        UserDataStore.setBirthGiftMonth(app, Integer.toString(now.get(Calendar.MONTH) + 1));
        // The server keeps requests from earlier tests, so the test compares against a baseline
        // rather than zero.
        int before = birthdayChecks();

        googleLogin();
        // The sleep and idle give any check that would follow the login time to reach the server
        // before it is counted.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        assertEquals(before, birthdayChecks());
        assertFalse(ShadowDialog.getLatestDialog() instanceof BirthdayGiftDialog);
    }
}
