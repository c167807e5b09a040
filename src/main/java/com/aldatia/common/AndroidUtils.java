/*
 * Static helpers over Android APIs: they look up resource ids by name in the app's own package,
 * with each typed getter passing its resource type to getResourceId. They also read the locale,
 * SDK level and version code, and hash a string to hex MD5. No method keeps state.
 */
package com.aldatia.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;

public class AndroidUtils {
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static int getLayoutId(Context context, String layoutName) {
		return getResourceId(context, layoutName, "layout");
	}

	/**
	 * On API 24 and later this uses the first entry of the locale list, and before that the single
	 * deprecated locale field, then URL-encodes the name. Any exception returns "en_US".
	 */
	public static String getLocale(Context context) {
		String localeName = "en_US";
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				localeName = context.getResources().getConfiguration().getLocales().get(0).toString();
			} else {
				@SuppressWarnings("deprecation")
				Locale locale = context.getResources().getConfiguration().locale;
				localeName = locale.toString();
			}
			localeName = URLEncoder.encode(localeName, "UTF-8");
		} catch (Exception e) {
			return "en_US";
		}
		return localeName;
	}

	public static int getViewId(Context context, String viewName) {
		return getResourceId(context, viewName, "id");
	}

	public static String getString(Context context, String name) {
		return context.getString(getResourceId(context, name, "string"));
	}

	/**
	 * Returns 32 lowercase hex digits, or "" if no MD5 digest is available.
	 */
	@SuppressLint("DefaultLocale")
	public static String md5(String pw) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		// Each char is cast to a byte, so only its low 8 bits are hashed; characters above U+00FF
		// keep only their low byte.
		char[] chars = pw.toCharArray();
		byte[] bytes = new byte[chars.length];

		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}

		byte[] digest = md.digest(bytes);
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < digest.length; i++) {
			// Masking gives 0-255. A byte of 0x0A becomes 10, gets a leading "0" and appends "0a",
			// which keeps two digits per byte.
			int unsign = digest[i] & 0xFF;
			if (unsign < 16) {
				buffer.append("0");
			}

			buffer.append(Integer.toHexString(unsign));
		}

		return buffer.toString();
	}

	/**
	 * getIdentifier returns 0 when no resource of that name and type exists in this package.
	 */
	private static int getResourceId(Context context, String resourceName, String type) {
		Resources res = context.getResources();
		return res.getIdentifier(resourceName, type, context.getPackageName());
	}

	public static int getDrawableId(Context context, String resourceName) {
		return getResourceId(context, resourceName, "drawable");
	}

	public static String getPackageName(Context applicationContext) {
		return applicationContext.getApplicationContext().getPackageName();
	}

	public static int getAnimId(Context context, String resourceName) {
		return getResourceId(context, resourceName, "anim");
	}

	/**
	 * Reads the int versionCode field as a string; on any failure it logs and returns "".
	 */
	public static String getVersionCode(Context context) {
		try {
			String packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			return String.valueOf(packageInfo.versionCode);
		} catch (Exception e) {
			Log.i("NPGameLog", e.toString());
			return "";
		}
	}
}
