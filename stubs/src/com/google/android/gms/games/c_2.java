// Stand-in for com.google.android.gms.games.c_2, the obfuscated name of Play Games' AchievementsClient: the
// account's achievements, kept in the app's preferences.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class c_2 {

    private final SharedPreferences achievements;

    private c_2(SharedPreferences achievements) {
        this.achievements = achievements;
    }

    /** Games.getAchievementsClient(activity, account) */
    public static c_2 a(Activity activity, GoogleSignInAccount account) {
        return new c_2(activity.getSharedPreferences("games.achievements." + account.getId(), Context.MODE_PRIVATE));
    }

    /** unlock(id) */
    public void a(String id) {
        achievements.edit().putBoolean(id + ".unlocked", true).commit();
    }

    /** increment(id, steps) */
    public void a(String id, int steps) {
        achievements.edit().putInt(id + ".steps", achievements.getInt(id + ".steps", 0) + steps).commit();
    }
}
