/*
 * Parses one product's JSON text into fields when the object is built and keeps the raw text for
 * toString; the getters only return what the constructor stored.
 */
package com.aldatia.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it (one entry of getSkuDetails' DETAILS_LIST).
 */
public class SkuDetails {
    String itemType;
    String sku;
    String type;
    String price;
    String currencyCode;
    String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        json = jsonSkuDetails;
        // Malformed text makes JSONObject throw JSONException, so the constructor fails and no
        // object exists.
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        // A missing "type" falls back to the itemType argument; the other optString calls give ""
        // when their key is absent.
        type = o.optString("type", itemType);
        price = o.optString("price");
        currencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return sku; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getCurrencyCode() { return currencyCode; }

    public String toString() {
        return "SkuDetails:" + json;
    }
}
