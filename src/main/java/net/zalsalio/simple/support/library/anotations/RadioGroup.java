/*
 * Runtime-retained field annotation holding an array of ints, with no resource-type annotation on
 * them.
 */
package net.zalsalio.simple.support.library.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RadioGroup {
	int[] value();
}
