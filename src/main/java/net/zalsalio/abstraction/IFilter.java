/*
 * Single-method predicate that answers yes or no for a value of type T.
 */
package net.zalsalio.abstraction;

public interface IFilter<T> {
    boolean filter(T t);
}
