/*
 * Logs one analytics event, EventFiveStarTrackMember, through EventTracker with the stored game
 * uid, the app id held in AuthHttpClient, and the caller's Item and Type strings.
 */
package com.aldatia.common;

import android.app.Activity;
import android.os.Bundle;

import com.aldatia.analytics.EventTracker;
import com.aldatia.login.AuthHttpClient;
import com.aldatia.login.UserDataStore;

public class FiveStarTracker {
	
	public static void trackFiveStar(Activity activity, String Item, String Type){
		EventTracker eventTracker = new EventTracker(activity);
		Bundle cbBundle = new Bundle();
		cbBundle.putString("gameuid", UserDataStore.readGameUid(activity, true));
		cbBundle.putString("NPAPPID", AuthHttpClient.appId);
		cbBundle.putString("Item", Item);
		cbBundle.putString("Type", Type);
		eventTracker.logEventWithBundle("EventFiveStarTrackMember", cbBundle);
	}
	
}
