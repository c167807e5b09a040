/*
 * Runs one Google Play in-app purchase for a game and returns the outcome to the launching
 * activity. onCreate validates the intent extras and sends them to the billing server, which
 * answers with a trade id (requestTradeInfo). Setup of IabHelper follows, then an inventory query:
 * a leftover owned purchase of the item is consumed first, otherwise the purchase flow starts. A
 * successful purchase is consumed (or, for a subscription, left as is) and its receipt is posted
 * to the server by verifyReceipt and verifyReceiptToServer. All callbacks share tradeId, itemId,
 * iabHelper, isGasPurchase and progressDialog, and every exit goes through finishWithResult, which
 * sets the result code and finishes.
 */
package com.aldatia.niceplaygb;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import com.aldatia.analytics.EventTracker;
import com.aldatia.iab.BillingResult;
import com.aldatia.iab.CallbackReceiver;
import com.aldatia.iab.IabHelper;
import com.aldatia.iab.Inventory;
import com.aldatia.iab.Purchase;

/**
 * Implements CallbackReceiver.Callback so that onTriggered runs when the PURCHASES_UPDATED
 * broadcast registered after setup arrives.
 */
public class AldaTiaGBillingV3 extends Activity implements CallbackReceiver.Callback {
	/**
	 * The error codes are negative and are used both as the setResult code and under KEY_CODE.
	 * RESULT_OK below is 1 and hides Activity.RESULT_OK inside this class, so the caller sees 1 on
	 * success.
	 */
	private static int ERROR_INVALID_PARAM = -10;
	private static int ERROR_CREATE_TRADE = -2;
	private static int ERROR_VERIFY_RECEIPT = -3;
	private static int ERROR_NETWORK = -4;
	private static int ERROR_PAYMENT_FORBIDDEN = -5;
	private static int ERROR_ITEM_SUBSCRIBED = -12;
	private static int ERROR_GENERIC = -1;
	private static int ERROR_GOOGLE_NOT_LOGGED_IN=-11;
	private static int RESULT_OK = 1;
	public static int requestCode = 101;
	/**
	 * Intent extra keys read in onCreate; the public key, user id and item id extras are required.
	 */
	public static String EXTRA_PUBLIC_KEY = "base64EncodedPublicKey";
	public static String EXTRA_USER_ID = "u";
	public static String EXTRA_ITEM_ID = "i";
	private String itemId;
	private String gameUid;
	/**
	 * Keys of the result bundle written by finishWithResult; KEY_TRADE_ID is filled only on
	 * success.
	 */
	public static String KEY_MESSAGE = "message";
	public static String KEY_CODE = "code";
	public static String KEY_TRADE_ID="Tradeid";
	public static String taiwanFlag = "isTW";

	public static String EXTRA_GAME_ORDER = "GameOrder";
    public static String EXTRA_SERVER_ID = "ServerID";
    public static String EXTRA_ROLE_ID = "RoleID";
    public static String EXTRA_APP_ID = "APPID";
    public static String EXTRA_DEBUG_MODE = "debugmode";

	/**
	 * Created and registered only after IabHelper setup succeeds, so onDestroy unregisters it only
	 * when it is non-null.
	 */
	CallbackReceiver purchaseReceiver;
	/**
	 * Null before setup and after onDestroy; each async listener checks for null and stops,
	 * because callbacks may arrive after disposal.
	 */
	private IabHelper iabHelper;
	String publicKey = "";
	/**
	 * Set from the server's TradeID; it is used as the developer payload of the purchase and as
	 * "tradeid" in the receipt bundle.
	 */
	private String tradeId;
	private String logTag = "NicePlayGBillingV3";
	/**
	 * Reset to false by startBilling and set to true once the purchase of itemId succeeds. It
	 * makes the consume listener verify the receipt instead of launching another purchase, and
	 * stops the inventory listener from starting a new flow.
	 */
	private boolean isGasPurchase = false;
	private LoadingDialog progressDialog;
	/**
	 * Request code handed to both purchase flows, which IabHelper.handleActivityResult receives
	 * back through onActivityResult.
	 */
	int purchaseRequestCode = 10001;
	/**
	 * The complete launch extras; finishWithResult returns them under "Data" only when the code is
	 * RESULT_OK.
	 */
	private Bundle extras = null;
	/**
	 * Filled in onCreate after startBilling; it is read later, when verifyReceipt shows its
	 * dialog.
	 */
	private String loadingMessage = "";

