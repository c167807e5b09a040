// Stand-in for Play services' GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * The account picker. The player's pick (the device's account last added) is already in the
     * Intent, which comes back as the result.
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent().setClassName(activity, "com.google.android.gms.auth.api.signin.internal.SignInHubActivity");
        GoogleSignIn.deviceAccount(activity).putIn(intent);
        return intent;
    }

    /** Succeeds only when an account is already signed in to this app. */
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            return Task.forException(new ApiException(4, "SIGN_IN_REQUIRED"));
        }
        return Task.forResult(account);
    }

    public Task<Void> signOut() {
        // Sign-out is finished before the task is returned, and the task is already complete. Play
        // services completes it asynchronously.
        GoogleSignIn.signOut(activity);
        return Task.forResult(null);
    }
}
