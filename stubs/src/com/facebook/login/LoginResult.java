// Stand-in for Facebook's LoginResult: the token a Facebook login gave.
package com.facebook.login;

import com.facebook.a_2;

public class LoginResult {

    private final a_2 accessToken;

    LoginResult(a_2 accessToken) {
        this.accessToken = accessToken;
    }
}
