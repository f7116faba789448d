/*
 * Runtime-retained type annotation carrying a single layout resource id in layoutId, readable from
 * the annotated class.
 */
package net.zalsalio.simple.support.library.anotations;

import android.support.annotation.LayoutRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Alert {
	@LayoutRes int layoutId();
}
