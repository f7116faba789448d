/*
 * Predicate over list elements, answering true or false for each one.
 */
package net.zalsalio.simple.support.library.lists;

/**
 *         Фильтр списков
 */
public interface IFilter<T> {
    boolean onFilter(final T element);
}
