/*
 * Runs a full purchase through AldaTiaGBillingV3 against the InAppBillingService test service and
 * the app's server. The public helpers are shared with the other billing tests. bindBillingStandIn
 * makes the Play Store appear installed and binds its billing component to the test service.
 * buyThroughStoreScreen drives the activity until it opens the purchase screen, answers that
 * screen and waits for the activity to finish. newGuestGameUid gets a fresh user id from the
 * server's login endpoint.
 */
package com.aldatia.niceplaygb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.aldatia.common.AndroidUtils;
import com.aldatia.common.HttpPoster;
import com.aldatia.sdk.LoginJobsTest;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

/** Needs the stand-in server (stubs/server/Server.java) running, as stubs/test.sh and .ci/run start it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginJobsTest.NewBareProcess.class)
public class AldaTiaGBillingV3Test {

    @Test
    public void purchaseSetByTheTestIsVerifiedAndEndsOk() throws Exception {
        // A new RSA key pair per test: the private key goes to the service so it can sign the
        // purchase, and the public key goes to the screen as Base64 so it can check that
        // signature.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        InAppBillingService.allowPurchase("gem30", keys.getPrivate());
        bindBillingStandIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AldaTiaGBillingV3.class)
                .putExtra(AldaTiaGBillingV3.EXTRA_PUBLIC_KEY, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP))
                .putExtra(AldaTiaGBillingV3.EXTRA_ITEM_ID, "gem30").putExtra(AldaTiaGBillingV3.EXTRA_USER_ID, newGuestGameUid())
                .putExtra(AldaTiaGBillingV3.EXTRA_APP_ID, "YOUR_APP_ID").putExtra(AldaTiaGBillingV3.EXTRA_SERVER_ID, "s1")
                .putExtra("Level", "1").putExtra(AldaTiaGBillingV3.EXTRA_GAME_ORDER, "o1");
        // The extras name the item, user, app, server, level and game order that the screen sends
        // with the purchase.
        ShadowActivity shadow = Shadows.shadowOf(buyThroughStoreScreen(intent));

        // A result code of 1 with the message "ok" and a trade id marks a purchase that was
        // verified and finished.
        assertEquals(1, shadow.getResultCode());
        assertEquals("ok", shadow.getResultIntent().getStringExtra(AldaTiaGBillingV3.KEY_MESSAGE));
        assertNotNull(shadow.getResultIntent().getStringExtra(AldaTiaGBillingV3.KEY_TRADE_ID));
    }

    /** The Play Store present and the billing stand-in bound, listing gem30. */
    public static void bindBillingStandIn() {
        // Installing a package named com.android.vending is what makes the Play Store look present
        // to the app.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        // Any bindService to that component is answered with the binder from the service's onBind.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(null));
        // Lists gem30 as an in-app product priced at NT$30 in TWD, which the price-list test
        // splits into symbol and amount.
        InAppBillingService.addProduct("gem30", "inapp", "NT$30", "TWD");
    }

    /** Runs the billing screen on intent and answers the stand-in store screen it opens; returns once the screen has finished. */
    public static AldaTiaGBillingV3 buyThroughStoreScreen(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so its purchase request can
        // start from those callbacks.
        AldaTiaGBillingV3 activity = Robolectric.buildActivity(AldaTiaGBillingV3.class, intent).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // Waits up to 300 rounds of 20 ms, about 6 s, for the activity to launch the purchase
        // screen through an IntentSender.
        for (int i = 0; i < 300 && shadow.getLastIntentSenderRequest() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowActivity.IntentSenderRequest screen = shadow.getLastIntentSenderRequest();
        // The intent saved in the pending intent is handed back as the screen's result data,
        // standing for the store's reply.
        Intent answer = Shadows.shadowOf(((RoboIntentSender) screen.intentSender).getPendingIntent()).getSavedIntent();
        // onActivityResult is called directly with RESULT_OK and the request code the activity
        // used, since no real store screen runs.
        activity.onActivityResult(screen.requestCode, Activity.RESULT_OK, answer);
        // Waits up to another 6 s for finish; the activity is returned even if it has not
        // finished, and callers then assert on its result.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return activity;
    }

    /**
     * Posts to the server's MakeLogin with the app id, the package and an MD5 sign over key,
     * package and app id in that order. It returns the NPGameUID of the new guest. The JSON body
     * is read from the second element of the poster's answer.
     */
    public static String newGuestGameUid() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Map<String, String> params = new HashMap<String, String>();
        params.put("AppID", "YOUR_APP_ID");
        params.put("PackageName", pkg);
        params.put("sign", AndroidUtils.md5("YOUR_API_KEY" + pkg + "YOUR_APP_ID"));
        String[] answer = new HttpPoster().post("https://api.gamesdk.example/api/MemberV3/MakeLogin", params, 10000);
        return new JSONObject(answer[1]).getString("NPGameUID");
    }
}
