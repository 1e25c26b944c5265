/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, a push host that can't be had
 * here: a plain Service whose callbacks do nothing, so that the app's own subclass can be started
 * and handed tokens and messages by whoever plays the host.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
