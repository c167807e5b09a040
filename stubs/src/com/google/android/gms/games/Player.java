// Stand-in for Play Games' Player: the signed-in account's player profile.
package com.google.android.gms.games;

import android.net.Uri;

public class Player {

    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        // Never null here, though Play Games may return null.
        return Uri.parse("content://com.google.android.gms.games.background/images/" + playerId);
    }
}
