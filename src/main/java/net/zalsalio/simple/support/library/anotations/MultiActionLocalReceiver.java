/*
 * Runtime-retained method annotation holding an array of strings, where SingleActionLocalReceiver
 * holds just one.
 */
package net.zalsalio.simple.support.library.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MultiActionLocalReceiver {
	String[] value();
}
