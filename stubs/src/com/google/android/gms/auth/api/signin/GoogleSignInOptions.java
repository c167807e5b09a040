// Stand-in for Play services' GoogleSignInOptions and its Builder (obfuscated a): what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /** DEFAULT_GAMES_SIGN_IN */
    public static final GoogleSignInOptions g = new GoogleSignInOptions();

    public static class a {

        private final GoogleSignInOptions options;

        public a(GoogleSignInOptions options) {
            this.options = options;
        }

        /** build() */
        public GoogleSignInOptions c() {
            return options;
        }
    }
}
