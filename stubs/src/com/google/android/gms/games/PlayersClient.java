// Stand-in for Play Games' PlayersClient (its members stand under the obfuscated name o).
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class PlayersClient extends o {

    PlayersClient(GoogleSignInAccount account) {
        super(account);
    }
}
