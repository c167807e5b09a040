/*
 * Bridges a Unity game to a login, billing, rating, VIP and analytics SDK. The game calls the
 * public methods, and each result goes back as a JSON string through UnityPlayer.UnitySendMessage
 * to one helper object, under a callback name such as OnLoginResult or InAppsPurchaseOnResult.
 * onCreate gets the LoginManager2 singleton and registers its login and tool-list listeners. Their
 * callbacks write the shared fields mNPGameUid, mNPToken, isSignIn and cachedLoginData, which
 * later calls read: purchases, achievements and the support page need isSignIn, and ShowLogin can
 * replay cachedLoginData instead of signing in again. onActivityResult splits results by request
 * code between the billing screen and the sign-in flow, and EventLog turns numbered game events
 * into analytics events.
 */
package com.aldatia.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.aldatia.analytics.EventTracker;
import com.aldatia.common.DebugLog;
import com.aldatia.vip.GoldVipDialog;
import com.aldatia.login.LoginManager2;
import com.aldatia.login.ProfileKey;
import com.aldatia.login.ResultCode;
import com.aldatia.niceplayfivestarrate.NPRateBuilder;
import com.aldatia.niceplaygb.InAppBillingManager2;
import com.aldatia.niceplaygb.AldaTiaGBillingV3;
import com.aldatia.toollist_three.network.StatusCallback;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Public methods with capitalised names are the bridge entry points. Most of those that open SDK
 * UI post the work to the UI thread through UnityPlayer.currentActivity, because they may be
 * called from another thread.
 */
public class MainActivity extends UnityPlayerActivity {
	public static final String TAG = "AldatiaSDK";
	/**
	 * Sent as EXTRA_PUBLIC_KEY to the billing screen in BuyProduct and passed to
	 * InAppBillingManager2.initialize in GetProductList.
	 */
	private static final String GOOGLEPLAY_KEY_BASE64 = "YOUR_GOOGLE_PLAY_LICENSE_KEY";


	/**
	 * Every callback goes to this object; the ON_ constants below are the method names invoked on
	 * it.
	 */
	private static final String ALDATIA_HELPER_OBJ = "AldatiaHelperObject";
	private static final String ON_INIT_RESULT = "OnInitResult";
	private static final String ON_LOGIN_RESULT = "OnLoginResult";
	private static final String ON_LOGOUT_RESULT = "OnLogoutResult";
	private static final String ON_STAR_RATE_RESULT = "OnStarRateResult";
	private static final String ON_PURCHASE_RESULT = "InAppsPurchaseOnResult";
	private static final String ON_GET_PRICE_RESULT = "InAppsPurchaseGetPriceOnResult";
	private static final String ON_VIP_RESULT = "OnVipResult";

	/**
	 * JSON keys for callback payloads. Some branches write the same spellings as literals, while
	 * SwitchBindDialogClose and ShowVip use lowercase "info" and "code", so Unity receives those
	 * under different keys.
	 */
	private static final String KEY_CODE = "Code";
	private static final String KEY_INFO = "Info";
	private static final String KEY_LOGINTYPE = "LoginType";
	private static final String KEY_NPGUID = "NPGameUID";
	private static final String KEY_TOKEN = "Token";
	private static final String KEY_GOOGLEPLAY_NAME = "name";
	private static final String KEY_GOOGLEPLAY_PHOTO_URL = "photo";
	private static final String KEY_IS_BINDING_GOOGLEPLAY = "IsGooglePlayBindg";
	private static final String KEY_TRADEID = "transactionNumber";
	private static final String KEY_ORDERINFO = "OrderInfo";
	private static final String KEY_JSONSTRING = "JsonString";

	/**
	 * onActivityResult matches this code to route the result to handleSignInResult;
	 * InitNPPlayGameSDK also hands it to the SDK through changeState.
	 */
	private static final int GAME_SERVICE_REQUEST_CODE = 9001;

	/**
	 * Holds this activity so the anonymous Runnables and dialogs below can reach it.
	 */
	private Activity activity;
	private String appId = "";
	private LoginManager2 npPlayGameSDK;
	/**
	 * Set true only by an NPSignInSuccess event. Cleared by InitNPPlayGameSDK, PermissionsDenied
	 * and RefreshToken.
	 */
	private boolean isSignIn = false;
	/**
	 * One-shot gate: only the first NPSignInSuccess or PermissionsDenied after it is set true is
	 * forwarded to Unity, and forwarding closes it again. InitNPPlayGameSDK and ShowLogin reopen
	 * it.
	 */
	private boolean shouldRefresh = true;
	private Timestamp mTokenTime;
	/**
	 * JSON of the last forwarded sign-in, which ShowLogin replays. It stays an empty string until
	 * a sign-in has been forwarded.
	 */
	private String cachedLoginData = "";
	/**
	 * Built at the end of onCreate, so EventLog can only run after onCreate has finished.
	 */
	private EventTracker nicePlaylogger;

