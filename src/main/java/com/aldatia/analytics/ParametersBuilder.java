/*
 * Assembles the JSON body for one analytics event from fixed app and device fields plus the
 * caller's Bundle. The first getInstance call creates the single shared builder and caches the
 * version code and application context in static fields. getEventParameters then combines those
 * with the user ids read from UserPrefs at call time.
 */
package com.aldatia.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.aldatia.common.AndroidUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the event backend payload: the event name and value, every field of the event bundle,
 * and the app, user and device info read through UserPrefs and AndroidUtils.
 */
public class ParametersBuilder {

	private static ParametersBuilder instance;
	private static Context context;
	/**
	 * Filled by the constructor, so it stays the empty string until the first getInstance call.
	 */
	public static String versionCode = "";

	private boolean appsFlyerEnabled;

	private ParametersBuilder(Activity activity, boolean appsFlyerEnabled) {
		this.appsFlyerEnabled = appsFlyerEnabled;
		context = activity.getApplicationContext();
		versionCode = AndroidUtils.getVersionCode(activity);
	}

	/**
	 * One builder per process. Later calls keep the first builder and only refresh its context.
	 */
	public static ParametersBuilder getInstance(Activity activity, boolean appsFlyerEnabled) {
		if (instance == null) {
			instance = new ParametersBuilder(activity, appsFlyerEnabled);
		}
		context = activity.getApplicationContext();
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Bundle fields are copied under their own keys, so a field named like an info key replaces it.
	 */
	public JSONObject getEventParameters(Activity activity, String eventName, double value, Bundle params)
			throws JSONException {
		JSONObject payload = new JSONObject();
		payload.put("EventName", eventName);
		payload.put("Value", value);
		payload.put("PackageName", AndroidUtils.getPackageName(activity));
		payload.put("VersionCode", versionCode);
		payload.put("Locale", AndroidUtils.getLocale(activity));
		payload.put("OSType", "1");
		payload.put("OSVersion", AndroidUtils.getSdkVersion());
		payload.put("DeviceModel", Build.MODEL);
		payload.put("NPUID", UserPrefs.getNpuid(activity, true));
		payload.put("UserUid", UserPrefs.getUserUid(activity));
		payload.put("AppsFlyer", appsFlyerEnabled);
		payload.put("Time", System.currentTimeMillis());
		// Every value is stored as its String.valueOf text. A number or boolean in the Bundle
		// therefore reaches the backend as a string, and a null value arrives as the text null.
		for (String key : params.keySet()) {
			payload.put(key, String.valueOf(params.get(key)));
		}
		return payload;
	}
}
