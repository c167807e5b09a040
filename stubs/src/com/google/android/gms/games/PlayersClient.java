// Stand-in for Play Games' PlayersClient.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class PlayersClient {

    private final GoogleSignInAccount account;

    PlayersClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /** The signed-in account's player; its player id is made from the account id. */
    public Task<Player> getCurrentPlayer() {
        if (account == null) {
            return Task.forException(new ApiException(4, "SIGN_IN_REQUIRED"));
        }
        // Complete at once, where Play Games completes the task later.
        return Task.forResult(new Player("g" + account.getId(), account.getDisplayName()));
    }
}
