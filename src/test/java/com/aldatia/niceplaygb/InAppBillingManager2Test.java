package com.aldatia.niceplaygb;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ComponentName;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InAppBillingManager2Test {

    @Test
    public void pricesOfListedProductsOnly() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(null));
        InAppBillingService.addProduct("gem30", "inapp", "NT$30", "TWD");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Object[] result = new Object[2];
        new InAppBillingManager2().initialize(activity, new String[] {"gem30", "unlisted"}, "KEY",
                new InAppBillingManager2.ResultCallback() {
                    @Override
                    public void onResult(int state, String json, String msg) {
                        result[0] = state;
                        result[1] = json;
                    }
                });
        for (int i = 0; i < 100 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, result[0]);
        JSONArray items = new JSONArray((String) result[1]);
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        assertEquals("gem30", item.getString("id"));
        assertEquals("TWD", item.getString("currencyCode"));
        assertEquals("NT$", item.getString("currencySymbol"));
        assertEquals("30", item.getString("price"));
        assertEquals("inapp", item.getString("type"));
    }
}
