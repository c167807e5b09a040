/*
 * Parses one purchase record from the store's JSON into the PurchaseData fields. It keeps the raw
 * JSON and signature so verify can check them later against the app's RSA public key. Construction
 * only parses and never checks the signature.
 */
package com.aldatia.iab;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.aldatia.niceplaygb.PurchaseData;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * A Play purchase ("inapp" or "subs"): PurchaseData filled from INAPP_PURCHASE_DATA, with the
 * original JSON, its signature and the app's public key to verify it with.
 */
public class Purchase extends PurchaseData {
    String itemType;
    String originalJson;
    String signature;
    String base64PublicKey;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature, String base64PublicKey) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.base64PublicKey = base64PublicKey;
        // Text that is not a JSON object throws JSONException here; missing fields do not, because
        // optString gives an empty string for them.
        JSONObject o = new JSONObject(originalJson);
        setOrderId(o.optString("orderId"));
        setPackageName(o.optString("packageName"));
        setProductId(o.optString("productId"));
        setPurchaseTime(o.optString("purchaseTime"));
        setPurchaseState(o.optString("purchaseState"));
        setDeveloperPayload(o.optString("developerPayload"));
        // Reads token first and falls back to purchaseToken; with neither key present, the token
        // is empty.
        setPurchaseToken(o.optString("token", o.optString("purchaseToken")));
    }

    public String getItemType() { return itemType; }
    public String getSku() { return getProductId(); }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }

    /** True when the signature is the app key's SHA1withRSA signature of the purchase data. */
    public boolean verify() {
        // No signature or no key counts as a failed check, never as a pass.
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey))
            return false;
        try {
            // The key is decoded as Base64 X.509 data. The signature is checked over the exact
            // UTF-8 bytes of the original JSON, so a re-serialised copy would not verify.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(originalJson.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e("IabHelper", "Purchase signature verification failed: " + e);
            return false;
        }
    }

    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
