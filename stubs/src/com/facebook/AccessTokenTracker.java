// Stand-in for Facebook's AccessTokenTracker: told when the current access token changes.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

    /**
     * A static list fed by changed stands in for Facebook's local broadcast receiver.
     */
    private static final List<AccessTokenTracker> tracking = new ArrayList<AccessTokenTracker>();

    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!tracking.contains(this)) {
            tracking.add(this);
        }
    }

    public void stopTracking() {
        tracking.remove(this);
    }

    static void changed(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(tracking)) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
