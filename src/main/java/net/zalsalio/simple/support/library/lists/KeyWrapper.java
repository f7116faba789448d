package net.zalsalio.simple.support.library.lists;

/**
 * Некоторые объекты могут и не реализовать интерфейс {@link Key}. В таком случае, нужно сделать обертку с явным
 * получением ключа для типа <T>
 *
 * @See {@link android.support.v7.widget.RecyclerView.Adapter}
 *
 */
public interface KeyWrapper<T> {
    /**
     * Supplies the key for objects of type T that do not implement Key themselves.
     */
    Object getKey(final T obj);


}
