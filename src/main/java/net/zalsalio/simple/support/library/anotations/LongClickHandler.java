/*
 * Runtime-retained method annotation listing view ids in value; unlike ClickHandler it has no
 * required flag.
 */
package net.zalsalio.simple.support.library.anotations;

import android.support.annotation.IdRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LongClickHandler {
	@IdRes int [] value();
}
