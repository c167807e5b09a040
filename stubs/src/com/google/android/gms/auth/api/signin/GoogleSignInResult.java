// Stand-in for Play services' GoogleSignInResult: the account picker's outcome.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    private GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public static GoogleSignInResult fromIntent(Intent data) {
        return new GoogleSignInResult(GoogleSignIn.signInFromResult(data));
    }

    public boolean isSuccess() {
        // Success means only that an account was found; Play services reads a status instead.
        return account != null;
    }
}
