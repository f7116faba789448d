/*
 * Checked error that MessageEntity.valueOf declares for payloads that cannot be converted.
 */
package net.zalsalio.messaging;

public class MessageConverterException extends Exception {
}
