/*
 * Runtime-retained method annotation holding an array of view ids, plus a required flag that stays
 * false unless set.
 */
package net.zalsalio.simple.support.library.anotations;

import android.support.annotation.IdRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ClickHandler {
	@IdRes int [] value();
	boolean required() default false;
}
