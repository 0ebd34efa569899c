/*
 * Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging is not
 * served here). It is a plain Android Service: whoever delivers push messages (the messaging host,
 * or a test playing it) calls onMessageReceived and onNewToken, which the app overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives null; Firebase's service returns a binder.
        return null;
    }
}
