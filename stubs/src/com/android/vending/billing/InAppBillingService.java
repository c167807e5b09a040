// Stand-in for Google Play's billing service, the one IInAppBillingService binds to: no purchase goes through
// unless a test's own call allows it; the products listed and the purchases owned are kept in memory.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class InAppBillingService extends Service {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    /** sku -> details, as the store lists them */
    private static final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    /** sku -> key that signs the next purchase of it */
    private static final Map<String, PrivateKey> allowed = new HashMap<String, PrivateKey>();
    /** purchase token -> {type, sku, purchase data, signature} */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static int screens;

    /** Lists a product in the store: its type ("inapp" or "subs"), its price as shown (e.g. "NT$30"), its currency. */
    public static synchronized void addProduct(String sku, String type, String price, String currencyCode) {
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                    .put("price_currency_code", currencyCode).put("title", sku).put("description", sku));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A test's own call: the next purchase of sku goes through, its data signed with signingKey (SHA1withRSA). */
    public static synchronized void allowPurchase(String sku, PrivateKey signingKey) {
        allowed.put(sku, signingKey);
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && isType(type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            synchronized (InAppBillingService.class) {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    JSONObject product = products.get(sku);
                    // Each detail has only productId, type, price, price_currency_code, title and
                    // description. Google Play also sends price_amount_micros. This method never
                    // checks apiVersion or packageName.
                    if (product != null && product.optString("type").equals(type)) {
                        details.add(product.toString());
                    }
                }
            }
            Bundle result = response(OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (apiVersion < 3 || !isType(type)) {
                return response(BILLING_UNAVAILABLE);
            }
            Intent screen = new Intent().setClassName("com.android.vending", "com.android.vending.billing.PurchaseActivity");
            synchronized (InAppBillingService.class) {
                for (String[] purchase : owned.values()) {
                    if (purchase[1].equals(sku)) {
                        return response(ITEM_ALREADY_OWNED);
                    }
                }
                PrivateKey key = allowed.remove(sku);
                if (key == null) {
                    // The buyer leaves the purchase screen without paying.
                    screen.putExtra("RESPONSE_CODE", USER_CANCELED);
                } else {
                    try {
                        String token = UUID.randomUUID().toString();
                        String data = new JSONObject().put("orderId", "GPA." + digits(4) + "-" + digits(4) + "-" + digits(4) + "-" + digits(5))
                                .put("packageName", packageName).put("productId", sku)
                                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                                .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
                        Signature signer = Signature.getInstance("SHA1withRSA");
                        signer.initSign(key);
                        signer.update(data.getBytes(StandardCharsets.UTF_8));
                        String signature = Base64.getEncoder().encodeToString(signer.sign());
                        owned.put(token, new String[] {type, sku, data, signature});
                        screen.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                                .putExtra("INAPP_DATA_SIGNATURE", signature);
                    } catch (JSONException | GeneralSecurityException e) {
                        return response(ERROR);
                    }
                }
                Bundle result = response(OK);
                result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, ++screens, screen,
                        PendingIntent.FLAG_IMMUTABLE));
                return result;
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (InAppBillingService.class) {
                // Every owned purchase of the type comes back at once. continuationToken is
                // ignored and no INAPP_CONTINUATION_TOKEN is set, whereas Google Play pages long
                // lists with that token. Purchases are not kept per packageName, so all packages
                // see the same ones.
                for (String[] purchase : owned.values()) {
                    if (purchase[0].equals(type)) {
                        skus.add(purchase[1]);
                        data.add(purchase[2]);
                        signatures.add(purchase[3]);
                    }
                }
            }
            Bundle result = response(OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingService.class) {
                // Any known token is consumed, a subscription's too, though Google Play does not
                // consume subscriptions.
                return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static boolean isType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String digits(int count) {
        StringBuilder digits = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }
}
