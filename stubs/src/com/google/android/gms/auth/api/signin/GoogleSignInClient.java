// Stand-in for Play services' GoogleSignInClient (its members stand under the obfuscated name c).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public class GoogleSignInClient extends c {

    GoogleSignInClient(Activity activity) {
        super(activity);
    }
}
