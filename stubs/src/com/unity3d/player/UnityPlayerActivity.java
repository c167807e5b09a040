// Stand-in for Unity's UnityPlayerActivity: the Activity a Unity game runs in.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No player view is created here.
        UnityPlayer.currentActivity = this;
    }
}
