// Stand-in for Play services' GoogleSignIn: the device's Google accounts, the one the player picks in the account
// picker, and the account signed in to this app, kept in the app's preferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Random;

public class GoogleSignIn {

    private static Context app;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // options is ignored, so an account always carries id, email and name whatever was
        // requested. With Play services, for example, getEmail is null unless the options ask for
        // the email.
        app = activity.getApplicationContext();
        return new GoogleSignInClient(activity);
    }

    /** Null when no account is signed in. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        app = context.getApplicationContext();
        return GoogleSignInAccount.read(signedIn(app));
    }

    static SharedPreferences signedIn(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /** The account the player picks in the account picker: the one last named to addAccount, or one made the first time it is asked for. */
    static synchronized GoogleSignInAccount deviceAccount(Context context) {
        GoogleSignInAccount account = GoogleSignInAccount.read(picked(context));
        return account != null ? account : addAccount(context, "player" + (1000 + new Random().nextInt(9000)));
    }

    private static SharedPreferences picked(Context context) {
        return context.getSharedPreferences("com.google.android.gms.device_account", Context.MODE_PRIVATE);
    }

    /** Adds the Google account NAME@gmail.com to the device (or finds it there) and makes it the player's pick. */
    public static synchronized GoogleSignInAccount addAccount(Context context, String name) {
        SharedPreferences ids = context.getSharedPreferences("com.google.android.gms.device_accounts", Context.MODE_PRIVATE);
        String id = ids.getString(name, null);
        if (id == null) {
            StringBuilder digits = new StringBuilder("1");
            Random random = new Random();
            for (int i = 0; i < 20; i++) {
                digits.append(random.nextInt(10));
            }
            id = digits.toString();
            ids.edit().putString(name, id).commit();
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id, name + "@gmail.com", name);
        account.write(picked(context));
        return account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = signInFromResult(data);
        if (account == null) {
            return Task.forException(new ApiException(12501, "Sign in cancelled"));
        }
        return Task.forResult(account);
    }

    /**
     * Reads the account the account picker returned and, as the picker does, signs it in to this app.
     * Null when the picker returned none.
     */
    static GoogleSignInAccount signInFromResult(Intent data) {
        GoogleSignInAccount account = GoogleSignInAccount.fromIntent(data);
        // The sign-in is saved only if getClient or getLastSignedInAccount already ran in this
        // process. Otherwise the account is returned but not remembered, unlike Play services,
        // which records every sign-in.
        if (account != null && app != null) {
            account.write(signedIn(app));
        }
        return account;
    }

    static void signOut(Context context) {
        signedIn(context).edit().clear().commit();
    }
}
