/*
 * Starts MainActivity under Robolectric with Wi-Fi reported as disconnected and no mobile network,
 * then idles the main looper so the start-up work can run. It then searches the messages recorded
 * on UnityPlayer for a login result that was sent to the helper object. The test passes when that
 * result has code -500 and the info text "Network error", and the latest dialog is still showing.
 */
package com.aldatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewProcess.class)
public class LoginListenerTest {

    /** MainActivity's login listener gets the -500 event LoginManager2 dispatches at start without network; the retry dialog shows. */
    @Test
    public void startWithoutNetworkReachesUnity() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network state is set on the shadow before setup(), so the start-up code sees it.
        // Setting the mobile entry to null leaves no network of either type.
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The list is static, so it is cleared here; otherwise a message left by an earlier test
        // could satisfy the search.
        UnityPlayer.messages.clear();

        controller.setup();
        ShadowLooper.idleMainLooper();

        JSONObject result = null;
        // Only OnLoginResult messages to AldatiaHelperObject with code -500 match, and the last
        // match is kept; any other code, such as a later success, is skipped.
        for (String[] m : UnityPlayer.messages) {
            if (m[0].equals("AldatiaHelperObject") && m[1].equals("OnLoginResult")
                    && new JSONObject(m[2]).getInt("Code") == -500) result = new JSONObject(m[2]);
        }
        assertNotNull(result);
        assertEquals("Network error", result.getString("Info"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
