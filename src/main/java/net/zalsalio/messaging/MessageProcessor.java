/*
 * Handles one converted message, given the raw push message and a context.
 */
package net.zalsalio.messaging;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public interface MessageProcessor<T extends Message> {
    void processMessage(T message, RemoteMessage remoteMessage, Context context);
}
