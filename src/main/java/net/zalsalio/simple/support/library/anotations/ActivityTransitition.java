/*
 * Runtime-retained type annotation holding two animation resource ids, in and out, which
 * reflection can read from the class.
 */
package net.zalsalio.simple.support.library.anotations;

import android.support.annotation.AnimRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ActivityTransitition {
	@AnimRes int in();
	@AnimRes int out();
}
