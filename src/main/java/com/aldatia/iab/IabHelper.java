/*
 * Drives in-app billing over the bound store service. startSetup binds and checks support, and
 * later inventory queries, consumes and purchases use the service it holds. Queries and consumes
 * share the asyncInProgress flag, so starting one while another is unfinished throws
 * BillingException. A purchase takes two calls: launchPurchaseFlow stores the request code, item
 * type and listener, and the Activity must pass its onActivityResult data to handleActivityResult
 * to finish it. dispose unbinds and drops the service and any pending purchase listener.
 */
package com.aldatia.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (v3) over Play's IInAppBillingService, as InAppBillingManager binds it: setup,
 * inventory query with product details, purchase flow, consume. Queries and consumes run on a
 * worker thread, one at a time; every listener is called on the UI thread.
 */
public class IabHelper {

    /**
     * The negative codes are produced by this class itself for local failures, such as a thrown
     * exception, missing result data or a cancelled screen.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item type strings passed to the service; calls for subs are made only when setup found
     * subscriptions supported.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** Thrown when the helper is not set up or another async operation is in progress. */
    public static class BillingException extends SdkException {
        public BillingException(int response, String message) {
            super(response, message);
        }
    }

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }

    private static final String TAG = "IabHelper";
    private final int apiVersion = 3;
    private Context context;
    private String base64PublicKey;
    private boolean debugLog = false;
    /**
     * Set only after the service answered OK for inapp support. startAsync and launchPurchaseFlow
     * refuse to run until then, and dispose clears it.
     */
    private boolean setupDone = false;
    /**
     * Decided once at setup. When false, inventory queries skip subscriptions and subscription
     * purchases fail with -1009.
     */
    private boolean subscriptionsSupported = false;
    /**
     * Set by startAsync and cleared in the callback posted to the main looper, so it stays true
     * until the listener is about to run.
     */
    private boolean asyncInProgress = false;
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose. A call made in
     * that gap throws NullPointerException, which the catch blocks report as -1001.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConn;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * requestCode, purchasingItemType and purchaseListener describe the one purchase flow in
     * progress; a new launch overwrites them.
     */
    private int requestCode;
    private String purchasingItemType;
    private PurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * The listener hears an error at once when binding is refused. Otherwise it hears from
     * onServiceConnected after the support checks; ServiceConnection callbacks arrive on the main
     * thread.
     */
    public void startSetup(final SetupListener listener) {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the reference is dropped and setupDone stays true, so later calls reach the
                // null service and fail inside their try blocks.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = context.getPackageName();
                try {
                    // Support for inapp items decides whether setup succeeds at all; subscription
                    // support is checked next but only recorded.
                    int response = service.isBillingSupported(apiVersion, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    subscriptionsSupported = service.isBillingSupported(apiVersion, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    setupDone = true;
                } catch (Exception e) {
                    listener.onSetupFinished(new BillingResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        // Setting the package makes the intent explicit, which bindService requires on newer
        // Android releases.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            serviceConn = null;
            listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
        }
    }

    /**
     * Can be called before setup or twice, since unbinding happens only while a connection object
     * is held.
     */
    public void dispose() throws BillingException {
        logDebug("Disposing.");
        setupDone = false;
        if (serviceConn != null && context != null) {
            context.unbindService(serviceConn);
        }
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    public void queryInventoryAsync(InventoryListener listener) throws BillingException {
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * Runs on a new thread for each call: owned inapp purchases first, then their details, then
     * the same for subscriptions if supported. The first failing step stops the rest, and the
     * listener gets that result with a null inventory. On success the listener gets the filled
     * inventory.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final InventoryListener listener) throws BillingException {
        startAsync("queryInventory");
        new Thread(new Runnable() {
            public void run() {
                BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                final Inventory inventory = new Inventory();
                try {
                    queryPurchases(inventory, ITEM_TYPE_INAPP);
                    if (querySkuDetails)
                        querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
                    if (subscriptionsSupported) {
                        queryPurchases(inventory, ITEM_TYPE_SUBS);
                        if (querySkuDetails)
                            querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                    }
                } catch (BillingException e) {
                    // A store error code from queryPurchases or querySkuDetails is kept as it is,
                    // instead of being replaced by -1001.
                    result = e.getError();
                } catch (Exception e) {
                    result = new BillingResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                final BillingResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        // Cleared on the main thread just before the listener runs, so the
                        // listener itself may start the next query or consume.
                        asyncInProgress = false;
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes one owned purchase by its token on a worker thread. The listener always gets the
     * purchase back with the result, whether or not the store accepted it.
     */
    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) throws BillingException {
        startAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                BillingResult result;
                try {
                    int response = service.consumePurchase(apiVersion, context.getPackageName(), purchase.getPurchaseToken());
                    result = response == BILLING_RESPONSE_RESULT_OK
                            ? new BillingResult(response, "Successful consume of sku " + purchase.getSku())
                            : new BillingResult(response, "Error consuming sku " + purchase.getSku());
                } catch (Exception e) {
                    result = new BillingResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                }
                final BillingResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        asyncInProgress = false;
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener,
                                   String extraData) throws BillingException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, PurchaseFinishedListener listener,
                                               String extraData) throws BillingException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    PurchaseFinishedListener listener, String extraData) throws BillingException {
        // This checks setupDone only, not asyncInProgress, so a purchase can start while a query
        // is running.
        if (!setupDone)
            throw new BillingException(IABHELPER_REMOTE_EXCEPTION, "IAB helper is not set up.");
        // Reported through the listener instead of thrown, so callers can handle it like a store
        // refusal.
        if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
            listener.onPurchaseFinished(new BillingResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = service.getBuyIntent(apiVersion, context.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored only after a usable buy intent was returned, so a failed launch leaves the
            // earlier flow's state as it was.
            this.requestCode = requestCode;
            purchaseListener = listener;
            purchasingItemType = itemType;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            listener.onPurchaseFinished(new BillingResult(IABHELPER_REMOTE_EXCEPTION, "Failed to send intent: " + e), null);
        }
    }

    /** Ends a purchase flow with the store screen's result; false when requestCode is not the flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the Activity handle results that belong to other requests. The
        // listener check also ignores a repeat delivery for a flow that has already finished.
        if (requestCode != this.requestCode || purchaseListener == null)
            return false;
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so each flow reports only once, even if the listener starts
        // another purchase.
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra is read as OK, so success then depends on resultCode and
        // on the purchase data being present.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        logDebug("Purchase result: " + resultCode + " response " + response);
        // Worked cases: RESULT_OK with code 0 and data builds a Purchase; RESULT_OK with code 7
        // reports 7. RESULT_CANCELED reports -1005 whatever the code, and any other resultCode
        // reports -1006.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                // The signature is stored but not checked here; Purchase.verify does that when it
                // is called.
                Purchase purchase = new Purchase(purchasingItemType, purchaseData, signature, base64PublicKey);
                listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (Exception e) {
                listener.onPurchaseFinished(new BillingResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(response, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new BillingResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Both checks throw before the flag is set, so a refused call leaves a running operation's
     * flag untouched.
     */
    private void startAsync(String operation) throws BillingException {
        if (!setupDone)
            throw new BillingException(IABHELPER_REMOTE_EXCEPTION, "IAB helper is not set up. Can't perform operation: " + operation);
        if (asyncInProgress)
            throw new BillingException(IABHELPER_REMOTE_EXCEPTION, "Can't start async operation (" + operation + ") because another async operation is in progress.");
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Pages through owned items. Each reply may carry a continuation token, and the loop asks
     * again with it until the token is null or empty.
     */
    private void queryPurchases(Inventory inventory, String itemType) throws Exception {
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(apiVersion, context.getPackageName(), itemType, continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK)
                throw new BillingException(response, "Error refreshing inventory (querying owned items).");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Signatures are matched to purchase data by position; a missing signature list gives
            // each purchase a null signature.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i),
                        signatureList == null ? null : signatureList.get(i), base64PublicKey));
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() != 0);
    }

    private void querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus) throws Exception {
        // The store is asked about every owned sku plus each extra sku not already listed. For
        // example, owned a and b with extras b and c ask for a, b and c.
        ArrayList<String> skuList = new ArrayList<String>(inventory.purchaseMap.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku))
                    skuList.add(sku);
            }
        }
        // With nothing to ask, the store is not called and the inventory gets no details.
        if (skuList.isEmpty())
            return;
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = service.getSkuDetails(apiVersion, context.getPackageName(), itemType, querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK)
            throw new BillingException(response, "Error querying sku details.");
        // Each returned JSON string becomes a SkuDetails keyed by its sku; skus the store does not
        // return are simply absent.
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(itemType, json));
        }
    }

    private void logDebug(String msg) {
        if (debugLog)
            Log.d(TAG, msg);
    }
}
