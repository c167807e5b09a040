// Stand-in for Play services' GoogleSignInAccount: the Google account a user signed in with.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Holds only id, email and display name. Play services' account also offers an id token, server
 * auth code, photo URL and granted scopes.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    static GoogleSignInAccount read(SharedPreferences prefs) {
        String id = prefs.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(id, prefs.getString("email", ""), prefs.getString("name", ""));
    }

    void write(SharedPreferences prefs) {
        prefs.edit().putString("id", id).putString("email", email).putString("name", displayName).commit();
    }

    static GoogleSignInAccount fromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("googleSignInAccount.id");
        return id == null ? null : new GoogleSignInAccount(id,
                data.getStringExtra("googleSignInAccount.email"), data.getStringExtra("googleSignInAccount.name"));
    }

    void putIn(Intent intent) {
        intent.putExtra("googleSignInAccount.id", id)
                .putExtra("googleSignInAccount.email", email)
                .putExtra("googleSignInAccount.name", displayName);
    }
}
