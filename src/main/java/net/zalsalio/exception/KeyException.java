package net.zalsalio.exception;

/**
 * A key that could not be used, such as one no element holds.
 */
public class KeyException extends Exception {
    public KeyException() {
        super();
    }

    public KeyException(String message) {
        super(message);
    }
}
