/*
 * Static helpers that add this app instance to, or remove it from, a Firebase Cloud Messaging
 * topic, and log the topic name.
 */
package com.aldatia.asniceplayfcmclient;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class FirebaseTopic {
    public static void subscribeToTopic( String Topic ){
        FirebaseMessaging.getInstance().subscribeToTopic(Topic);
        // The log line runs right after the request is sent and does not wait for the returned
        // task, so it does not show that the request succeeded.
        Log.i("NPFirebaseTopic", "subscribeToTopic Topic = " + Topic);
    }

    public static void unsubscribeFromTopic( String Topic ){
        FirebaseMessaging.getInstance().unsubscribeFromTopic(Topic);
        Log.i("NPFirebaseTopic", "unsubscribeFromTopic Topic = " + Topic);
    }
}
