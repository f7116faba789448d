/*
 * Turns a push payload into a wrapped message and republishes it inside the app. valueOf parses
 * the JSON held under the object key, and the processor broadcasts the result locally to receivers
 * of the messages action.
 */
package net.zalsalio.messaging;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import net.zalsalio.simple.support.library.SupportGson;

public class FromServiceMessage implements Message {


    private final net.zalsalio.classes.Message message;

    public FromServiceMessage(net.zalsalio.classes.Message message) {
        this.message = message;
    }

    public static FromServiceMessage valueOf(Map<String, String> data) {
        FromServiceMessage msg;


        try {
            net.zalsalio.classes.Message message = SupportGson.get().fromJson(data.get("object"), net.zalsalio.classes.Message.class);
            msg = new FromServiceMessage(message);
        } catch (JsonSyntaxException | NumberFormatException ex) {
            // Malformed JSON or a bad number gives null, which MessagingService treats as nothing
            // to process.
            msg = null;
        }


        return msg;
    }

    static class FromServiceMessageProcessor implements MessageProcessor<FromServiceMessage> {

        @Override
        public void processMessage(FromServiceMessage message, RemoteMessage remoteMessage, Context context) {


            Intent in = new Intent("MessageService.INTENT_MESSAGES");
            // The message is sent as a one-element list under EXTRA_MESSAGES, cast to Serializable
            // to fit putExtra.
            in.putExtra("EXTRA_MESSAGES", (Serializable) Collections.singletonList(message.message));


            LocalBroadcastManager.getInstance(context).sendBroadcast(in);
        }
    }

}
