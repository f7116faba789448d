/*
 * Runtime-retained type annotation giving two view ids, layout and view, plus a toggleEnabled flag
 * that defaults to true.
 */
package net.zalsalio.simple.support.library.anotations;

import android.support.annotation.IdRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Drawer {
	@IdRes int layout();
	@IdRes int view();
	boolean toggleEnabled() default true;
}
