/*
 * Runtime-retained marker annotation with no members; only its presence can be checked.
 */
package net.zalsalio.simple.support.library.anotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NoLayout {
}
