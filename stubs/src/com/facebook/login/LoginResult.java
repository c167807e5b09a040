// Stand-in for Facebook's LoginResult: the token a Facebook login gave.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Has no getAccessToken(), unlike Facebook's LoginResult.
 */
public class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
