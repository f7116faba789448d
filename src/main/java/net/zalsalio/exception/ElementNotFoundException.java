/*
 * Signals a missing element as a KeyException subtype, with an optional message.
 */
package net.zalsalio.exception;

public class ElementNotFoundException extends KeyException {
    public ElementNotFoundException(String message) {
        super(message);
    }

    public ElementNotFoundException() {
        super();
    }
}
