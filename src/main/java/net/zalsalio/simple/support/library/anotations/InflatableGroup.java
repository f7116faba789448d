/*
 * Runtime-retained field annotation holding an array of ints, read by reflection from the
 * annotated field.
 */
package net.zalsalio.simple.support.library.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InflatableGroup {
	int[] value();
}
