package net.zalsalio.simple.support.library.lists;

import java.io.Serializable;

/**
 * Определяет уникальный идентификатор сущности. Не имеет значения, какого типа возвращаемое значение.
 * По умолчанию, некоторые классы будут использовать {@linkplain Object android.util.SparseArray}. Поэтому, рекомендуется
 * использовать числовые первичные ключи. 0 - считается незаполненным.
 */
public interface Key extends Serializable {
    /**
     * Returned as Object, and AllowedCar narrows it to Integer. Because Key extends Serializable,
     * implementing types must stay serializable.
     */
    Object getId();
}
