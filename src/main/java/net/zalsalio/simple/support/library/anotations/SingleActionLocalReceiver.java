/*
 * Runtime-retained method annotation holding exactly one string, the single-value counterpart of
 * MultiActionLocalReceiver.
 */
package net.zalsalio.simple.support.library.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SingleActionLocalReceiver {
	String value();
}
