/*
 * Runtime-retained annotation holding a single string; it declares no target restriction.
 */
package net.zalsalio.simple.support.library.anotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Font {
	String value();
}
