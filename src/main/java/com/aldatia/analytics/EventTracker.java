/*
 * Turns game events into one JSON payload and fans it out: logEventWithValue builds the payload
 * through ParametersBuilder, sendEventData adds Email and AID and hands it to EventSender and to
 * an optional QA tool service, then the AppsFlyer, Facebook and Firebase hooks each map selected
 * event names and bundle keys to their own event formats. State is shared through static fields:
 * the current activity, the advertising ID fetched in the background by the constructor, the
 * initSent flag and the bound QA service. Logging needs a constructed tracker, since
 * payloadBuilder is set only in the constructor; initAppsFlyerSdk is a separate static setup that
 * takes an Application.
 */
package com.aldatia.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldatia.eventaidl.EventAidlInterface;
import com.aldatia.login.UserDataStore;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventTracker {

	// qa
	private ServiceConnection qaServiceConnection;
	/**
	 * Static, so one bound service is shared by all trackers, while qaBound below is per instance;
	 * set in onServiceConnected and cleared to null on disconnect.
	 */
	private static EventAidlInterface qaService;
	/**
	 * Turns true only in onServiceConnected; until then each sendToQaTool call takes the bind
	 * path.
	 */
	private boolean qaBound = false;
	private String imagePath = "/image";
	private static String logTag = "AldaTiaEvent";
	/*********************************************************************************************
	 * AdvertisingID
	 *********************************************************************************************/
	private static String advertisingId = "";
	private static String eventStackKey = "eventstackkey";

	public static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

	/**
	 * Static: each new EventTracker replaces the activity that every tracker uses for contexts,
	 * the package name and service binding.
	 */
	private static Activity currentActivity;
	/**
	 * Static and only ever set to true, so the EventInit substitution in logEventWithValue happens
	 * at most once per process.
	 */
	private static boolean initSent = false;

	// Enable/Disable AppsFlyer
	private static boolean appsFlyerEnabled = true;
	// Enable/Disable Facebook
	private static boolean facebookEnabled = true;
	// Enable/Disable Firebase
	private static boolean firebaseEnabled = true;
	private ParametersBuilder payloadBuilder;
	private FirebaseAnalytics firebaseAnalytics;

	/**
	 * Holds the payload of the most recent event; sendEventData adds Email and AID to this same
	 * object.
	 */
	JSONObject lastEventParams;

	public EventTracker(Activity mActivity) {

		currentActivity = mActivity;
		payloadBuilder = ParametersBuilder.getInstance(currentActivity, appsFlyerEnabled);

		/*********************************************************************************************
		 * AdvertisingID
		 *********************************************************************************************/
		if (advertisingId.compareTo("") == 0) {
			fetchAdvertisingId(currentActivity);
		}
	}

	/**
	 * Must be given the Application; the listener is registered in init before start so that
	 * conversion callbacks reach it.
	 */
	public static void initAppsFlyerSdk(Application application) {

		AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
			@Override
			public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
				Log.d("initAppsFlyerSDK", "onInstallConversionDataLoaded : " + conversionData.toString());
				// Stores the conversion data as a JSON string only when is_first_launch is true,
				// compared case-insensitively; save failures are only logged.
				if (conversionData.containsKey("is_first_launch")
						&& conversionData.get("is_first_launch").toString().equalsIgnoreCase("true")) {
					try {
						UserDataStore.saveNpafInfo(application, new JSONObject(conversionData).toString());
					} catch (Exception e) {
						Log.d(logTag, "saveAndEncryptNPAFInfo Exception : " + e.toString());
					}
				}
			}

			@Override
			public void onInstallConversionFailure(String errorMessage) {
				Log.d(logTag, "onInstallConversionFailure : " + errorMessage);
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {
				Log.d(logTag, "onAppOpenAttribution : " + attributionData.toString());
			}

			@Override
			public void onAttributionFailure(String errorMessage) {
				Log.d(logTag, "onAttributionFailure : " + errorMessage);
			}
		};
		// init registers the dev key and listener, and start then begins tracking, so init has to
		// come first.
		AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionDataListener, application.getApplicationContext());
		AppsFlyerLib.getInstance().start(application);
	}


	 private void sendFacebookEventWithParams(Context context, String eventName, Bundle parameters)
	 {

	 	try{
		 	Log.i("sendfbevent", "eventName2 "+eventName);
		 	AppEventsLogger facebookLogger = AppEventsLogger.newLogger(context);
		    facebookLogger.logEvent(eventName, parameters);
	 	}catch(Exception e){
	 		Log.e("tag",e.toString());
	 	}
	}

	/**
	 * Reports through the bound service when connected; otherwise, if the QA tool package is
	 * installed, binds to its ClientService and reports this event from onServiceConnected once
	 * the binding completes. When the tool is not installed, the event is dropped without a log.
	 */
	private void sendToQaTool(String eventName, String data) {
		if (qaBound) {
			try {
				// Null while the service is disconnected, until the system connects it again.
				if (qaService != null) {
					qaService.reportEvent(currentActivity.getPackageName(), eventName, data);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			if (isPackageInstalled(currentActivity.getApplicationContext(), "com.aldatia.qatool"))	 {
				// 如果不在執行中就啟動
				final Intent mIntent = new Intent();
				mIntent.setAction("com.aldatia.qatool.client.clientservice");
				// The explicit component makes the bind target exactly the tool's ClientService.
				mIntent.setComponent(new ComponentName("com.aldatia.qatool",
						"com" + ".aldatia" + ".qatool.client.ClientService"));
				qaServiceConnection = new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder iservice) {
						qaService = EventAidlInterface.Stub.asInterface(iservice);
						Log.d("MyServiceRunning : ", qaService.getClass().getName());
						Log.d(logTag, "qaServiceConnection");
						// A later call, after the service was disconnected and connected again,
						// does not report this connection's event a second time.
						if (!qaBound) {
							try {
								qaService.reportEvent(currentActivity.getPackageName(), eventName, data);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
						qaBound = true;
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
						qaService = null;
						Log.d(logTag, "billingServiceDisconnection");
					}
				};
				// BIND_AUTO_CREATE starts the service if it is not running; the connection result
				// arrives later through the callbacks above.
				currentActivity.bindService(mIntent, qaServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
	 
	/**
	 * Scans every installed package, including ones kept with data after uninstall, for either
	 * store package name; a false result makes fetchAdvertisingId skip the lookup.
	 */
	private static boolean hasGooglePlayInstalled(Context context) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		List<PackageInfo> installedPackages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo app : installedPackages) {
			if ((app.packageName.equals("com.google.market") || app.packageName.equals("com.android.vending"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear scan of the installed list with an exact name match; a null list counts as not
	 * installed.
	 */
	private static boolean isPackageInstalled(Context context, String packagename) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		List<String> packageNames = new ArrayList<String>();
		if (packages != null) {
			for (int i = 0; i < packages.size(); i++) {
				String installedName = packages.get(i).packageName;
				packageNames.add(installedName);
				if (installedName.equals(packagename)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Package-private so the background task's callback can store the result; returns the value
	 * just stored.
	 */
	static String setAdvertisingId(String destId) {
		advertisingId = destId;
		return advertisingId;
	}

	/**
	 * Queries the ID off the main thread and stores it from onPostExecute, so events logged before
	 * the task finishes carry an empty AID.
	 */
	private static void fetchAdvertisingId(final Context context) {

		if (!hasGooglePlayInstalled(context)) {
			advertisingId = "";
			return;
		}
		new AsyncTask() {

			protected String queryAdvertisingId(Void... param) {
				String ret;
				try {
					// Any lookup failure leaves adInfo null; getId then throws a
					// NullPointerException that is caught, so the task result is null rather than
					// an exception.
					AdvertisingIdClient.Info adInfo = null;
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
					} catch (GooglePlayServicesNotAvailableException e) {
						e.printStackTrace();
					} catch (GooglePlayServicesRepairableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					String result = null;
					try {
						result = adInfo.getId();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					ret = result;
				} catch (Exception e) {
					Log.i(logTag, e.toString());
					ret = null;
				}
				return ret;
			}

			protected void applyAdvertisingId(String id) {
				// Null becomes the empty string, which the constructor treats as not yet fetched.
				if (id == null) {
					id = "";
				}
				EventTracker.setAdvertisingId(id);
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return queryAdvertisingId((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				applyAdvertisingId((String) result);
			}

		}.execute(new Void[0]);
	}

	private void sendFacebookEventNoParams(Context context, String eventName) {
		try{
			Log.i("sendfbevent", "eventName1 "+eventName);
			AppEventsLogger facebookLogger = AppEventsLogger.newLogger(context);
			facebookLogger.logEvent(eventName);
		}catch(Exception e){
			Log.e("tag",e.toString());
		}
	}

	/**
	 * Only the cases below reach Facebook; other names are ignored. The bundle must hold the keys
	 * each case reads, and a runtime exception, such as from Currency.getInstance on an unknown
	 * code, ends logEventWithValue before the Firebase hook runs.
	 */
	private void logFacebookEvent(String eventName, double value, Bundle params) {
		if (!isFacebookSdkAvailable()) {
			return;
		}

		if (eventName.compareTo("fb_mobile_activate_app") == 0) {
			sendFacebookEventNoParams(currentActivity, "fb_mobile_activate_app");
		} 
		else if (eventName.compareTo("EventGetLevel") == 0) {
			// Only level events with Type "0" are sent; for example Type "0" and Amount "12"
			// become fb_mobile_level_achieved with fb_level "12".
			if (params.getString("Type").compareTo("0") != 0) {
				return;
			} else {
				Bundle newParams = new Bundle();
				newParams.putString("fb_level", params.getString("Amount"));
				sendFacebookEventWithParams(currentActivity, "fb_mobile_level_achieved", newParams);
			}

		} 
		else if (eventName.compareTo("EventRegistration") == 0) {
			Bundle newParams = new Bundle();
			newParams.putString("fb_registration_method", params.getString("Registrationway"));
			sendFacebookEventWithParams(currentActivity, "fb_mobile_complete_registration", newParams);
		} 
		else if (eventName.compareTo("EventMission") == 0) {

			String type = params.getString("Type");
			String status = params.getString("Status");

			// Sent only when Type is "0" and Status is "1", reported as a tutorial completion with
			// fb_success fixed at 1.
			if (type.compareTo("0") != 0 || status.compareTo("1") != 0) {
				return;
			} else {
				Bundle newParams = new Bundle();
				newParams.putString("fb_content_id", params.getString("MID"));
				newParams.putInt("fb_success", 1);
				sendFacebookEventWithParams(currentActivity, "fb_mobile_tutorial_completion", newParams);
			}

		} else if (eventName.compareTo("EventGetStoreCoin") == 0) {
			AppEventsLogger facebookLogger = AppEventsLogger.newLogger(currentActivity);

			// Needs both a currency code and a non-zero value; for example value 4.99 with
			// Currency "USD" logs a purchase of 4.99 USD.
			if (params.getString("Currency") != null && value != 0) {
				Log.i("tag", "CURRENCY is not Empty");
				String checkoutCurrency = params.getString("Currency");
				java.math.BigDecimal purchaseAmount = BigDecimal.valueOf(value);
				Currency purchaseCurrency = Currency.getInstance(checkoutCurrency);
				facebookLogger.logPurchase(purchaseAmount, purchaseCurrency);

			} else {
				Log.i("tag", "CURRENCY is null");
			}
		}
	}

	/*
	*取得玩家email
	*/
	private static String getUserEmail(Context context){
		return "";
	}

	/**
	 * Each case maps one game event to a Firebase event; some get standard names such as login,
	 * sign_up, level_up or post_score, others keep their own name. Names with no case are not
	 * sent, and bundle values are copied as strings except valueToSum.
	 */
	private void logFirebaseEvent(String eventName, double value, Bundle params) {
		this.firebaseAnalytics = FirebaseAnalytics.getInstance(currentActivity);
		Bundle fireParam;
		if (eventName.compareTo("EventRoleCreate") == 0) {

			// Role creation is sent only for Type "2".
			if (params.getString("Type").compareTo("2") != 0) {
				return;
			} else {
				fireParam = new Bundle();
				fireParam.putString("method", "Role");
				firebaseAnalytics.logEvent("EventRoleCreate", fireParam);
			}

		} else if (eventName.compareTo("EventGameLogin") == 0) {

			fireParam = new Bundle();
			fireParam.putString("method", "Login");
			firebaseAnalytics.logEvent("login", fireParam);

		} else if (eventName.compareTo("EventRegistration") == 0) {

			fireParam = new Bundle();
			fireParam.putString("sign_up_method", "Signup");
			firebaseAnalytics.logEvent("sign_up", fireParam);

		} else if (eventName.compareTo("EventMission") == 0) {

			// Unlike the Facebook hook, Status is not filtered here; it is passed along as
			// MissionStatus.
			if (params.getString("Type").compareTo("0") != 0) {
				return;
			} else {

				fireParam = new Bundle();
				fireParam.putString("MissionStatus", params.getString("Status"));
				fireParam.putString("MissionID", params.getString("MID"));
				firebaseAnalytics.logEvent("tutorial_complete", fireParam);
			}

		} else if (eventName.compareTo("EventGetLevel") == 0) {

			if (params.getString("Type").compareTo("0") != 0) {
				return;
			} else {

				fireParam = new Bundle();
				fireParam.putString("level", params.getString("Amount"));
				firebaseAnalytics.logEvent("level_up", fireParam);
			}

		} else if (eventName.compareTo("EventGetGameCoin") == 0) {

			fireParam = new Bundle();
			fireParam.putString("virtual_currency_name", params.getString("Type"));
			fireParam.putString("value", params.getString("Amount"));

			firebaseAnalytics.logEvent("earn_virtual_currency", fireParam);
		} else if (eventName.compareTo("EventPurchaseOK") == 0) {
			fireParam = new Bundle();
			fireParam.putString("method", "PurchaseOK");
			firebaseAnalytics.logEvent("begin_checkout", fireParam);

		} else if (eventName.compareTo("EventItemPurchase") == 0) {
			fireParam = new Bundle();
			fireParam.putString("item_name", params.getString("ItemID"));
			fireParam.putString("virtual_currency_name", params.getString("Type"));
			fireParam.putString("value", params.getString("Amount"));
			firebaseAnalytics.logEvent("spend_virtual_currency", fireParam);
		} else if(eventName.compareTo("EventGameQuit") == 0) {
			fireParam = new Bundle();
			fireParam.putString("method", "Quit");
			firebaseAnalytics.logEvent("EventGameQuit", fireParam);
		} else if(eventName.compareTo("EventGameResume") == 0) {
			fireParam = new Bundle();
			fireParam.putString("method", "Resume");
			firebaseAnalytics.logEvent("EventGameResume", fireParam);
		} else if(eventName.compareTo("EventDailyCheck") == 0) {
			fireParam = new Bundle();
			fireParam.putString("DailyCheckAmount", params.getString("Amount"));
			firebaseAnalytics.logEvent("EventDailyCheck", fireParam);
		} else if(eventName.compareTo("EventFirstPay") == 0) {
			// First payment needs a currency and a non-zero value, like the store coin purchase in
			// the other hooks.
			if (params.getString("Currency") == null || value == 0) {
				Log.i("tag", "CURRENCY is null");
				return;
			}
			fireParam = new Bundle();
			
			fireParam.putString("Currency", params.getString("Currency"));
			fireParam.putDouble("valueToSum", value);
			firebaseAnalytics.logEvent("EventFirstPay", fireParam);
		} else if(eventName.compareTo("EventPurchaseStart") == 0) {
			fireParam = new Bundle();
			fireParam.putString("method", "PurchaseStart");
			firebaseAnalytics.logEvent("add_to_wishlist", fireParam);
		} else if(eventName.compareTo("EventPurchaseCancel") == 0) {
			fireParam = new Bundle();
			fireParam.putString("method", "PurchaseCancel");
			firebaseAnalytics.logEvent("EventPurchaseCancel", fireParam);
		} else if(eventName.compareTo("EventChatOpenGuild") == 0) {
			fireParam = new Bundle();
			fireParam.putString("method", "ChatOpenGuild");
			firebaseAnalytics.logEvent("EventChatOpenGuild", fireParam);
		} else if(eventName.compareTo("EventCombatPower") == 0) {
			fireParam = new Bundle();
			fireParam.putString("score", params.getString("Amount"));
			firebaseAnalytics.logEvent("post_score", fireParam);
		} else if (eventName.compareTo("EventPathStart") == 0) {
			fireParam = new Bundle();
			fireParam.putString("method", "PathStart");
			firebaseAnalytics.logEvent("EventPathStart", fireParam);
		} else if (eventName.compareTo("EventPathEnd") == 0) {
			fireParam = new Bundle();
			fireParam.putString("method", "PathEnd");
			firebaseAnalytics.logEvent("EventPathEnd", fireParam);
		} else if(eventName.compareTo("EventStageQuickPass") == 0) {
			fireParam = new Bundle();
			fireParam.putString("StageID", params.getString("StageID"));
			fireParam.putString("PassNum", params.getString("PassNum"));
			firebaseAnalytics.logEvent("EventStageQuickPass", fireParam);
		}
	}

	/**
	 * Only store coin purchases with a positive value reach AppsFlyer; for value 4.99 and Currency
	 * "USD", af_purchase carries af_revenue 4.99, af_content_type and af_currency "USD" and
	 * af_content_id "4.99". Zero or negative values, including every call made through logEvent,
	 * return at once.
	 */
	private void logAppsFlyerEvent(String eventName, double value, Bundle params) {
		if (value <= 0) {
			return;
		}
		if (eventName.equals("EventGetGameCoin")) {
			return;
		}

		if (eventName.equals("EventGetStoreCoin")) {
			// The context comes from ParametersBuilder, not from currentActivity.
			Context context = ParametersBuilder.getContext();

			String currency = params.getString("Currency");
			if (params.getString("Currency") != null && value != 0) {
				String checkoutCurrency = params.getString("Currency");
				// The currency code is set on the shared AppsFlyer instance before the event is
				// logged.
				AppsFlyerLib.getInstance().setCurrencyCode(checkoutCurrency);

				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("af_revenue", value);
				eventValue.put("af_content_type", currency);
				eventValue.put("af_content_id", Double.toString(value));
				eventValue.put("af_currency", currency);

				AppsFlyerLib.getInstance().logEvent(context, "af_purchase", eventValue);
			}

		}
	}

	/**
	 * Checks by reflection so the Facebook hook is skipped when its classes are not on the
	 * classpath; the absence is logged on every call.
	 */
	private boolean isFacebookSdkAvailable() {
		try {
			Class.forName("com.facebook.appevents.AppEventsLogger");
			return true;
		} catch (ClassNotFoundException e) {
			Log.e(logTag, "facebook class not exist! not sending event to facebook");
		}
		return false;
	}

	/**
	 * Value 0 makes logAppsFlyerEvent return at once, and the null bundle reaches the other hooks
	 * unchanged.
	 */
	public void logEvent(String eventName) {
		logEventWithValue(eventName, 0.0, null);
	}

	/**
	 * Order: build the payload, substitute EventInit if none was sent yet, send the payload, then
	 * call each enabled platform hook with the caller's value and bundle. Any exception stops the
	 * remaining steps and is only printed.
	 */
	public void logEventWithValue(String eventName, double value, Bundle extParams) {
		try {
			// A null bundle is replaced by an empty one only for the payload builder; the hooks
			// still receive null.
			if (extParams == null) {
				Bundle params = new Bundle();
				lastEventParams = payloadBuilder.getEventParameters(currentActivity, eventName, value, params);
			} else {
				lastEventParams = payloadBuilder.getEventParameters(currentActivity, eventName, value, extParams);
			}
			if (eventName.compareTo("EventInit") == 0) {
				initSent = true;
			}
			// 尚未發送過 EventInit 時，改用 EventInit 的參數
			if (!initSent) {
				Bundle params = new Bundle();
				lastEventParams = payloadBuilder.getEventParameters(currentActivity, "EventInit", 0.0, params);
				initSent = true;
			}
			sendEventData(eventName, lastEventParams);
			Log.e("aldatia", "eventName " + eventName);
			if (appsFlyerEnabled) {
				logAppsFlyerEvent(eventName, value, extParams);
			}
			if (facebookEnabled) {
				logFacebookEvent(eventName, value, extParams);
			}
			if (firebaseEnabled) {
				logFirebaseEvent(eventName, value, extParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void logEventWithBundle(String eventName, Bundle extParams) {
		logEventWithValue(eventName, 0.0, extParams);
	}

	/**
	 * Email and AID are added to every payload. If a step before the send throws, the payload is
	 * still handed to a new EventSender; a failure in the QA step after it does not send it again.
	 */
	public void sendEventData(String eventName, JSONObject params) {
		Log.d("AldaTiaSDK", "versionCode: " + ParametersBuilder.versionCode);
		boolean sent = false;
		try {
			// The JSON object is changed in place, so the caller's lastEventParams also ends up
			// with these two keys.
			params.put("Email", getUserEmail(currentActivity));
			// Empty until the background lookup has stored an ID.
			params.put("AID", advertisingId);
			Log.d("AldaTiaSDK", "AID: " + advertisingId);
			Log.d("AldaTiaSDK", "Event Parameters: " + params);
			EventSender eventSender = new EventSender(currentActivity);
			eventSender.startTask(params.toString());
			sent = true;
			sendToQaTool(eventName, params.toString());
		} catch (Exception e) {
			e.printStackTrace();
			if (!sent) {
				EventSender eventSender = new EventSender(currentActivity);
				eventSender.startTask(params.toString());
			}
		}
	}
}
