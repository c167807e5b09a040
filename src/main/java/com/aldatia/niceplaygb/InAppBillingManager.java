/*
 * Drives Play Store in-app billing through the bound IInAppBillingService at API version 3. start
 * binds the service, and all further work happens when the connection arrives. Billing support is
 * checked first. Then, depending on buyMode, either a purchase flow is launched for productId with
 * developerPayload, or owned inapp purchases are read back. Each owned purchase is posted to the
 * purchase server and consumed only when the server answers code 1. Both paths unbind the service
 * when they finish.
 */
package com.aldatia.niceplaygb;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.aldatia.http.HttpPostTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingManager{

	/**
	 * Passed to startIntentSenderForResult; the purchase result reaches the host activity's
	 * onActivityResult under this value.
	 */
	public static int REQUEST_CODE = 1001;
	private Activity activity;

	private String productId;
	private boolean buyMode = false;
	private String developerPayload;

	private final int apiVersion = 3;
	private final String itemType = "inapp";

	/**
	 * Static, so it is shared by every instance. It is set on connect and cleared on disconnect,
	 * and any call made while it is null throws NullPointerException.
	 */
	private static IInAppBillingService billingService;
	private final int stateNone = 0;
	private final int stateDone = 1;

	private final String productionPurchaseUrl = "http://api.payments.example/api/Google/Purchase";

	private final String testPurchaseUrl = "http://apitest.payments.example/api/Google/Purchase";

	private final String productType = "inapp";

	/**
	 * Both billing paths start only from onServiceConnected, never directly from start, because
	 * billingService is null until the connection arrives.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		private boolean connected = false;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
			DebugLog.logDebug("MyServiceRunning : " + billingService.getClass());
			DebugLog.logDebug("billingServiceConnection");
			connected = true;
			if (isBillingSupported()) {
				if (buyMode) {
					launchBuyIntent();
				} else {
					restorePurchases();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
			connected = false;
		}

	};

	public InAppBillingManager(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Returns "" for a missing or non-string-convertible key, so PurchaseData fields are never
	 * null after restorePurchases fills them.
	 */
	private String getJsonString(JSONObject json, String s) {
		try {
			return json.getString(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Sends one purchase to the server and waits on webRequest.get() for the reply before
	 * returning. The next purchase is handled only after that. A null reply, unparsable JSON or
	 * any code other than 1 leaves the purchase unconsumed.
	 */
	private void sendPurchaseToServer(PurchaseData purchaseData) {

		Map<String, String> postParams = new HashMap<String, String>();
		postParams.put("orderId", purchaseData.getOrderId());
		postParams.put("packageName", purchaseData.getPackageName());
		postParams.put("productId", purchaseData.getProductId());
		postParams.put("purchaseTime", purchaseData.getPurchaseTime());
		postParams.put("purchaseState", purchaseData.getPurchaseState());
		postParams.put("developerPayload", purchaseData.getDeveloperPayload());
		postParams.put("purchaseToken", purchaseData.getPurchaseToken());

		HttpPostTask webRequest = new HttpPostTask(postParams, null);
		webRequest.execute(productionPurchaseUrl);
		try {
			Object o = webRequest.get();
			String postResult = (String) (o);
			if (postResult != null) {
				DebugLog.logDebug("post result : " + postResult);
				JSONObject result = new JSONObject(postResult);
				try {
					int errorCode = result.getInt("code");
					if (errorCode == 1) {
						consumePurchase(purchaseData.getPurchaseToken());
					} else {
						DebugLog.logDebug("Payment server error : " + errorCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void consumePurchase(String purchaseToken) {
		try {
			int response = billingService.consumePurchase(apiVersion, activity.getPackageName(),
					purchaseToken);
			DebugLog.logDebug("Consume response : " + response);
		} catch (RemoteException e) {
			DebugLog.logDebug("Consume error : RemoteException");
			e.printStackTrace();
		}
	}

	private void bindBillingService() {
		// The explicit Play Store package keeps the bind intent from resolving to any other app
		// that declares the same action.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		activity.bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private boolean isBillingSupported() {
		try {
			DebugLog.logDebug("isHavingGooglePlay : " + isPackageInstalled(activity, "com.android.vending"));
			// The code treats response 0 as supported. isPackageInstalled is evaluated only for
			// the log line.
			int response = billingService.isBillingSupported(apiVersion,
					activity.getPackageName(), itemType);
			if (response == 0) {
				DebugLog.logDebug("isBillingSupport : OK");
				return true;
			} else {
				DebugLog.logDebug("isBillingSupport : " + response);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return false;
	}

	private void restorePurchases() {
		try {
			// Reads the purchases owned for itemType, passing a null continuation token.
			Bundle ownedItems = billingService.getPurchases(apiVersion,
					activity.getPackageName(), itemType, null);

			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedProduct = ownedItems
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				// An entry that fails JSON parsing throws out of the loop, so the entries after it
				// are not sent.
				for (int i = 0; i < ownedProduct.size(); i++) {
					String purchaseData = ownedProduct.get(i);
					JSONObject object = new JSONObject(purchaseData);
					DebugLog.logDebug("purchaseData : " + purchaseData);
					PurchaseData product = new PurchaseData();
					product.setOrderId(getJsonString(object,"orderId"));
					product.setPackageName(getJsonString(object,"packageName"));
					product.setProductId(getJsonString(object,"productId"));
					product.setPurchaseTime(getJsonString(object,"purchaseTime"));
					product.setPurchaseState(getJsonString(object, "purchaseState"));
					product.setDeveloperPayload(getJsonString(object,"developerPayload"));
					product.setPurchaseToken(getJsonString(object,"purchaseToken"));
					sendPurchaseToServer(product);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		} catch (NullPointerException nullPointerException) {
			nullPointerException.printStackTrace();
			DebugLog.logError("IInAppBillingService not initialized");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after every outcome, including caught exceptions, so each bind is paired with one
		// unbind.
		unbindBillingService();
	}

	private void launchBuyIntent() {
		try {
			Bundle buyIntentBundle = InAppBillingManager.billingService.getBuyIntent(apiVersion,
					activity.getPackageName(), productId, productType,
					developerPayload);

			// Launch buy intent
			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable("BUY_INTENT");
			// A null BUY_INTENT makes this line throw NullPointerException, which the generic
			// catch below absorbs.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
					REQUEST_CODE, new Intent(), Integer.valueOf(0),
					Integer.valueOf(0), Integer.valueOf(0));
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Unbinds right after starting the purchase UI; the purchase then continues in the Play
		// Store activity.
		unbindBillingService();
	}

	private void unbindBillingService() {
		DebugLog.logDebug("billingServiceDisconnection");
		activity.unbindService(serviceConnection);
	}

	public void start() {
		bindBillingService();
	}

	protected boolean isPackageInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		// Scans every installed package and compares names; an empty or null list yields false.
		List<PackageInfo> appList = pm.getInstalledPackages(0);
		List<String> appNames = new ArrayList<String>();
		if (appList != null) {
			for (int i = 0; i < appList.size(); i++) {
				PackageInfo pinfo = appList.get(i);
				appNames.add(pinfo.packageName);
			}
		}
		return appNames.contains(packagename);
	}

}