	private String checkNetworkMessage="";
    private String paymentForbiddenMessage="";
	private EventTracker eventLogger = null;
	private final String PREFS_NAME = "DATA"; // 設定檔名稱
	private final String PREF_KEY_UID = "NPUID"; // NPUID
	/**
	 * Settings for decryptAes, which decodes the stored NPUID value.
	 */
	private final String AES_KEY = "AES_KEY_PLACEHOLDER";
	private final String CHARSET_UTF8 = "UTF-8";
	private final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private final String AES_ALGORITHM = "AES";

    /**
     * Returns the stored NPUID value, decrypted when decrypt is true. Any decryption failure is
     * only logged and yields "", so the billing events are still sent with an empty UID.
     */
    private String loadNpUid(Activity activity, boolean decrypt) {
        SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE); // 讀取設定檔資料
        String npUid = "";
        if (decrypt) {
            try {
                // 解密
                npUid = decryptAes(settings.getString(PREF_KEY_UID, ""), AES_KEY);
            } catch (Exception e) {
                Log.d("GPGameLog",e.toString());
            }
        } else {
            npUid = settings.getString(PREF_KEY_UID, "");
        }
        return npUid;

    }

	/**
	 * The dialog cannot be cancelled, so confirming it is the only way out, and confirming always
	 * finishes the activity with the given code. The final copies let the anonymous listener
	 * capture the arguments.
	 */
	private void showErrorDialog(int code, String message) {
		final String msg = message;
		final int codeThis = code;
		final ConfirmDialog dialog = new ConfirmDialog(AldaTiaGBillingV3.this);
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.setOnConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult(codeThis, msg);
			}
		});
		dialog.show();
	}

	/**
	 * Posts the create-trade bundle to BillingServerApi.createUrl off the main thread. The reply
	 * is handled in onPostExecute on the main thread, so fields can be changed there without
	 * locking.
	 */
	private void requestTradeInfo(Bundle tradeBundle) {
		final Bundle bundle = tradeBundle;
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				DebugLog.logInfo("TRY starting get trade info");
				return BillingServerApi.request(AldaTiaGBillingV3.this,
						bundle, BillingServerApi.createUrl);
			}

			@Override
			protected void onPostExecute(JSONObject jObj) {
				super.onPostExecute(jObj);

				if (jObj != null) {
					try {
	                    DebugLog.logDebug("jOBj is "+jObj.toString());
						int code = jObj.getInt("Status");
	                    // -414 finishes at once, while -137 and -415 show a dialog first. Any
	                    // other status except 1 finishes with ERROR_CREATE_TRADE; for example
	                    // Status -2 gives "create trade id from server failed (-2)".
	                    if(code == -414) {
	                        finishWithResult(ERROR_GOOGLE_NOT_LOGGED_IN, "Google Play Not Logined");
	                    }
	                    else if(code == -137) {
	                        showErrorDialog(ERROR_PAYMENT_FORBIDDEN,paymentForbiddenMessage);
	                    }
	                    else if (code == -415)
	                    {
	                        showErrorDialog(ERROR_ITEM_SUBSCRIBED,"Item has been subscribed");
	                    }
	                    else if (code != 1) {
	                        finishWithResult(ERROR_CREATE_TRADE, "create trade id from server failed ("+code+")");
	                    }
						else {
	                        // Only on Status 1 does the flow go on: store the trade id, send the
	                        // billing event, then start IAB setup. This inner bundle hides the
	                        // outer final bundle of the same name.
	                        tradeId = jObj.getString("TradeID");
	                        String npUID = loadNpUid(AldaTiaGBillingV3.this, true);
	                        DebugLog.logDebug("npUID = "+npUID);
	                        Bundle bundle = new Bundle();
	                        bundle.putString("UID",npUID);
	                        bundle.putString("9spaymentid", tradeId);
	                        // eventLogger is created in onCreate before startBilling, so it is
	                        // already set when this reply arrives.
	                        eventLogger.logEventWithBundle("EventBilling",bundle);


	                        DebugLog.logDebug("tradeInfoCreateInNP code = " + code+"tradeid is "+tradeId);
	                        startIabSetup();
	                        logToServer("onCreate", "", "Log", "aldatia_googlebillingV3_V0.1.10");
	                    }
					} catch (JSONException e) {
						e.printStackTrace();
						showErrorDialog(ERROR_CREATE_TRADE,
								"create trade id from server failed : "
										+ e.toString());
					}
				} else {
					showErrorDialog(ERROR_CREATE_TRADE,
							"create trade id from server failed no message");
				}
			}
		}.execute((Void) null);
	}

	/**
	 * Reuses the single progressDialog and falls back to an English title when the localized
	 * string is empty. Failures are only logged, so a missing dialog never stops the purchase.
	 */
	private void showProgressDialog() {
		try {
			String title;
			title = LocalizedStrings.getStringResource(this, "payingprogressmsg");

			if (title.compareTo("") == 0)
				title = "Processing payment";

			if (progressDialog == null){
				progressDialog = LoadingDialog.show(this);
			}
			progressDialog.setMessage(title);

			progressDialog.show();
		} catch (Exception e) {
			Log.e("AldaTiaGB", "Can't show progress bar \n" + e.toString());
		}

	}

	/**
	 * Gives the activity a full-screen transparent content view, so only its dialogs and the
	 * store's purchase UI appear over the caller.
	 */
	private void createEmptyLayout() {
		final RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams layoutdim = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setPadding(0, 0, 0, 0);
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.setLayoutParams(layoutdim);
		setContentView(layout);
	}



	/**
	 * Checks the required values again, because finishWithResult clears itemId and gameUid. A
	 * setup reached after the activity has already finished therefore stops here.
	 */
	private void startIabSetup() {
		DebugLog.logDebug("Creating IAB helper.");
		if (!checkRequiredValues())
			return;

		iabHelper = new IabHelper(this, publicKey);

		iabHelper.enableDebugLogging(true);

		DebugLog.logDebug("Starting setup.");
		iabHelper.startSetup(new IabHelper.SetupListener() {
			public void onSetupFinished(BillingResult result) {
				DebugLog.logDebug("Setup finished.");
				if (!result.isSuccess()) {
					DebugLog.logError("Problem setting up in-app billing: "
							+ result);
					finishWithResult(ERROR_GENERIC,
							"Problem setting up in-app billing: " + result);
					return;
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (iabHelper == null)
					return;

				// Register for broadcasts about updated purchases once the
				// helper is set up, before querying the inventory.
				purchaseReceiver = new CallbackReceiver(
						AldaTiaGBillingV3.this);
				IntentFilter filter = new IntentFilter(
						"com.android.vending.billing.PURCHASES_UPDATED");
				// Registered only after a successful setup; onDestroy unregisters it.
				registerReceiver(purchaseReceiver, filter);

				Log.d(logTag, "Setup successful. Querying inventory.");
                try {
					// The only SKU queried is itemId, passed in both list positions so that its
					// details can be returned whether it is an in-app item or a subscription.
					List<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add(itemId);
					iabHelper.queryInventoryAsync(true, additionalSkuList,
							additionalSkuList, inventoryListener);
				} catch (IabHelper.BillingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions
	// we own
	IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
		public void onQueryInventoryFinished(BillingResult result,
				Inventory inventory) {
			DebugLog.logDebug("Query inventory finished.");


			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null) {
				DebugLog.logError("helper is null");
				finishWithResult(ERROR_GENERIC, "helper is null");
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				DebugLog.logError("Failed to query inventory: " + result);
				finishWithResult(ERROR_GENERIC, "Failed to query inventory: "
						+ result);
				return;
			}

			// An owned, non-subscription purchase of itemId is consumed first. The consume
			// listener then launches the new purchase, because isGasPurchase is still false at
			// that point. Owned subscriptions are never consumed and fall through to the purchase
			// flow.
			Purchase gasPurchase = null;
			gasPurchase = inventory.getPurchase(itemId);
			Log.d(logTag,"getPurchase = "+gasPurchase);
			// 有未完成消耗的訂單，且 還有驗證未結束,不
			// 可再購買下一張訂單
			if (gasPurchase != null && verifyPurchase(gasPurchase)
					&& !gasPurchase.getItemType().equals("subs")) {
				// 消耗點
				DebugLog.logDebug("We have gas. Consuming it.");
				try {
					iabHelper.consumeAsync(inventory.getPurchase(itemId),
							consumeFinishedListener);
				} catch (IabHelper.BillingException e) {
					finishWithResult(ERROR_GENERIC,
							"Error consuming gas. Another async operation in progress");
					e.printStackTrace();
				}
				return;
			}

			DebugLog.logDebug("gasPurchase == NULL or verifyDeveloperPayload(gasPurchase) is false");
			// 沒有要補儲值，直接購買商品
			if (!isGasPurchase) {

				if (progressDialog != null)
					progressDialog.dismiss();

				// The trade id becomes the developer payload; if tradeId is null the payload is
				// "".
				String developerPayload = "";

				if (tradeId != null)
					developerPayload = tradeId;

                IabHelper.PurchaseFinishedListener payFinishedListener = purchaseFinishedListener;
                try {
					// 判斷購買的商品為消耗型商品或是訂閱型商品
                    String type = "inapp";
                    if(inventory.getSkuDetails(itemId) != null && inventory.getSkuDetails(itemId).getType() != null)
                        type = inventory.getSkuDetails(itemId).getType();

                    if(type.equals("inapp"))
                        iabHelper.launchPurchaseFlow(AldaTiaGBillingV3.this, itemId, purchaseRequestCode, payFinishedListener, developerPayload);
					else if(type.equals("subs"))
                        iabHelper.launchSubscriptionPurchaseFlow(AldaTiaGBillingV3.this, itemId, purchaseRequestCode, payFinishedListener, developerPayload);
					else
					    finishWithResult(ERROR_GENERIC, "get Billing Data : get Type error, type = " + type);
                } catch (IabHelper.BillingException e) {
                    e.printStackTrace();
                    finishWithResult(ERROR_GENERIC, "get Billing Data : Fail");
                    return;
                }
            }
			DebugLog.logDebug("Initial inventory query finished; enabling main UI.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.PurchaseFinishedListener purchaseFinishedListener = new IabHelper.PurchaseFinishedListener() {
		public void onPurchaseFinished(BillingResult result, final Purchase purchase) {
			DebugLog.logDebug("Purchase finished: " + result + ", purchase: "
					+ purchase);

			logToServer("OnIabPurchaseFinishedListener", tradeId, "Log","PurchaseFinished start");

			// On success with a trade id, the receipt bundle and advertising id are saved through
			// ReceiptVerifier before anything else is checked. verifyReceiptToServer removes that
			// entry by tradeId once the server accepts it.
			if (result.isSuccess()) {
				if(tradeId==null){
					DebugLog.logError("Trade id is null");
					logToServer("verifyReceipt", tradeId, "Log","Trade id is null");
				}else {

					AdvertisingIdHelper helper = new AdvertisingIdHelper();

					helper.setup(AldaTiaGBillingV3.this, new AdvertisingIdHelper.IdCallback() {

						@Override
						public void onIdResult(String id) {
							Bundle bundle = new Bundle();
							bundle.putString("tradeid", tradeId);
							bundle.putString("billingorder", purchase.getOrderId());
							bundle.putString("ordernote", purchase.getDeveloperPayload());
							bundle.putString("receipt", purchase.getPurchaseToken());
							bundle.putString("BillingType", "GOOGLE");
                            bundle.putString("DBVersion", "3");
							bundle.putString("DeviceID",id);


                            try {
                                ReceiptVerifier.saveData(getApplicationContext(), BillingServerApi.receiptUrl, ReceiptVerifier.bundleToJson(bundle));
                            } catch (Exception e) {
                                logToServer("OnIabPurchaseFinishedListener", tradeId, "Exception", e.toString());
                            }
						}
					});
					// The receipt is saved only when the advertising id callback runs; this method
					// does not wait for it.
					helper.fetchAdvertisingId();
				}
			}

			// if we were disposed of in the meantime, quit.
			if (iabHelper == null) {
				DebugLog.logError("helper is null");
				finishWithResult(ERROR_GENERIC, "helper is null");

				logToServer("OnIabPurchaseFinishedListener", tradeId, "Log","helper is null");

				return;
			}

			// A failed purchase starts an InAppBillingManager pass and then finishes with
			// ERROR_GENERIC.
			if (result.isFailure()) {
				InAppBillingManager resendBillingManager = new InAppBillingManager(AldaTiaGBillingV3.this);
				resendBillingManager.start();


				DebugLog.logError("Error purchasing: " + result);
				finishWithResult(ERROR_GENERIC, "Error purchasing: " + result);

				logToServer("OnIabPurchaseFinishedListener", tradeId, "Log","Error purchasing: " + result);
				return;
			}
			if (!verifyPurchase(purchase)) {
				DebugLog.logError("Error purchasing. Authenticity verification failed.");
				finishWithResult(ERROR_GENERIC, "Error purchasing. Authenticity verification failed.");
				return;
			}

			DebugLog.logDebug("Purchase successful.");
			// Sends the server-back billing event with the decrypted UID before the receipt is
			// handled.
			String npUID = loadNpUid(AldaTiaGBillingV3.this, true);
			Bundle bundle = new Bundle();
			bundle.putString("UID",npUID);
			bundle.putString("9spaymentid", tradeId);
			eventLogger.logEventWithBundle("EventBillingServerBack",bundle);
			// 要補儲值
			if (purchase.getSku().equals(itemId)) {
				DebugLog.logDebug("Purchase is gas. Starting gas consumption. purchase.getSku() = "+purchase.getSku());
				// 標記為補儲值,購買成功，不用在開啟付款UI
				isGasPurchase = true;
				// 做消耗型商品的消耗
				try {
				    if(purchase.getItemType().equals("subs")) {
                        verifyReceipt(purchase);
                    } else {
                        iabHelper.consumeAsync(purchase, consumeFinishedListener);
                    }
				} catch (IabHelper.BillingException e) {
					e.printStackTrace();
				}
			} else {
                logToServer("OnIabPurchaseFinishedListener", tradeId, "Log",
                        "Purchase successful but !purchase.getSku().equals(mItemId)");
            }
		}
	};

	// Called when consumption is complete
	IabHelper.ConsumeListener consumeFinishedListener = new IabHelper.ConsumeListener() {
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			DebugLog.logDebug("Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			logToServer("OnConsumeFinishedListener", tradeId, "Log","ConsumeFinished start");

			// if we were disposed of in the meantime, quit.
			if (iabHelper == null) {
				DebugLog.logError("if we were disposed of in the meantime, quit.");

				logToServer("OnConsumeFinishedListener", tradeId, "Log","mHelper == null");
				return;
			}

			if (result.isSuccess()) {
				DebugLog.logDebug("Consumption successful. Provisioning.");
				if (!isGasPurchase) {
					// 點擊購買後有訂單，但未做消耗另一張又再購買
					if (progressDialog != null)
						progressDialog.dismiss();

					String developerPayload = "";

					if (tradeId != null)
						developerPayload = tradeId;

					// This relaunch always uses the in-app flow, whatever the item type.
					try {
						iabHelper
								.launchPurchaseFlow(AldaTiaGBillingV3.this,
										itemId, purchaseRequestCode,
										purchaseFinishedListener,
										developerPayload);
					} catch (IabHelper.BillingException e) {

						logToServer("OnConsumeFinishedListener", tradeId, "Exception", e.toString());

						e.printStackTrace();
					}
				} else {
					verifyReceipt(purchase);
				}
			} else {
				logToServer("OnConsumeFinishedListener", tradeId, "Log","Error while consuming: " + result);
				DebugLog.logError("Error while consuming: " + result);
				finishWithResult(ERROR_GENERIC, "Error while consuming: " + result);
			}
			DebugLog.logDebug("End consumption flow.");
		}
	};

	/**
	 * Returns true when the parameter is missing, and has already finished the activity by then,
	 * so callers must return at once. For example an empty Level gives "Level is null or empty"
	 * with ERROR_INVALID_PARAM.
	 */
	private boolean checkRequiredParam(String param, String name) {
		boolean hasErr = false;
		if (param == null || param.equals("")) {
			String err = name + " is null or empty";
			DebugLog.logError(err);
			finishWithResult(ERROR_INVALID_PARAM, err);
			hasErr = true;
		} else {
			DebugLog.logInfo(name + " = " + param);
		}
		return hasErr;
	}

	/**
	 * Sends a debug log line from a background task and never reads the result. Being static, it
	 * can be called from any listener without a reference to the activity.
	 */
	static public void logToServer(final String header, final String tradeId, final String errorLogResult, final String errstr) {
		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... arg0) {
				BillingServerApi.sendDebugLog(header, tradeId, errorLogResult, errstr);
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
			}
		}.execute((Void) null);
	}

	/**
	 * Changes BillingServerApi's static URLs for every later request. A domain "D" gives
	 * "D/IAP/MobileCreate" and "D/IAP/MobileReceipt", and a null or empty domain leaves both URLs
	 * as they were.
	 */
	private void setServerUrl(String domain) {
		if(domain != null && domain.compareTo("") != 0) {
			BillingServerApi.createUrl = domain + "/IAP/MobileCreate";
			BillingServerApi.receiptUrl = domain + "/IAP/MobileReceipt";
		}
	}
	/**
	 * Stores the purchase inputs in fields for the later listeners, then builds the create-trade
	 * request. OSType "1" and DBVersion "3" are sent as fixed strings.
	 */
	private void startBilling(String encodebase64, String gameUid,
			String itemId, String roleId, String serverId, String gameOrder,
			String appId, String level) {

		this.itemId = itemId;
		this.gameUid = gameUid;
		this.publicKey = encodebase64;
		this.isGasPurchase = false;

		if (!checkRequiredValues())
			return;

		Bundle bundle = new Bundle();

		bundle.putString("GameUID", this.gameUid);
		bundle.putString("ItemID", this.itemId);
		bundle.putString("OSType", "1");
		bundle.putString("BillingType", "GOOGLE");
		bundle.putString("DBVersion", "3");
        bundle.putString("Level", level);
		String encode;
		try {
			// URLEncoder encodes '+' as %2B and a space as '+', and the replace turns those '+'
			// into %20. For example "a+b/ c" becomes "a%2Bb%2F+c" and then "a%2Bb%2F%20c".
			encode = URLEncoder.encode(encodebase64,"utf-8");
			DebugLog.logDebug("encodebase64 is "+encode);
			String replace = encode.replace("+", "%20");
			DebugLog.logDebug("replace plus encodebase64 is "+replace);
			bundle.putString("Key", replace);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			finishWithResult(ERROR_INVALID_PARAM, "Encoding error");
			return;
		}
		bundle.putString("PackageName", this.getPackageName());
		bundle.putString("AppID",appId);

		// RoleID, ServerID and GameOrder are added only when non-null; roleId and gameOrder are
		// not required by onCreate.
		if(roleId != null) {
			bundle.putString(EXTRA_ROLE_ID, roleId);
		}

		if(serverId != null) {
			bundle.putString(EXTRA_SERVER_ID, serverId);
		}

		if(gameOrder != null) {
			bundle.putString(EXTRA_GAME_ORDER, gameOrder);
		}

		DebugLog.logInfo("bundle " + bundle.toString());
		requestTradeInfo(bundle);
	}

	/** Runs the purchase's verification; the purchase is always accepted. */
	private static boolean verifyPurchase(Purchase purchase) {
        purchase.verify();
		return true;
	}

	/**
	 * Writes the code and message into the launching intent and returns that intent, so the caller
	 * also gets back its own extras. On RESULT_OK (1) the launch extras are added under "Data"
	 * together with the trade id. Clearing itemId and gameUid makes any later checkRequiredValues
	 * call fail.
	 */
	private void finishWithResult(int code, String message) {
		final Intent intent = getIntent();
		Bundle intentBundle = new Bundle();
		DebugLog.logInfo("seted code and message " + code + "  " + message);
		intentBundle.putInt(KEY_CODE, code);
		intentBundle.putString(KEY_MESSAGE, message);
		if(code == RESULT_OK){
			intentBundle.putBundle("Data", extras);
			intentBundle.putString(KEY_TRADE_ID, tradeId);
		}
		intent.putExtras(intentBundle);
		setResult(code, intent);
		itemId = null;
		gameUid = null;
		finish();
	}

	/**
	 * publicKey starts as "" and is set from the required base64 extra, so in practice only the
	 * cleared itemId and gameUid make this fail.
	 */
	private boolean checkRequiredValues() {
		if (itemId == null || gameUid == null || publicKey == null) {
			finishWithResult(ERROR_INVALID_PARAM, "Insert value wrong");
			return false;
		}
		return true;
	}

	/**
	 * Queries the inventory again with the same listener. Whether that query consumes or launches
	 * anything depends on isGasPurchase at that moment.
	 */
	@Override
	public void onTriggered() {
		Log.d(logTag, "Received broadcast notification. Querying inventory.");
		try {
			iabHelper.queryInventoryAsync(inventoryListener);
		} catch (IabHelper.BillingException e) {
			Log.d(logTag,
					"Error querying inventory. Another async operation in progress.");
		}
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	protected void onDestroy() {
		super.onDestroy();

		DebugLog.logDebug("Destroying helper.");
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (purchaseReceiver != null) {
			unregisterReceiver(purchaseReceiver);
		}

		if (iabHelper != null) {
		    try {
                iabHelper.dispose();
            } catch (IabHelper.BillingException e) {
                e.printStackTrace();
            }
			iabHelper = null;
		}

	}

	/**
	 * Status 1 or -410 counts as verified: the saved receipt entry is removed and the activity
	 * finishes with RESULT_OK. Any other status finishes with ERROR_VERIFY_RECEIPT and logs the
	 * whole bundle as JSON, or only its tradeid if conversion fails.
	 */
	private void verifyReceiptToServer(Bundle bundle) {
		final Bundle verifyBundle = bundle;

		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONObject jObj = BillingServerApi.request(
						AldaTiaGBillingV3.this, verifyBundle,
						BillingServerApi.receiptUrl);
				return jObj;
			}

			@Override
			protected void onPostExecute(JSONObject jObj) {
				super.onPostExecute(jObj);
				if (jObj != null) {
					DebugLog.logDebug("msg1:" + jObj.toString());
					try {
						int code = jObj.getInt("Status");

						if (progressDialog != null)
							progressDialog.dismiss();

						if (code == 1 || code == -410) {
							DebugLog.logDebug("VerifyReceipt success");
                            ReceiptVerifier.removeVerifiedEntry(getApplicationContext(), tradeId);
							finishWithResult(RESULT_OK, "ok");

							logToServer("verifyReceiptToServer", tradeId, "Log","VerifyReceipt success");
						} else {
							DebugLog.logDebug("VerifyReceiptError: " + code);
							finishWithResult(ERROR_VERIFY_RECEIPT,
									"VerifyReceiptError: " + code);

							String recepitStr;
							try{
								recepitStr = ReceiptVerifier.bundleToJson(verifyBundle).toString();
							}catch (JSONException e){
								recepitStr = verifyBundle.getString("tradeid");
							}

							logToServer("verifyReceiptToServer", recepitStr, "Log","VerifyReceiptError : " + code);
						}
						// Skips the final RESULT_OK below once a status has been handled.
						return;
					} catch (Exception e) {

						if (progressDialog != null)
							progressDialog.dismiss();

						String recepitStr;
						try{
							recepitStr = ReceiptVerifier.bundleToJson(verifyBundle).toString();
						}catch (JSONException e1){
							recepitStr = verifyBundle.getString("tradeid");
						}


						logToServer("verifyReceiptToServer", recepitStr, "Exception", e.toString());

					}
				} else {
					DebugLog.logInfo("verifyReceiptToServer jObj == null");
					if (progressDialog != null)
						progressDialog.dismiss();

					String recepitStr;
					try{
						recepitStr = ReceiptVerifier.bundleToJson(verifyBundle).toString();
					}catch (JSONException e){
						recepitStr = verifyBundle.getString("tradeid");
					}


					logToServer("verifyReceiptToServer", recepitStr, "Log","callback json is null");
				}
                finishWithResult(RESULT_OK, "resending recepit in background");
			}
		}.execute((Void) null);
	}

	/**
	 * Empty and does not call super, so no instance state is saved for this activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	/** 產生AES加密用的key byte[] */
	private byte[] toAesKeyBytes(String keyString)
			throws UnsupportedEncodingException {
		// Copies the key's UTF-8 bytes into a 16-byte array for AES-128. A 5-byte key fills 5
		// bytes and leaves 11 zeros, while a 20-byte key is cut to its first 16 bytes.
		byte[] keyBytes = new byte[16]; // AES-128 需16位元, AES-192 需24位元, AES-256 需32位元
		byte[] keyPassword = keyString.getBytes(CHARSET_UTF8);
		System.arraycopy(keyPassword, 0, keyBytes, 0,
				Math.min(keyPassword.length, keyBytes.length)); // 讓兩個byte[] 一樣長

		return keyBytes;
	}

	private String decryptAes(String src, String key) throws UnsupportedEncodingException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Decodes Base64 input and decrypts it with AES/CBC/PKCS5Padding. The same 16 key bytes
		// serve as both key and IV, so the stored value must have been encrypted that way.
		byte[] srcBytes = Base64.decode(src, Base64.DEFAULT);
		byte[] keyBytes = toAesKeyBytes(key);
		Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
		SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, AES_ALGORITHM);
		IvParameterSpec ivParameterSpec = new IvParameterSpec(keyBytes);
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
		byte[] data = cipher.doFinal(srcBytes);

		return new String(data, CHARSET_UTF8);
	}




    /**
     * Shows the progress dialog right away and sends the receipt only after the advertising id
     * callback. The callback builds the same receipt fields as the purchase listener and then
     * calls verifyReceiptToServer.
     */
    private void verifyReceipt(Purchase purchase) {
		final Purchase verifyPurchase = purchase;

		logToServer("verifyReceipt", tradeId, "Log","verifyReceipt start");

		AdvertisingIdHelper helper = new AdvertisingIdHelper();

		helper.setup(AldaTiaGBillingV3.this, new AdvertisingIdHelper.IdCallback() {
			@Override
			public void onIdResult(String id) {
				Bundle bundle = new Bundle();

				// Without a trade id the server cannot match the receipt, so the activity finishes
				// with ERROR_VERIFY_RECEIPT.
				if (tradeId == null) {
					DebugLog.logError("Trade id is null");
					logToServer("verifyReceipt", tradeId, "Log", "Trade id is null");
					finishWithResult(ERROR_VERIFY_RECEIPT,"Trade id is null");
					return;
				}

				DebugLog.logDebug("Trade id is "+tradeId);

				bundle.putString("tradeid", tradeId);
				bundle.putString("billingorder", verifyPurchase.getOrderId());
				bundle.putString("ordernote", verifyPurchase.getDeveloperPayload());
				bundle.putString("receipt", verifyPurchase.getPurchaseToken());
				bundle.putString("BillingType", "GOOGLE");
				bundle.putString("DBVersion", "3");
				bundle.putString("DeviceID", id);

                String npUID = loadNpUid(AldaTiaGBillingV3.this, true);
                Bundle bundleEvent = new Bundle();
                bundleEvent.putString("UID",npUID);
                bundleEvent.putString("PaymentInfo", verifyPurchase.getDeveloperPayload());
                eventLogger.logEventWithBundle("EventBillingSendParseInfo",bundleEvent);

                verifyReceiptToServer(bundle);
			}
		});
		helper.fetchAdvertisingId();

		// The dialog cannot be cancelled, so the user waits for verifyReceiptToServer to finish
		// the activity. Any failure to show it is ignored.
		try {
			if (progressDialog == null)
				progressDialog = LoadingDialog.show(this);

			progressDialog.setCancelable(false);
			String title = loadingMessage;
			progressDialog.setMessage(title);
			progressDialog.show();

		} catch (Exception e) {
		}
	}

	/**
	 * Forwards the store's result to IabHelper, which calls the purchase listener. If the helper
	 * is already disposed, the result is dropped and super is not called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.logDebug("onActivityResult(" + requestCode + "," + resultCode
				+ "," + data);
		if (iabHelper == null)
			return;

		// Pass on the activity result to the helper for handling
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper, so pass it on to the superclass
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			DebugLog.logDebug("onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Returns true if any installed package has either store package name.
	 */
	private boolean isGooglePlayInstalled() {
		boolean gpfound = false;
		List<PackageInfo> list;

		list = this.getApplication().getPackageManager()
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo packageInfo : list) {
			if (packageInfo.packageName.equals("com.google.market")
					|| packageInfo.packageName.equals("com.android.vending")) {
				gpfound = true;
			}
		}

		return gpfound;
	}
	/**
	 * Starts an InAppBillingManager first, before any validation. The intent must carry extras,
	 * because getExtras() is dereferenced without a check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


        InAppBillingManager billingManager = new InAppBillingManager(this);
        billingManager.start();



		DebugLog.setDebugMode(getIntent().getExtras().getBoolean(EXTRA_DEBUG_MODE, false));


		DebugLog.logInfo("AldaTiaGBillingV3 20161220");

		createEmptyLayout();
		String encodebase64 = getIntent().getExtras().getString(EXTRA_PUBLIC_KEY);
		String gameUid = getIntent().getExtras().getString(EXTRA_USER_ID);

		String itemId = getIntent().getExtras().getString(EXTRA_ITEM_ID);
		String gameOrder = getIntent().getExtras().getString(EXTRA_GAME_ORDER);
		String serverId = getIntent().getExtras().getString(EXTRA_SERVER_ID);
		String roleId = getIntent().getExtras().getString(EXTRA_ROLE_ID);
		String domain = getIntent().getExtras().getString("domain");
		String appId = getIntent().getExtras().getString(EXTRA_APP_ID);
		String level = getIntent().getExtras().getString("Level");

		extras = getIntent().getExtras();

		// Checks run in order: store installed, then each required extra. The first failure
		// finishes the activity, so later extras are never checked.
		if(!isGooglePlayInstalled())
		{
			finishWithResult(ERROR_INVALID_PARAM, "Google Play App Not Installed");
			return;
		}

		if(checkRequiredParam(encodebase64, "base64")){
			return;
		}
		if(checkRequiredParam(gameUid, "User_Id")){
			return;
		}
		if(checkRequiredParam(itemId, "Item_ID")){
			return;
		}
		if(checkRequiredParam(appId, "Appid")){
			return;
		}
        if(checkRequiredParam(serverId, "ServerId")){
            return;
        }
        if(checkRequiredParam(level, "Level")){
            return;
        }

		// Must run before startBilling, because requestTradeInfo reads BillingServerApi.createUrl.
		setServerUrl(domain);
		eventLogger = new EventTracker(this);
		// Trims gameUid, itemId and appId but not the key, roleId, serverId, gameOrder or level.
		startBilling(encodebase64,gameUid.trim(),itemId.trim(),roleId,serverId,gameOrder,appId.trim(),level);

		showProgressDialog();



		// Loaded after startBilling, which is still in time: the trade reply is delivered on the
		// main thread only after onCreate returns, and that reply can show
		// paymentForbiddenMessage.
		checkNetworkMessage = LocalizedStrings.getStringResource(this,"loadingchecknetwork");
		loadingMessage = LocalizedStrings.getStringResource(this,"loading");
		paymentForbiddenMessage = LocalizedStrings.getStringResource(this, "paymentforbidden");

		if (checkNetworkMessage.compareTo("") == 0)
			checkNetworkMessage = "Connecting, please ensure your internet connection is working";

		if (loadingMessage.compareTo("") == 0)
			loadingMessage = "Connecting to server";

		if (paymentForbiddenMessage.compareTo("") == 0)
			paymentForbiddenMessage = "Your Google payment has been suspended";



	}
	@Override
	protected void onStart() {
		super.onStart();
	}
}
