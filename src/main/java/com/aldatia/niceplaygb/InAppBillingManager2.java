/*
 * Loads store listing details for a fixed set of SKUs and reports them to a caller as one JSON
 * array string. initialize stores the callback, builds a new IabHelper and starts setup; the setup
 * listener then starts an asynchronous inventory query, and the query listener splits each price,
 * collects the items, reports once and disposes the helper. The callback state is -1 when setup
 * fails, 0 when the query fails or no SKU had details, and 1 with the JSON otherwise. Because the
 * helper is disposed after its one query, every lookup needs a fresh initialize call.
 */
package com.aldatia.niceplaygb;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.aldatia.iab.BillingResult;
import com.aldatia.iab.IabHelper;
import com.aldatia.iab.IabHelper.InventoryListener;
import com.aldatia.iab.Inventory;

public class InAppBillingManager2 {

    private static String logTag = "AldaTiaGBillingItem";
    private ResultCallback callback = null;
    private IabHelper helper = null;
    private List<String> itemSkus= null;;
    /**
     * Holds one object per SKU that had details; initialize replaces it with an empty array so
     * items from an earlier run are not reported again.
     */
    private JSONArray itemsJson = null;

    public InAppBillingManager2() {

    }

    public interface ResultCallback{
        /**
         * state is -1 for a setup failure, 0 for a query failure or no items, and 1 for success;
         * productJson is an empty string in every case but success.
         */
        void onResult(int state, String productJson, String message);
    }

    public void initialize(Activity activity,String[] moreItemSkus,String base64, ResultCallback callback) {
        this.callback = callback;
        helper = null;
        helper = new IabHelper(activity, base64);
        itemSkus = null;
        // Arrays.asList wraps the caller's array, and the query listener walks the SKUs in that
        // order.
        itemSkus = Arrays.asList(moreItemSkus);
        itemsJson = null;
        itemsJson = new JSONArray();

        for(int i=0; i<moreItemSkus.length; i++){
            Log.d(logTag, "moreItemSkus = " + moreItemSkus[i]);
        }
        Log.d(logTag, "base64 = " + base64);

        helper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {

                Log.d(logTag, "Setup finished.");
                if (!result.isSuccess()) {
                    InAppBillingManager2.this.callback.onResult(-1, "", "Failed to IabSetup");
                    Log.e(logTag, "Problem setting up in-app billing: " + result);
                    return;
                }
                // If the field has been set to null in the meantime, no query is started and the
                // caller gets the same failure as a failed setup.
                if (helper == null){
                    InAppBillingManager2.this.callback.onResult(-1, "", "Failed to IabSetup");
                    return;
                }
                Log.d(logTag, "Setup successful. Querying inventory.");
                try {
                    // The same SKU list is passed for both list arguments; the outcome arrives in
                    // mInventoryListener.
                    helper.queryInventoryAsync(true,itemSkus,itemSkus,mInventoryListener);
                    } catch (IabHelper.BillingException e) {
                    Log.d(logTag, "Exception : " + e.toString());
                    InAppBillingManager2.this.callback.onResult(0, "", "Failed to query inventory");
                    }
            }
        });
    }

    private InventoryListener mInventoryListener = new IabHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (result.isFailure()) {
                callback.onResult(0, "", "Failed to query inventory");
                DebugLog.logError("Failed to query inventory: " + result);
                return;
            }

            for(int i=0;i < itemSkus.size(); i++){
                Log.e(logTag, "itemList " + itemSkus.get(i));
                // SKUs with no details in the inventory are skipped, so the array may hold fewer
                // entries than were requested.
                if(inventory.getSkuDetails(itemSkus.get(i)) != null){
                    String id = inventory.getSkuDetails(itemSkus.get(i)).getSku();
                    String priceString = inventory.getSkuDetails(itemSkus.get(i)).getPrice();
                    String currencyCode = inventory.getSkuDetails(itemSkus.get(i)).getCurrencyCode();
                    String type = inventory.getSkuDetails(itemSkus.get(i)).getType();
                    String symbol ="";
                    String price = "";
                    // Example: "$4.99" stops at the '4' with index 1, giving symbol "$" and price
                    // "4.99"; "4,99 €" gives index 0, an empty symbol and the whole string as
                    // price; a string with no digits becomes all symbol.
                    if(priceString.compareTo("") != 0){
                        // leading non-digit characters form the currency symbol
                        char[] digits = priceString.toCharArray();
                        int index = 0;
                        for(int j=0; j<digits.length; j++){
                            if(!Character.isDigit(digits[j])){
                                index++;
                            }else{
                                break;
                            }
                        }
                        symbol = priceString.substring(0, index);
                        price = priceString.substring(index, digits.length);
                    }
                    try {
                        JSONObject j = new JSONObject();
                        j.put("id", id);
                        j.put("currencyCode", currencyCode);
                        j.put("currencySymbol", symbol);
                        j.put("price", price);
                        j.put("type", type);
                        itemsJson.put(j);
                    } catch (Exception e){
                        Log.d(logTag, "Exception : " + e.toString());
                    }
                }
            }
            // State 0 also covers a query that succeeded but matched none of the SKUs.
            if(itemsJson == null || itemsJson.length() == 0){
                callback.onResult(0, "", "Failed to query inventory");
            }else{
                callback.onResult(1, itemsJson.toString(), "The query inventory was successful");
            }
            try {
                if(helper != null){
                    // The helper is used for only one query; clearing the field means a later
                    // initialize builds a new one.
                    helper.dispose();
                    helper = null;
                }
            } catch (Exception e){
                Log.d(logTag, "Exception : " + e.toString());
            }
            DebugLog.logDebug("Initial inventory query finished; enabling main UI.");
        }
    };

}
