/*
 * Broadcast receiver that runs one callback for every broadcast it receives and ignores the
 * intent's contents; with a null callback it does nothing.
 */
package com.aldatia.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {

    public interface Callback {
        void onTriggered();
    }

    private final Callback callback;

    public CallbackReceiver(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context ctx, Intent data) {
        if (this.callback != null) {
            this.callback.onTriggered();
        }
    }
}
