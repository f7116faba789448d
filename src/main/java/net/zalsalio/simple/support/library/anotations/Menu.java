/*
 * Runtime-retained annotation holding one menu resource id, with no target restriction declared.
 */
package net.zalsalio.simple.support.library.anotations;

import android.support.annotation.MenuRes;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Menu {
	@MenuRes
	int value();
}
