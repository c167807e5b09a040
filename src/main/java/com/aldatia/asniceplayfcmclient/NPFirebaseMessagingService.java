/*
 * Receives Firebase Cloud Messaging events for the app. For each incoming message it logs the
 * sender and, when one is present, the notification body. Each refreshed registration token is
 * passed to AppsFlyer as the uninstall token.
 */
package com.aldatia.asniceplayfcmclient;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NPFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        //receive the firebase push message
        Log.d("MyFirebaseMsgService", "From: " + message.getFrom());
        // Data-only messages carry no notification payload, so getNotification returns null and
        // only the sender is logged.
        if (message.getNotification() != null) {
            //receive push message contain a notification payload
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + message.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.e("NEW_TOKEN", token);
        // getApplicationContext is used so AppsFlyer gets a context that lives as long as the app,
        // not one tied to this service.
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
    }
}
