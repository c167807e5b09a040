// Stand-in for com.google.android.gms.auth.api.signin.c, the obfuscated name of GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class c {

    private final Activity activity;

    c(Activity activity) {
        this.activity = activity;
    }

    /**
     * getSignInIntent(): the account picker. The player's pick (the device's account last added) is already in the
     * Intent, which comes back as the result.
     */
    public Intent a() {
        Intent intent = new Intent().setClassName(activity, "com.google.android.gms.auth.api.signin.internal.SignInHubActivity");
        a.deviceAccount(activity).putIn(intent);
        return intent;
    }

    /** silentSignIn(): succeeds only when an account is already signed in to this app. */
    public Task<GoogleSignInAccount> b() {
        GoogleSignInAccount account = a.a(activity);
        if (account == null) {
            return Task.forException(new ApiException(4, "SIGN_IN_REQUIRED"));
        }
        return Task.forResult(account);
    }

    /** signOut() */
    public Task<Void> c() {
        return signOut();
    }

    public Task<Void> signOut() {
        a.signOut(activity);
        return Task.forResult(null);
    }
}
