/*
 * Drives MainActivity's Unity-facing billing calls and reads the answers that reach
 * UnityPlayer.messages, with the app started offline so no automatic login signs anyone in. Each
 * test starts through startOffline and reads results through lastMessage, which scans for the
 * newest message sent to a given Unity method.
 */
package com.aldatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aldatia.niceplaygb.AldaTiaGBillingV3;
import com.aldatia.niceplaygb.AldaTiaGBillingV3Test;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewProcess.class)
public class BillingJobsTest {

    @Test
    public void buyProductNotSignedInSendsCodeZero() throws Exception {
        MainActivity activity = startOffline();

        activity.BuyProduct("gem30", "o1", "r1", "1", "s1");

        // With 0 tries the result is checked once, so the not-signed-in answer must already be
        // sent when BuyProduct returns or after one idle.
        JSONObject result = new JSONObject(lastMessage("InAppsPurchaseOnResult", 0));
        assertEquals(0, result.getInt("Code"));
        assertEquals("尚未登入", result.getString("Info"));
    }

    /** Signed in: the billing screen runs with the purchase's extras; the stand-in's unpaid end reaches Unity through BuyProductResultProc. */
    @Test
    public void buyProductSignedInSendsTheBillingScreensUnpaidResult() throws Exception {
        AldaTiaGBillingV3Test.bindBillingStandIn();
        MainActivity activity = startOffline();
        // The sign-in state and game uid are set by reflection, since the offline start never
        // signs in; the uid is a fresh guest from the server.
        ReflectionHelpers.setField(activity, "isSignIn", true);
        ReflectionHelpers.setField(activity, "mNPGameUid", AldaTiaGBillingV3Test.newGuestGameUid());

        activity.BuyProduct("gem30", "o1", "r1", "1", "s1");
        ShadowLooper.idleMainLooper();
        // The intent MainActivity started for result is run as its own billing screen by the
        // shared helper.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        AldaTiaGBillingV3 screen = AldaTiaGBillingV3Test.buyThroughStoreScreen(started);
        // The screen's result code and data are delivered back to MainActivity as the result of
        // that same intent.
        Shadows.shadowOf(activity).receiveResult(started, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());

        JSONObject result = new JSONObject(lastMessage("InAppsPurchaseOnResult", 0));
        // No allowPurchase precedes this test, so the purchase ends unpaid; Code -1 with an Info
        // starting "Error purchasing" is what reaches Unity.
        assertEquals(-1, result.getInt("Code"));
        assertTrue(result.getString("Info").startsWith("Error purchasing"));
    }

    @Test
    public void getProductListSendsPricesOfListedProducts() throws Exception {
        AldaTiaGBillingV3Test.bindBillingStandIn();
        MainActivity activity = startOffline();

        activity.GetProductList(new String[] {"gem30", "unlisted"}, 0);

        // Waits up to 100 tries of 20 ms, about 2 s, for the price list.
        JSONArray items = new JSONArray(lastMessage("InAppsPurchaseGetPriceOnResult", 100));
        // Only the listed gem30 comes back; "unlisted" is left out instead of being sent with an
        // empty price.
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals("gem30", item.getString("id"));
        assertEquals("TWD", item.getString("currencyCode"));
        // The listed price "NT$30" is split into the symbol "NT$" and the amount "30".
        assertEquals("NT$", item.getString("currencySymbol"));
        assertEquals("30", item.getString("price"));
        assertEquals("inapp", item.getString("type"));
    }

    /** MainActivity started without network, so the automatic login stops and nobody is signed in. */
    private static MainActivity startOffline() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The connectivity shadow is set on the controller's activity before setup(), so onCreate
        // already sees Wi-Fi disconnected and no mobile network.
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        controller.setup();
        ShadowLooper.idleMainLooper();
        // Messages from startup are dropped so lastMessage finds only those the test's own call
        // caused.
        UnityPlayer.messages.clear();
        return controller.get();
    }

    /** The last message sent to Unity's method, waiting up to tries * 20 ms for it. */
    private static String lastMessage(String method, int tries) throws Exception {
        // The loop runs tries + 1 times, so 0 still means one check; each round idles the main
        // looper before scanning.
        for (int i = 0; i <= tries; i++) {
            ShadowLooper.idleMainLooper();
            // The list is read under its lock because app threads may add to it, and it is scanned
            // from the end so the newest matching message wins.
            synchronized (UnityPlayer.messages) {
                for (int j = UnityPlayer.messages.size() - 1; j >= 0; j--) {
                    if (UnityPlayer.messages.get(j)[1].equals(method)) return UnityPlayer.messages.get(j)[2];
                }
            }
            Thread.sleep(20);
        }
        // assertNotNull on null always fails, with a message that names the method that got
        // nothing.
        assertNotNull(method + " not sent", null);
        return null;
    }
}
