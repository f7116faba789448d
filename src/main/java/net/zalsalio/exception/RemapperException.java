/*
 * An unchecked exception with no members, so only its type identifies the failure.
 */
package net.zalsalio.exception;

public class RemapperException extends RuntimeException {
}
