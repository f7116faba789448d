/*
 * Maps the entity field of a push payload to a parser and a processor. MessagingService uppercases
 * the field, so from_service_message selects FROM_SERVICE_MESSAGE.
 */
package net.zalsalio.messaging;

import java.util.Map;

public enum MessageEntity {
    FROM_SERVICE_MESSAGE {
        @Override
        public Message valueOf(Map<String, String> data) {
            return FromServiceMessage.valueOf(data);
        }

        @Override
        public MessageProcessor getMessageProcessor() {
            return new FromServiceMessage.FromServiceMessageProcessor();
        }
    };


    public abstract Message valueOf(Map<String, String> data) throws MessageConverterException;

    public abstract MessageProcessor getMessageProcessor();
}
