/*
 * Runtime-retained type annotation naming one view id resource through id, which must be given
 * since it has no default.
 */
package net.zalsalio.simple.support.library.anotations;

import android.support.annotation.IdRes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WithToolbar {
	@IdRes int id();
}
