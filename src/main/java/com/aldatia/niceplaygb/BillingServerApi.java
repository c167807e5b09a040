/*
 * Sends signed requests to the payment billing server and returns its JSON reply, or null. request
 * signs the bundle in place by adding ts and sign. Receipt calls then POST the bundle as a form,
 * and all other calls GET it as a query string. A failed attempt is retried once; if the retry
 * fails, the failure is reported and null is returned. A create call also stores AppID and GameUID
 * in static fields, which sendDebugLog later attaches to every log record.
 */
package com.aldatia.niceplaygb;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;


import org.json.JSONException;
import org.json.JSONObject;

public final class BillingServerApi {
	public static String createUrl = "https://apibilling.payments.example/IAP/MobileCreate";

	public static String receiptUrl = "https://apibilling.payments.example/IAP/MobileReceipt";

	/**
	 * Supplies the random jitter added to the retry delay.
	 */
	private static final Random random = new Random();
	/**
	 * Null until request has been called with createUrl; sendDebugLog sends it as it stands.
	 */
	private static String appId;

	private static String gameUid;

	public static String logUrl = "http://api-sdk.payments.example/api/Log/SetLog";

	private static String timestamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	public static JSONObject request(Context context, Bundle bundle, String url) {
		// buildUrl runs before the branch and mutates the bundle, so both attempts reuse the same
		// ts and sign.
		String _url = buildUrl(context, bundle, url);

		if (url.equals(createUrl)) {
			appId = bundle.getString("AppID");
			gameUid = bundle.getString("GameUID");
		}

		// The wait before the second attempt is 2000 ms plus 0 to 999 ms, so it falls between 2000
		// and 2999 ms.
		long retryInterval = 2000L;
		retryInterval += random.nextInt(1000);

		// Two attempts, i = 0 and i = 1. A first failure sleeps and retries; a second failure
		// reports and falls through to return null.
		for (int i = 0; i <= 1; i++) {
			try {
				return url.equals(receiptUrl) ? httpPostJson(url, bundle) : httpGetJson(_url);
			} catch (Exception ex) {
				DebugLog.logDebug("Exception : " + ex.toString());

				if (i == 1) {
					String tradeInfo;

					try {
						// Reports the whole bundle, including the added ts and sign; if converting
						// it to JSON fails, only tradeid is reported.
						tradeInfo = ReceiptVerifier.bundleToJson(bundle).toString();
					} catch (JSONException ex2) {
						tradeInfo = bundle.getString("tradeid");
					}

					AldaTiaGBillingV3.logToServer("getTradeInfoWithGet", tradeInfo, "Exception", ex.toString());
					break;
				} else {
					try {
						Thread.sleep(retryInterval);
						retryInterval *= 2;
						continue;
					} catch (InterruptedException ex1) {
						// Restores the interrupt flag so the caller can still see it; the method
						// then returns null without retrying.
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		}

		return null;
	}

	private static JSONObject httpGetJson(String _url) throws IOException, JSONException {
		String response;
		DebugLog.logDebug("Get = " + _url);
		try {
			response = HttpUtil.httpGet(_url);
			return new JSONObject(response);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private static JSONObject httpPostJson(String _url, Bundle bundle) throws IOException,
			JSONException {
		String response;

		Map<String, String> bundleMap = new HashMap<String, String>();
		Iterator<String> it = bundle.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			bundleMap.put(key, bundle.getString(key));
		}
		DebugLog.logDebug("Post Body " + bundleMap.toString());
		try {
			// Index 1 of httpPost's result is the body. An empty body returns null instead of a
			// JSON parse error.
			response = HttpUtil.httpPost(_url, bundleMap)[1];

			if (response.compareTo("") == 0 || response.length() == 0) {
				return null;
			}

			return new JSONObject(response);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Receipt sign is md5(tradeid + ts + "buy"). Any other sign is md5(GameUID + "GOOGLE" +
	 * packageName + ItemID + ts + AppID). For example, "u1", "com.a", "i1", ts "1000" and "9" hash
	 * "u1GOOGLEcom.ai110009". A missing field concatenates as "null".
	 */
	private static void signBundle(Context context, Bundle bundle, boolean isReceipt) {
		if (isReceipt) {
			String ts = timestamp();
			bundle.putString("ts", ts);
			bundle.putString(
					"sign",
					md5(bundle.getString("tradeid") + ts
							+ "buy"));
		} else {
			String ts = timestamp();
			String packageName = context.getPackageName();
			bundle.putString("ts", ts);
			bundle.putString(
					"sign",
					md5(bundle.getString("GameUID") + "GOOGLE"
							+ packageName + bundle.getString("ItemID") + ts + bundle
							.getString("AppID")));
		}
	}

	/**
	 * If the first post throws, for example because key1 is null, a second record is posted
	 * instead. That record is named sendDebugLog and carries the exception text. If it also fails,
	 * the error is only logged locally.
	 */
	public static void sendDebugLog(String functionName, String key1, String status, String msg) {

		try {
			Bundle bundle = new Bundle();
			bundle.putString("appid", appId);
			bundle.putString("projectname", "Payment");
			bundle.putString("features", "Google IAP");
			bundle.putString("functionname", functionName);
			bundle.putString("uid", gameUid);
			if (key1.length() != 0) {
				bundle.putString("key1", key1);
			}
			bundle.putString("status", status);
			bundle.putString("message", msg);
			bundle.putString("timeout", "30");
			httpPostJson(logUrl, bundle);
		} catch (Exception e) {
			try {
				Bundle bundle = new Bundle();
				bundle.putString("appid", appId);
				bundle.putString("projectname", "Payment");
				bundle.putString("features", "Google IAP");
				bundle.putString("functionname", "sendDebugLog");
				bundle.putString("uid", gameUid);
				bundle.putString("key1", "");
				bundle.putString("status", "Exception");
				bundle.putString("message", e.toString());
				httpPostJson(logUrl, bundle);
			} catch (Exception e1) {
				DebugLog.logDebug("sendDebugLog Exception = " + e.toString());
			}
		}
	}

	private static String buildUrl(Context context, Bundle bundle, String url) {
		// The bundle is signed in both cases. Receipt parameters travel in the POST body, so the
		// bare URL is returned.
		signBundle(context, bundle, url.equals(receiptUrl));
		if (url.equals(receiptUrl)){
			return url;
		}
		// Builds url?k1=v1&k2=v2 in the bundle's key order. Values are not URL-encoded here.
		StringBuilder builder = new StringBuilder(url + "?");
		Iterator<String> iterator = bundle.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			builder.append(key + "=" + bundle.getString(key));
			if (iterator.hasNext()) {
				builder.append("&");
			}
		}
		return builder.toString();
	}

	private static String md5(String sMsg) {
		MessageDigest mDigest;
		try {
			mDigest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		// Each char is cut to its low 8 bits before hashing, so characters above U+00FF hash
		// differently than their UTF-8 bytes would.
		char[] chars = sMsg.toCharArray();
		byte[] byteNumbers = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			byteNumbers[i] = (byte) chars[i];
		}
		byte[] byteData = mDigest.digest(byteNumbers);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Every byte becomes two lowercase hex digits, giving 32 characters. For example, 0x0A
			// gives k = 10, written as "0a".
			int k = byteData[i] & 0xFF;
			if (k < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(k));
		}
		return sb.toString();
	}
}
