// Stand-in for Facebook's AccessToken: the logged-in user's token.
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final long expires;

    public AccessToken(String token, long expires) {
        this.token = token;
        this.expires = expires;
    }

    /** Null when no one is logged in. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old = current;
        current = token;
        // Trackers run synchronously here, on the caller's thread. Facebook's SDK notifies them by
        // local broadcast.
        AccessTokenTracker.changed(old, token);
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
