/*
 * Calls MainActivity's ShowVip after a guest login against a local HTTP server, and reads
 * OnVipResult from the messages recorded on UnityPlayer. loggedIn builds the activity, waits for a
 * successful login result, and waits for LoginManager2's private showVvipModal to become 1. It
 * then clears the messages so that only later results are seen. One test binds a phone through the
 * server and expects code 10 with a GoldVipDialog showing; the other turns the server's modal
 * switch off before login and expects -99.
 */
package com.aldatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;

import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.LoginManager2;
import com.aldatia.login.UserDataStore;
import com.aldatia.vip.GoldVipDialog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Unity's ShowVip after a guest login against the stand-in server; OnVipResult read from UnityPlayer.messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewProcess.class)
public class VipJobsTest {

    private Application app;

    @Before
    public void setUp() {
        // Keeps the Application returned by LoginJobsTest.privacyAccepted; it is used below to
        // read the stored game uid.
        app = LoginJobsTest.privacyAccepted();
    }

    private static String get(String url) throws Exception {
        // A plain GET that reads the whole body as UTF-8; try-with-resources closes the stream
        // even if reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first payload of method, waiting up to 10 s for it and for the login request in flight to end. */
    private static JSONObject await(String method) throws Exception {
        // 200 rounds of 50 ms give the ten seconds. Each round idles the main looper first, so
        // that posted callbacks can add their messages.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            // The list is locked while it is iterated so that adds made under the same lock cannot
            // interleave. A match counts only once AuthHttpClient reports no request in progress.
            synchronized (UnityPlayer.messages) {
                for (String[] m : UnityPlayer.messages) if (m[1].equals(method) && !AuthHttpClient.requestInProgress) return new JSONObject(m[2]);
            }
            Thread.sleep(50);
        }
        // Returns null after the timeout, and callers assert non-null.
        return null;
    }

    /** Logs in as a new guest and waits for the tool-list state that carries the VIP switches. */
    private MainActivity loggedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject login = await("OnLoginResult");
        assertNotNull(login);
        assertEquals(1, login.getInt("Code"));
        // showVvipModal is private, so it is read by reflection. It is polled because it can still
        // be 0 when the login result arrives.
        Field vvip = LoginManager2.class.getDeclaredField("showVvipModal");
        vvip.setAccessible(true);
        for (int i = 0; i < 200 && vvip.getInt(LoginManager2.getInstance()) == 0; i++) Thread.sleep(50);
        assertEquals(1, vvip.getInt(LoginManager2.getInstance()));
        // Cleared so that await in the test sees only the VIP result and not the login result.
        UnityPlayer.messages.clear();
        return main;
    }

    @Test
    public void qualifiedMemberSeesTheGoldVipDialog() throws Exception {
        MainActivity main = loggedIn();
        // a VIP member is one whose phone is bound
        String uid = UserDataStore.readGameUid(app, true);
        // The reply's msg ends with the verification code, so its last six characters are sent
        // back to complete the binding.
        String sent = new JSONObject(get("http://127.0.0.1/API/PhoneMemberBind/CheckVerifyCode?UID=" + uid
                + "&PhoneNumber=886912345678")).getString("msg");
        get("http://127.0.0.1/API/PhoneMemberBind/BindPhoneAccount?UID=" + uid + "&PhoneNumber=886912345678&Code="
                + sent.substring(sent.length() - 6));

        // By the time ShowVip runs, the server has bound a phone to this member's uid.
        main.ShowVip();
        JSONObject result = await("OnVipResult");
        assertNotNull(result);
        assertEquals(10, result.getInt("code"));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof GoldVipDialog);
        assertTrue(shown.isShowing());
    }

    @Test
    public void unqualifiedMemberWithBindingOffGetsMinus99() throws Exception {
        get("http://127.0.0.1/StandIn/Set?ShowVIPModal=0");
        // The server switch is set before loggedIn, and Reset runs in finally so the server
        // returns to its defaults even when the login fails.
        MainActivity main;
        try {
            main = loggedIn();
        } finally {
            get("http://127.0.0.1/StandIn/Reset");
        }

        main.ShowVip();
        JSONObject result = await("OnVipResult");
        assertNotNull(result);
        assertEquals(-99, result.getInt("code"));
    }
}
