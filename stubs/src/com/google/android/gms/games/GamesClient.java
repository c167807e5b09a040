// Stand-in for Play Games' GamesClient: where Play Games shows its pop-ups.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {

    private int gravity;
    private View popupView;

    public void setGravityForPopups(int gravity) {
        // Only stored here; no pop-up is ever shown.
        this.gravity = gravity;
    }

    public void setViewForPopups(View view) {
        this.popupView = view;
    }
}
