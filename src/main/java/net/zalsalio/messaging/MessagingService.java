/*
 * Receives Firebase push messages and records topic senders as local subscriptions. Data payloads
 * are routed by their entity field to the matching MessageEntity, which converts them and supplies
 * a processor.
 */
package net.zalsalio.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = MessagingService.class.getSimpleName();



    public MessagingService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);


        final String from = remoteMessage.getFrom();


        // A sender such as /topics/news is stored as news, so the topic counts as subscribed from
        // then on.
        if (from.contains("/topics/")) {

            String topic = from.replace("/topics/", "");

            Subscriber.getInstance(this).addSubscriptionFromMessage(topic);
        }

        //process data
        if (remoteMessage.getData().size() > 0) {
            String entityName = remoteMessage.getData().get("entity");
            if (entityName != null) {
                // Unknown entities and payloads that fail conversion are dropped silently.
                try {
                    // Enum.valueOf throws IllegalArgumentException for an unknown name, and the
                    // catch below takes it.
                    MessageEntity entity = MessageEntity.valueOf(entityName.toUpperCase(Locale.US));
                    Message message = entity.valueOf(remoteMessage.getData());
                    // A null conversion result, such as from unparsable JSON, is skipped.
                    if (message != null) {
                        entity.getMessageProcessor().processMessage(message, remoteMessage, this);
                    }
                } catch (MessageConverterException | IllegalArgumentException ex) {
                }


            }
        }


    }
}
