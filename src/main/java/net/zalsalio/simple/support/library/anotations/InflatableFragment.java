/*
 * Runtime-retained field annotation carrying one int, with no resource-type check and no required
 * flag.
 */
package net.zalsalio.simple.support.library.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InflatableFragment {
	int value();
}
