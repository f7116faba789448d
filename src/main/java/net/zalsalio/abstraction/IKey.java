/*
 * Contract for serializable objects that expose an id of type T and compare against T.
 */
package net.zalsalio.abstraction;

import java.io.Serializable;

public interface IKey<T> extends Serializable, Comparable<T>{
    T getId();
}