	// Cache google play name and picture url to use when player is sign in.
	private String googlePlayName = "";
	private String googlePlayPicUrl = "";
	/**
	 * Uid and token from the latest sign-in, binding, switch, transfer or informal login. The uid
	 * becomes EXTRA_USER_ID in BuyProduct and "UID" in every EventLog bundle.
	 */
	private String mNPGameUid = "";
	private String mNPToken = "";
	/**
	 * SDK-side language id stored by SetLanguage and passed to openServicePage; it is 0 until
	 * SetLanguage runs.
	 */
	private int mLanguage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = this;
		// Sent as EXTRA_APP_ID to billing and as the first argument of openServicePage.
		appId = "KK";

		DebugLog.setDebugEnabled(true);

		// Google Game service
		npPlayGameSDK = LoginManager2.getInstance();
		Log.d(TAG, String.format("npPlayGameSDK: %s", npPlayGameSDK));

		// Listeners are registered before the EventTracker exists; nicePlaylogger stays null until
		// the next line runs.
		InitNPPlayGameSDK();

		nicePlaylogger =new EventTracker(activity);
	}

	/**
	 * Resets the sign-in state, then registers the login and tool-list listeners. Every later
	 * login event arrives through the listener set here.
	 */
	private void InitNPPlayGameSDK() {
		isSignIn = false;
		shouldRefresh = true;
		npPlayGameSDK.changeState(GAME_SERVICE_REQUEST_CODE);
		// The raw code is mapped through ResultCode.fromCode. Every payload starts with Code, and
		// every branch except GooglePlaySignInSuccess sends to OnLoginResult.
		npPlayGameSDK.setLoginListener(new LoginManager2.EventListener(){
			@Override
			public void onResult(String eventId, int code, String message, Bundle map) {

				JSONObject jsonObject;
				// Hashtable throws NullPointerException on a null value, so every string put here,
				// whether from the bundle or the message, must be non-null.
				Hashtable<String, Object> dict = new Hashtable<String, Object>();
				dict.put(KEY_CODE, code);
				Log.d(TAG, String.format("onNPServiceListener: code=%d, message=%s", code, message));

				switch (ResultCode.fromCode(code)) {
					case NPSignInSuccess:
						// Success
						mNPGameUid = map.getString(ProfileKey.NPGameUid.toString());
						mNPToken = map.getString(ProfileKey.TOKEN.toString());
						isSignIn = true;
						mTokenTime = new Timestamp(System.currentTimeMillis());
						boolean isGooglePlayBinding = map.getBoolean(ProfileKey.IsGooglePlayBinding.toString());

						// Example: ShowLogin(true) opens the gate, and the first NPSignInSuccess
						// is sent and cached. A second NPSignInSuccess only refreshes the fields
						// and returns at the else branch, with no message to Unity.
						if (shouldRefresh) {
							shouldRefresh = false;
							dict.put(KEY_NPGUID, mNPGameUid);
							dict.put(KEY_TOKEN, mNPToken);
							// Name and photo come from an earlier GooglePlaySignInSuccess event;
							// if none has arrived yet, empty strings are sent.
							dict.put(KEY_GOOGLEPLAY_NAME, googlePlayName);
							dict.put(KEY_GOOGLEPLAY_PHOTO_URL, googlePlayPicUrl);
							dict.put(KEY_IS_BINDING_GOOGLEPLAY, isGooglePlayBinding);

							JSONObject callbackData = getCallbackJson(dict);
							// Kept so that ShowLogin(false) can resend it without a new sign-in.
							cachedLoginData = callbackData.toString();
							UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_LOGIN_RESULT, cachedLoginData);
						} else {
							return;
						}
						break;

					// Binding, Switch, Transfer and InformalLogin are always forwarded, whatever
					// shouldRefresh is, and they leave isSignIn unchanged.
					case BindindSuccess:
						mNPGameUid = map.getString(ProfileKey.NPGameUid.toString());
						mNPToken = map.getString(ProfileKey.TOKEN.toString());
						// Reuses the isGooglePlayBinding variable declared in the NPSignInSuccess
						// case; all cases share the switch scope, and it is assigned here before
						// use.
						isGooglePlayBinding = map.getBoolean(ProfileKey.IsGooglePlayBinding.toString());

						dict.put(KEY_LOGINTYPE, "Binding");
						dict.put(KEY_NPGUID, mNPGameUid);
						dict.put(KEY_TOKEN, mNPToken);
						dict.put(KEY_IS_BINDING_GOOGLEPLAY, isGooglePlayBinding);
						jsonObject = getCallbackJson(dict);
						UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_LOGIN_RESULT, jsonObject.toString());

						break;

					case SwitchAccountSuccess:
						mNPGameUid = map.getString(ProfileKey.NPGameUid.toString());
						mNPToken = map.getString(ProfileKey.TOKEN.toString());
						isGooglePlayBinding = map.getBoolean(ProfileKey.IsGooglePlayBinding.toString());

						dict.put(KEY_LOGINTYPE, "Switch");
						dict.put(KEY_NPGUID, mNPGameUid);
						dict.put(KEY_TOKEN, mNPToken);
						dict.put(KEY_IS_BINDING_GOOGLEPLAY, isGooglePlayBinding);
						jsonObject = getCallbackJson(dict);
						UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_LOGIN_RESULT, jsonObject.toString());

						break;

					case AccountTransferSuccess:
						mNPGameUid = map.getString(ProfileKey.NPGameUid.toString());
						mNPToken = map.getString(ProfileKey.TOKEN.toString());
						isGooglePlayBinding = map.getBoolean(ProfileKey.IsGooglePlayBinding.toString());

						// This branch tags the payload with Info rather than LoginType.
						dict.put(KEY_INFO, "Transfer Success");
						dict.put(KEY_NPGUID, mNPGameUid);
						dict.put(KEY_TOKEN, mNPToken);
						dict.put(KEY_IS_BINDING_GOOGLEPLAY, isGooglePlayBinding);
						jsonObject = getCallbackJson(dict);
						UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_LOGIN_RESULT, jsonObject.toString());

						break;

					// Gated by shouldRefresh like a sign-in success. It also clears isSignIn, so
					// gated calls fail until the next sign-in.
					case PermissionsDenied:
						if (shouldRefresh) {
							shouldRefresh = false;
							isSignIn = false;
							dict.put(KEY_INFO, "Login Error");
							jsonObject = getCallbackJson(dict);
							UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_LOGIN_RESULT, jsonObject.toString());
						} else {
							return;
						}
						break;

					case SwitchAccountError:
						dict.put(KEY_INFO, "Switch error");
						jsonObject = getCallbackJson(dict);
						UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_LOGIN_RESULT, jsonObject.toString());

						break;

					case SwitchBindDialogClose:
						// Lowercase key, unlike KEY_INFO in the sibling branches.
						dict.put("info", "Switch Failed");
						jsonObject = getCallbackJson(dict);
						UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_LOGIN_RESULT, jsonObject.toString());

						break;

					case AccountTransferDialogClose:
						dict.put(KEY_INFO, "Transfer Failed");
						jsonObject = getCallbackJson(dict);
						UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_LOGIN_RESULT, jsonObject.toString());

						break;
					// Only caches the Google Play profile and sends nothing. It must arrive before
					// a forwarded NPSignInSuccess for that payload to carry the name and photo.
					case GooglePlaySignInSuccess:
						googlePlayPicUrl = map.getString(ProfileKey.ICONIMAGEURL.toString());
						googlePlayName = map.getString(ProfileKey.DISPLAYNAME.toString());
						break;

					case InformalLoginSuccess:
						mNPGameUid = map.getString(ProfileKey.NPGameUid.toString());
						mNPToken = map.getString(ProfileKey.TOKEN.toString());
						isGooglePlayBinding = map.getBoolean(ProfileKey.IsGooglePlayBinding.toString());

						dict.put(KEY_LOGINTYPE, "InformalLogin");
						dict.put(KEY_NPGUID, mNPGameUid);
						dict.put(KEY_TOKEN, mNPToken);
						dict.put(KEY_IS_BINDING_GOOGLEPLAY, isGooglePlayBinding);
						jsonObject = getCallbackJson(dict);
						UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_LOGIN_RESULT, jsonObject.toString());
						break;
					// Any code not handled above is forwarded with the SDK's message as Info.
					default:
						dict.put(KEY_INFO, message);
						jsonObject = getCallbackJson(dict);
						UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_LOGIN_RESULT, jsonObject.toString());
						break;
				}
			}
		});

		// Tool-list status results go to OnVipResult with uppercase Code and Info. ShowVip's
		// callback writes to the same target with lowercase keys.
		npPlayGameSDK.setToolListHandler(new StatusCallback() {

			@Override
			public void onStatus(int result, String info) {
				Hashtable<String, Object> dict = new Hashtable<String, Object>();
				dict.put(KEY_CODE, result);
				dict.put(KEY_INFO, info);
				JSONObject jsonObject = getCallbackJson(dict);
				UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_VIP_RESULT, jsonObject.toString());

			}
		});

	}

	/**
	 * Copies each Hashtable entry into a JSONObject. Key order follows Hashtable enumeration, not
	 * insertion order. Example: {Code=1, Info="ok"} becomes {"Code":1,"Info":"ok"}. If
	 * JSONObject.put throws, for example on a non-finite double, the error is logged and the
	 * object is returned with only the entries added before it.
	 */
	private JSONObject getCallbackJson(Hashtable<String, Object> map) {
		JSONObject jsonObject = new JSONObject();

		try {
			Enumeration<?> keySet = map.keys();
			while (keySet.hasMoreElements()) {
				String key = keySet.nextElement().toString();
				jsonObject.put(key, map.get(key));
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return jsonObject;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, String.format("onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
		// The request code routes each result: billing results go to BuyProductResultProc and 9001
		// goes to the sign-in flow. GAME_SERVICE_REQUEST_CODE must therefore differ from
		// AldaTiaGBillingV3.requestCode.
		if (requestCode == AldaTiaGBillingV3.requestCode) { // in-app
			BuyProductResultProc(data);
		} else if(requestCode == GAME_SERVICE_REQUEST_CODE) { // google game service.
			npPlayGameSDK.handleSignInResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Every permission result is passed to the SDK, whatever its request code.
		npPlayGameSDK.handlePermissionResult(requestCode, permissions, grantResults);
	}

	/**
	 * Does nothing but log unless signed in. Example: value -1 calls unlockAchievement(rewardId),
	 * and value 250 calls submitScore(rewardId, 250).
	 */
	public void AchievementUnlock(String rewardId, int value) {
		if (isSignIn) {
			// A negative value unlocks the achievement, otherwise the value is passed on.
			if (value <= -1) {
				npPlayGameSDK.unlockAchievement(rewardId);
			} else {
				npPlayGameSDK.submitScore(rewardId, value);
			}
		} else {
			Log.d(TAG, "unlock Achievement fail. not sign in");
		}
	}

	/**
	 * When not signed in, Unity gets Code 0 at once and no billing screen opens. The arguments map
	 * onto extras as they stand: extra becomes EXTRA_ROLE_ID, gameId becomes "Level", itemId
	 * becomes EXTRA_SERVER_ID and orderId becomes EXTRA_GAME_ORDER.
	 */
	public void BuyProduct(String productId, String orderId, String extra, String gameId, String itemId) {
		if (!isSignIn) {
			Hashtable<String, Object> dict = new Hashtable<String, Object>();
			dict.put("Code", 0);
			dict.put("Info", "尚未登入");
			UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_PURCHASE_RESULT, getCallbackJson(dict).toString());
		}else{
			final Intent intent = new Intent(this, AldaTiaGBillingV3.class);
			Bundle bb = new Bundle();
			bb.putString(AldaTiaGBillingV3.EXTRA_PUBLIC_KEY,GOOGLEPLAY_KEY_BASE64);
			bb.putString(AldaTiaGBillingV3.EXTRA_ITEM_ID, productId);
			// The billing user id is the uid stored by the last sign-in event.
			bb.putString(AldaTiaGBillingV3.EXTRA_USER_ID, mNPGameUid);
			bb.putBoolean(AldaTiaGBillingV3.EXTRA_DEBUG_MODE, true);
			bb.putString(AldaTiaGBillingV3.EXTRA_APP_ID, appId);
			bb.putString(AldaTiaGBillingV3.EXTRA_ROLE_ID, extra);
			bb.putString("Level", gameId);
			bb.putString(AldaTiaGBillingV3.EXTRA_SERVER_ID, itemId);
			bb.putString(AldaTiaGBillingV3.EXTRA_GAME_ORDER, orderId);
			intent.putExtras(bb);
			// Posted to the UI thread, so the billing screen starts after this method returns. Its
			// result arrives in onActivityResult under AldaTiaGBillingV3.requestCode.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	activity.startActivityForResult(intent, AldaTiaGBillingV3.requestCode);
	            }
	        });
		}
	}

	/**
	 * Turns the billing screen's result intent into an InAppsPurchaseOnResult payload. A null
	 * intent sends Code -99. Otherwise the code read from the extras picks the payload: 1 is
	 * success, -11 gets a fixed message, and any other code passes the screen's message through. A
	 * missing code reads as 0 and takes the last branch.
	 */
	private void BuyProductResultProc(Intent data){
		if(data == null){
			Hashtable<String, Object> dict = new Hashtable<String, Object>();
			dict.put("Code", -99);
			dict.put("Info", "BuyProductResultProc Intent is null");
			UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_PURCHASE_RESULT, getCallbackJson(dict).toString());
		}else{
			int resultCode = data.getExtras().getInt(AldaTiaGBillingV3.KEY_CODE);
			String message = data.getExtras().getString(AldaTiaGBillingV3.KEY_MESSAGE);
			JSONObject jObj;
			// The success payload has the trade id and order info but no Info field.
			if(resultCode == 1){
	            String orderInfo = data.getExtras().getString(AldaTiaGBillingV3.EXTRA_GAME_ORDER);
	            String transactionNumber = data.getExtras().getString(AldaTiaGBillingV3.KEY_TRADE_ID);
	            Hashtable<String, Object> dict = new Hashtable<String, Object>();
	            dict.put("Code", resultCode);
	            dict.put(KEY_TRADEID, transactionNumber);
	            dict.put(KEY_ORDERINFO, orderInfo);
	            jObj = getCallbackJson(dict);
			}else if(resultCode == -11){
				Hashtable<String, Object> dict = new Hashtable<String, Object>();
	            dict.put(KEY_CODE, resultCode);
	            // The message from the billing screen is replaced with a fixed text.
	            message = "尚未綁定Google，請至設定綁定Google";
	            dict.put(KEY_INFO, message);
	            jObj = getCallbackJson(dict);
			}else{
				Hashtable<String, Object> dict = new Hashtable<String, Object>();
	            dict.put(KEY_CODE, resultCode);
	            dict.put(KEY_INFO, message);
	            jObj = getCallbackJson(dict);
	        }

			UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_PURCHASE_RESULT, jObj.toString());
		}
	}

	/**
	 * Get price from Google Play for the given product ids and send the product JSON to Unity.
	 *
	 * @param inputStringArray Array of Product IDs
	 */
	public void GetProductList(String[] inputStringArray, final int time){
		InAppBillingManager2 billingManager = new InAppBillingManager2();
		billingManager.initialize(this,
				inputStringArray,
				GOOGLEPLAY_KEY_BASE64,
				new InAppBillingManager2.ResultCallback() {

			@Override
			public void onResult(int resultCode, String json, String message) {
				Log.e(TAG, "code=" + resultCode);
				Log.e(TAG, "productJson=" + json);
				Log.e(TAG, "message=" + message);

				// Only the product JSON reaches Unity; the result code and message are only
				// logged. A new billing manager is created for every call.
				UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_GET_PRICE_RESULT, json);
			}
		});
	}

	/**
	 * Example: game id 4 maps to SDK id 3, and an unlisted id such as 3 maps to 0.
	 */
	public void SetLanguage(int gameLanguageId){
		// Maps the game's language id to the SDK's language id.
		int language;
		switch (gameLanguageId) {
			case 1:
				language = 1;
				break;
			case 2:
				language = 2;
				break;
			case 4:
				language = 3;
				break;
			case 5:
				language = 4;
				break;
			default:
				language = 0;
				break;
		}
		mLanguage = language;
		// The mapped id goes to the SDK and is also kept in mLanguage for the support page.
		npPlayGameSDK.setState(language);
	}

	/**
	 * Clearing isSignIn blocks the gated calls until the next NPSignInSuccess. shouldRefresh is
	 * left as it is, so if the gate is closed, that success updates the fields without sending
	 * anything to Unity.
	 */
	public void RefreshToken(){
		isSignIn = false;
		npPlayGameSDK.refreshToken();
	}

	/**
	 * Runs on the UI thread. isSignIn is not changed here; only the listener events change the
	 * sign-in state.
	 */
	public void SignOutCurrentAccount(final boolean forceSignOut){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npPlayGameSDK.signOutAccount(forceSignOut);
			}
		});
	}

	/**
	 * Returns silently unless signed in. Otherwise it opens the service page on the UI thread with
	 * appId, both ids and the stored language.
	 */
	public void ShowSupportCenter(String serverId, String roleId) {
		Log.d(TAG, String.format("ShowtSupportCenter, serverId=%s, roleId=%s", serverId, roleId));
		if (!isSignIn) {
			Log.d(TAG, "StartSupportCenter, not sign in.");
			return;
		}

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npPlayGameSDK.openServicePage(appId, serverId, roleId, mLanguage);
			}
		});
	}

	/**
	 * Builds and shows a landscape rating dialog on the UI thread. The listener has an empty body,
	 * so nothing is sent back to Unity from here.
	 */
	public void ShowStarRate(final String title, final String content, final String storeAppId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new NPRateBuilder(activity, NPRateBuilder.LandScape, title, content, storeAppId)
						.setFiveStarDialogListener(new NPRateBuilder.OnFiveStarDialogListener() {})
						.create()
						.show();
			}
		});
	}

	// Toolkit functions starts.
	public void ShowToolList() {
		// Called directly on the calling thread, unlike the other toolkit methods, which post to
		// the UI thread.
		npPlayGameSDK.queryVip();
	}

	/**
	 * setSwitchEnabled(true) runs on the UI thread; results come back only through the registered
	 * listeners.
	 */
	public void ShowSwitchAndBindDialog() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npPlayGameSDK.setSwitchEnabled(true);
			}
		});
	}

	/*
	 * Shows the VIP dialog.
	 */
	public void ShowVip() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The VIP callback sends lowercase code and info keys to OnVipResult.
				npPlayGameSDK.checkBirthdaySerial(activity, GoldVipDialog.vipType, new GoldVipDialog.VipCallback() {
					@Override
					public void onResult(int code, String msg) {
						Hashtable<String, Object> dict = new Hashtable<>();
						dict.put("code", code);
						dict.put("info", msg);
						UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_VIP_RESULT, getCallbackJson(dict).toString());
					}
				});
			}
		});
	}
	// Toolkit functions ends.

	public void ShowLogin(boolean shouldRefresh) {
		Log.e(TAG, "UnityPlayer.currentActivity=" + UnityPlayer.currentActivity);
		if (shouldRefresh || !isSignIn) {
			this.shouldRefresh = true;
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					npPlayGameSDK.onDestroy();
				}
			});
		} else {
			UnityPlayer.UnitySendMessage(ALDATIA_HELPER_OBJ, ON_LOGIN_RESULT, cachedLoginData);
		}
	}

	/**
	 * Schedules a relaunch of this activity, then ends the process.
	 */
	public void RestartSelfApp(){
		Log.d(TAG, "start run RestartSelfApp");
		Intent intent = new Intent(this.activity, MainActivity.class);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The alarm is registered through the application context, so it outlives the process that
		// System.exit ends below.
		PendingIntent pendingIntent =
				PendingIntent.getActivity(MyApplication.getIntance().getBaseContext(), 0,
						intent, 0);

		AlarmManager mgr = (AlarmManager) MyApplication.getIntance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
		// An RTC alarm uses wall-clock time 1000 ms from now and does not wake a sleeping device.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+1000, pendingIntent);
		this.activity.finish();

		// Exiting the process means the relaunch starts with fresh static and SDK state.
		System.exit(0);
	}

	/**
	 * Passes the access token and JSON string through to the SDK's onLoginCallback unchanged.
	 */
	public void SetToolListInfo(String accessToken, String jsonString){
		npPlayGameSDK.onLoginCallback(accessToken, jsonString);
	}

	/**
	 * Both strings go to setUserInfo as they are, on the UI thread.
	 */
	public void TransferAccount(final String isClearToken, final String customDialogTitle){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				npPlayGameSDK.setUserInfo(isClearToken, customDialogTitle);
			}
		});
	}

	/**
	 * Parses s as JSON, returning after a log if the parse fails, then picks an event name and
	 * bundle fields by the event number i. Numbers that match no branch log nothing. s may be null
	 * only for events that read no fields, such as 14 or 39, because the other branches read jObj.
	 */
	public void EventLog(int i,String s){
		Log.i(TAG,"eventType="+i+"   args="+s);
		JSONObject jObj = null;
		if(s!= null){
			try {
				jObj = new JSONObject(s);

			}catch (Exception e) {
				Log.e(TAG, e.getMessage());
				return;
			}
		}


		Bundle bundle= new Bundle();
		String EventName = "";
		String mServerID = "" ,mRoleID = "" ,mType = "", mStatus = "" ,mAmount = "" ,mCurrency = "" ,mLevel = "" ;
		String mMID = "" ,mItemID = "" ,mActivityId = "" ,mStageID = "" ,mRegistrationway = "";
		String mSkillID = "" ,mSkillLevel = "" ;
		String mPassNum = "" ;
		// The daily check always reports Amount "1"; the input JSON is not read for it.
		String DailyCheckAmount = "1";

		double value = 0.0 ;
		// Only bundled events carry UID; branches that call logEvent(EventName) leave the bundle
		// unused.
		bundle.putString("UID",mNPGameUid);

		//等級獲得
		if(i == 4){
			// optString returns an empty string for a missing key, so absent fields are logged as
			// empty strings.
			String mLevelType = jObj.optString("levelType");
			mAmount = jObj.optString("levelAmount");

			bundle.putString("Type", mLevelType);
			bundle.putString("Amount", mAmount);

			EventName = "EventGetLevel";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//遊戲開始
		}else if(i == 1){
			mServerID = jObj.optString("serverId");
			mRoleID = jObj.optString("roleId");

			bundle.putString("ServerID", mServerID);
			bundle.putString("RoleID", mRoleID);

			EventName = "EventGameStart";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//角色創立
		}else if(i == 2){
			mServerID = jObj.optString("serverId");
			mType = jObj.optString("createType");

			bundle.putString("ServerID", mServerID);
			bundle.putString("Type", mType);
			EventName = "EventRoleCreate";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//任務接受/任務完成/任務取消
		}else if(i == 3){
			mType = jObj.optString("missionType");
			mStatus = jObj.optString("missionStatus"); //任務接受/任務完成/任務取消
			mMID = jObj.optString("missionId");

			bundle.putString("Type", mType);
			bundle.putString("Status", mStatus);
			bundle.putString("MID", mMID);

			EventName = "EventMission";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//點幣獲得
		}else if(i == 5){
			// currencyAmount must be a numeric string; a missing key yields an empty string, which
			// Double.parseDouble rejects with NumberFormatException. Example: "4.99" is logged as
			// the value 4.99.
			value = Double.parseDouble(jObj.optString("currencyAmount"));

			mCurrency = jObj.optString("currencyType");
			mType = jObj.optString("channelType"); //道具販售/任務獲得/活動獲得...
			mAmount = jObj.optString("channelAmount");
			mLevel = jObj.optString("roleLevel");

			bundle.putString("Type", mType);
			bundle.putString("Amount", mAmount);
			bundle.putString("Currency", mCurrency);
			bundle.putString("Level", mLevel);

			EventName = "EventGetStoreCoin";
			nicePlaylogger.logEventWithValue(EventName, value, bundle);

			//遊戲幣獲得
		}else if(i == 6){
			mType = jObj.optString("channelType"); //道具販售/任務獲得/活動獲得...
			mAmount = jObj.optString("channelAmount");

			bundle.putString("Type", mType);
			bundle.putString("Amount", mAmount);

			EventName = "EventGetGameCoin";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//道具購買
		}else if(i == 7){
			mType = jObj.optString("coinType"); //點幣/遊戲幣
			mAmount = jObj.optString("amount");
			mItemID = jObj.optString("itemId");

			bundle.putString("Type", mType);
			bundle.putString("Amount", mAmount);
			bundle.putString("ItemID", mItemID);

			EventName = "EventItemPurchase";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//道具使用
		}else if(i == 8){
			mItemID = jObj.optString("itemId");
			mAmount = jObj.optString("amount");

			bundle.putString("ItemID", mItemID);
			bundle.putString("Amount", mAmount);

			EventName = "EventItemUse";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//遊戲退出
		}else if(i == 39){
			EventName = "EventGameQuit";
			nicePlaylogger.logEvent(EventName);

			//遊戲時間/遊戲回覆
		}else if(i == 40){
			EventName = "EventGameResume";
			nicePlaylogger.logEvent(EventName);

			//遊戲註冊
		}else if(i == 38 ){
			// The registration way is read from the playerUid field.
			mRegistrationway = jObj.optString("playerUid"); //google/FB/...
			bundle.putString("Registrationway", mRegistrationway);

			EventName = "EventRegistration";
			nicePlaylogger.logEventWithBundle(EventName, bundle);
			//每日簽到
		}else if(i == 11){
			bundle.putString("Amount", DailyCheckAmount);

			EventName = "EventDailyCheck";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//首次儲值
		}else if(i == 12){
			// Same numeric requirement as event 5: currencyAmount becomes the logged value, and
			// coinAmount goes into the bundle as Amount.
			value = Double.parseDouble(jObj.optString("currencyAmount"));
			String cAmount;

			mCurrency = jObj.optString("currencyType");
			cAmount = jObj.optString("coinAmount");

			bundle.putString("Currency", mCurrency);
			bundle.putString("Amount", cAmount);

			EventName = "EventFirstPay";
			nicePlaylogger.logEventWithValue(EventName, value, bundle);

			//儲值開始
		}else if(i == 13){
			mItemID = jObj.optString("itemId");
			bundle.putString("ItemID", mItemID);

			EventName = "EventPurchaseStart";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//儲值取消
		}else if(i == 14){
			EventName = "EventPurchaseCancel";
			nicePlaylogger.logEvent(EventName);

			//儲值成功
		}else if(i == 15){
			mItemID = jObj.optString("itemId");
			bundle.putString("ItemID", mItemID);

			EventName = "EventPurchaseOK";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//打開商店
		}else if(i == 16){
			EventName = "EventStoreOpen";
			nicePlaylogger.logEvent(EventName);

			//遊戲聊天
		}else if(i == 17){
			EventName = "EventChat";
			nicePlaylogger.logEvent(EventName);

			//遊戲信件
		}else if(i == 18){
			mServerID = jObj.optString("serverId");
			bundle.putString("ServerID", mServerID);

			EventName = "EventGameMail";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//遊戲信件收取
		}else if(i == 19){
			mServerID = jObj.optString("serverId");
			bundle.putString("ServerID", mServerID);

			EventName = "EventGameMailReceive";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//技能提升
		}else if(i ==20){
			mServerID = jObj.optString("serverId");
			mSkillID = jObj.optString("skillId");
			mSkillLevel = jObj.optString("skillLevel");

			bundle.putString("ServerID", mServerID);
			bundle.putString("SkillID", mSkillID);
			bundle.putString("SkillLevel", mSkillLevel);

			EventName ="EventSkillUp";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//公會創建
		}else if (i==21){
			EventName ="EvenTeamCreate";
			nicePlaylogger.logEvent(EventName);

			//公會加入
		}else if (i == 22){
			EventName ="EventTeamJoin";
			nicePlaylogger.logEvent(EventName);

			//公會退出
		}else if (i == 23){
			EventName ="EventTeamQuit";
			nicePlaylogger.logEvent(EventName);

			//打開背包
		}else if (i == 24){
			EventName ="EventBackPackOpen";
			nicePlaylogger.logEvent(EventName);

			//活動參與
		}else if (i == 25){
			mActivityId = jObj.optString("activityId");
			// Lowercase bundle key, unlike the capitalised keys used by the other branches.
			bundle.putString("activityid", mActivityId);
			EventName ="EventActivityEnter";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//打開聊天視窗-世界頻道
		}else if (i == 26){
			EventName ="EventChatOpen";
			nicePlaylogger.logEvent(EventName);

			//打開聊天視窗-公會頻道
		}else if (i == 27){
			EventName ="EventChatOpenGuild";
			nicePlaylogger.logEvent(EventName);

			//戰力更新
		}else if (i == 28){
			mAmount = jObj.optString("combatPowerAmount");
			bundle.putString("Amount", mAmount);

			EventName ="EventCombatPower";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//基本用戶資訊
		}else if (i == 29) {

			// Event 29 renames the game's fields: diamondAmount becomes CashPoint and
			// diamondFreeAmount becomes GamePoint.
			mRoleID = jObj.optString("roleId");
			String mRoleLevel = jObj.optString("playerLevel");
			String mRoleCP = jObj.optString("combatPowerAmount");
			String mRoleVipLevel = jObj.optString("vipLevel");
			String mRoleMainCoin = jObj.optString("diamondAmount");
			String mRoleSecondCoin = jObj.optString("diamondFreeAmount");

			bundle.putString("RoleID", mRoleID);
			bundle.putString("Level", mRoleLevel);
			bundle.putString("CP", mRoleCP);
			bundle.putString("VIPLevel", mRoleVipLevel);
			bundle.putString("CashPoint", mRoleMainCoin);
			bundle.putString("GamePoint", mRoleSecondCoin);

			EventName = "EventGameUserInfo";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//關閉商店
		}else if(i == 30){
			EventName ="EventStoreClose";
			nicePlaylogger.logEvent(EventName);

			//禮包碼使用
		}else if(i == 31){
			mItemID = jObj.optString("itemId");
			bundle.putString("ItemID", mItemID);
			EventName ="EventGiftCode";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//壓測開始
		}else if(i == 32){
			EventName ="EventPathStart";
			nicePlaylogger.logEvent(EventName);

			//壓測結束
		}else if(i ==33){
			EventName ="EventPathEnd";
			nicePlaylogger.logEvent(EventName);

			//關卡開始
		}else if(i == 34){
			mStageID = jObj.optString("questId");
			bundle.putString("StageID", mStageID);
			EventName ="EventStageStart";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//關卡完成
		}else if(i == 35){
			mStageID = jObj.optString("questId");
			bundle.putString("StageID", mStageID);
			EventName ="EventStageEnd";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//道具取得
		}else if(i == 36 ){
			mItemID = jObj.optString("itemId");
			bundle.putString("ItemID", mItemID);

			EventName = "EventItemGet";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

			//關卡快速結算
		}else if(i == 37){
			// Both values are sent as strings; amount becomes PassNum.
			mStageID = jObj.optString("questId");
			mPassNum = jObj.optString("amount");
			bundle.putString("StageID", mStageID);
			bundle.putString("PassNum", mPassNum);

			EventName = "EventStageQuickPass";
			nicePlaylogger.logEventWithBundle(EventName, bundle);

		}

	}



}
