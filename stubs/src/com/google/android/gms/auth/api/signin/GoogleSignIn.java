// Stand-in for Play services' GoogleSignIn: the signed-in account and the account picker's result.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn extends a {

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return a(context);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = signInFromResult(data);
        if (account == null) {
            return Task.forException(new ApiException(12501, "Sign in cancelled"));
        }
        return Task.forResult(account);
    }
}
