// Stand-in for Play Games' Games: the clients for a signed-in account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Games {

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        // The activity is ignored here.
        return new PlayersClient(account);
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(activity, account);
    }

    public static GamesClient getGamesClient(Activity activity, GoogleSignInAccount account) {
        // Both arguments are ignored, and each call gives a fresh client.
        return new GamesClient();
    }
}
