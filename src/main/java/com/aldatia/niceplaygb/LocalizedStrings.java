/*
 * Looks up a string resource by name in the activity's package. It returns an empty string when no
 * such resource exists or reading it fails.
 */
package com.aldatia.niceplaygb;

import android.app.Activity;

public class LocalizedStrings {
	public static String getStringResource(Activity activity, String strName) {
		int stringResourceId = activity.getResources().getIdentifier(strName,
				"string", activity.getPackageName());
		if (stringResourceId == 0) {
			return "";
		} else {
			try {
				return activity.getResources().getString(stringResourceId);
			} catch (Exception e) {
				return "";
			}
		}
	}
}
