/*
 * Checks that InAppBillingManager picks up a purchase that is still owned at the store, posts it
 * to the server and consumes it. The purchase is made through the billing screen, whose result is
 * never delivered, so the item stays owned. The manager then runs on a separate activity. The
 * store() and ownedToken() helpers query the test billing service directly.
 */
package com.aldatia.niceplaygb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import com.aldatia.sdk.LoginJobsTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

/** Needs the stand-in server (stubs/server/Server.java) running. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewBareProcess.class)
public class InAppBillingManagerTest {

    /**
     * Each call sets up a new service instance and wraps its binder, so ownership must be kept by
     * the service across instances for these reads to work.
     */
    private static IInAppBillingService store() {
        return IInAppBillingService.Stub.asInterface(Robolectric.setupService(InAppBillingService.class).onBind(null));
    }

    /**
     * Asks for owned in-app items (API version 3, no continuation token) and returns the purchase
     * token of the first one whose productId matches, or null if none does.
     */
    private static String ownedToken(String sku) throws Exception {
        List<String> data = store().getPurchases(3, RuntimeEnvironment.getApplication().getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        for (String d : data) {
            if (new JSONObject(d).getString("productId").equals(sku)) return new JSONObject(d).getString("purchaseToken");
        }
        return null;
    }

    @Test
    public void ownedPurchaseIsPostedToTheServerAndConsumed() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        InAppBillingService.allowPurchase("gem30", keys.getPrivate());
        AldaTiaGBillingV3Test.bindBillingStandIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AldaTiaGBillingV3.class)
                .putExtra(AldaTiaGBillingV3.EXTRA_PUBLIC_KEY, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP))
                .putExtra(AldaTiaGBillingV3.EXTRA_ITEM_ID, "gem30")
                .putExtra(AldaTiaGBillingV3.EXTRA_USER_ID, AldaTiaGBillingV3Test.newGuestGameUid())
                .putExtra(AldaTiaGBillingV3.EXTRA_APP_ID, "YOUR_APP_ID").putExtra(AldaTiaGBillingV3.EXTRA_SERVER_ID, "s1")
                .putExtra("Level", "1").putExtra(AldaTiaGBillingV3.EXTRA_GAME_ORDER, "o1");
        // paid at the store, but the billing screen never hears back: the item stays owned
        ShadowActivity screen = Shadows.shadowOf(Robolectric.buildActivity(AldaTiaGBillingV3.class, intent).setup().get());
        // Waits only until the purchase screen has been requested, at most 300 rounds of 20 ms.
        for (int i = 0; i < 300 && screen.getLastIntentSenderRequest() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        String token = ownedToken("gem30");
        assertNotNull(token);

        // The manager gets a plain activity, not the billing screen, so whatever it finds comes
        // from the store's owned list.
        new InAppBillingManager(Robolectric.buildActivity(Activity.class).setup().get()).start();
        // Polls until gem30 is no longer owned, up to about 6 s.
        for (int i = 0; i < 300 && ownedToken("gem30") != null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // Passes when gem30 is gone (token.equals(null) is false) or owned under a new token; it
        // fails only while the original purchase is still owned.
        assertFalse(token.equals(ownedToken("gem30")));
        // Reads the server's log of Purchase requests; the old token must be in it, which shows
        // the manager posted the purchase before consuming it.
        try (InputStream in = new URL("http://127.0.0.1/StandIn/Requests?name=Purchase").openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(token));
        }
    }
}
