// Stand-in for com.google.android.gms.auth.api.signin.a, the obfuscated name of GoogleSignIn: the device's one
// Google account and the account signed in to this app, kept in the app's preferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;

public class a {

    private static Context app;

    /** getClient(activity, options) */
    public static GoogleSignInClient a(Activity activity, GoogleSignInOptions options) {
        app = activity.getApplicationContext();
        return new GoogleSignInClient(activity);
    }

    /** getLastSignedInAccount(context): null when no account is signed in. */
    public static GoogleSignInAccount a(Context context) {
        app = context.getApplicationContext();
        return GoogleSignInAccount.read(signedIn(app));
    }

    static SharedPreferences signedIn(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /** The one Google account on the device, made the first time it is asked for. */
    static synchronized GoogleSignInAccount deviceAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.device_account", Context.MODE_PRIVATE);
        GoogleSignInAccount account = GoogleSignInAccount.read(prefs);
        if (account == null) {
            StringBuilder id = new StringBuilder("1");
            Random random = new Random();
            for (int i = 0; i < 20; i++) {
                id.append(random.nextInt(10));
            }
            String tail = id.substring(id.length() - 4);
            account = new GoogleSignInAccount(id.toString(), "player" + tail + "@gmail.com", "Player " + tail);
            account.write(prefs);
        }
        return account;
    }

    /**
     * Reads the account the account picker returned and, as the picker does, signs it in to this app.
     * Null when the picker returned none.
     */
    static GoogleSignInAccount signInFromResult(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.fromIntent(data);
        if (account != null && app != null) {
            account.write(signedIn(app));
        }
        return account;
    }

    static void signOut(Context context) {
        signedIn(context).edit().clear().commit();
    }
}
