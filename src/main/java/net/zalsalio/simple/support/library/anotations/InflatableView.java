/*
 * Runtime-retained field annotation naming one view id resource, with a required flag that stays
 * false unless set.
 */
package net.zalsalio.simple.support.library.anotations;

import android.support.annotation.IdRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InflatableView {
	@IdRes int value();
	boolean required() default false;
}
