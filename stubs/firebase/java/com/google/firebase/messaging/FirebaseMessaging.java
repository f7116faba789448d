/*
 * Stand-in for Firebase Cloud Messaging topics (a cloud service that is not rebuilt here): topic
 * changes go to the log.
 */
package com.google.firebase.messaging;

import android.util.Log;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribe " + topic);
    }

    public void unsubscribeFromTopic(String topic) {
        Log.i("FirebaseMessaging", "unsubscribe " + topic);
    }
}
