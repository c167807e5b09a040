// Stand-in for com.facebook.a_2, the obfuscated name of Facebook's AccessToken: the logged-in user's token.
package com.facebook;

public class a_2 {

    private static a_2 current;

    private final String token;
    private final long expires;

    public a_2(String token, long expires) {
        this.token = token;
        this.expires = expires;
    }

    /** getCurrentAccessToken(): null when no one is logged in. */
    public static a_2 a() {
        return current;
    }

    public static void setCurrentAccessToken(a_2 token) {
        a_2 old = current;
        current = token;
        AccessTokenTracker.changed(old, token);
    }

    /** getToken() */
    public String g() {
        return token;
    }

    /** isExpired() */
    public boolean n() {
        return System.currentTimeMillis() >= expires;
    }
}
