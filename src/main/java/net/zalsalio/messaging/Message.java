/*
 * Marker type for payloads that MessageEntity builds and MessageProcessor handles.
 */
package net.zalsalio.messaging;

public interface Message {


}
