// Stand-in for Play Games' AchievementsClient: the account's achievements, kept in the app's preferences.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class AchievementsClient {

    private final SharedPreferences achievements;

    AchievementsClient(Activity activity, GoogleSignInAccount account) {
        this.achievements = activity.getSharedPreferences("games.achievements." + account.getId(), Context.MODE_PRIVATE);
    }

    public void unlock(String id) {
        achievements.edit().putBoolean(id + ".unlocked", true).commit();
    }

    public void increment(String id, int steps) {
        // Steps add with no upper bound here; Play Games caps them at the total.
        achievements.edit().putInt(id + ".steps", achievements.getInt(id + ".steps", 0) + steps).commit();
    }
}
