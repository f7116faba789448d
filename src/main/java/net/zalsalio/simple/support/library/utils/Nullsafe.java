package net.zalsalio.simple.support.library.utils;

import android.support.annotation.Nullable;

/**
 *         Мое ИМО лучшое решение в последнее время, позволяющее проще и безопаснее работать с null-значениями
 *         Пример как нельзя писать:
 *         <code>
 *         int index = resource.getId() == null ? R.id.no_id : resource.getId();
 *         </code>
 *         Пример как нужно использовать данный ласс:
 *         <code>
 *         int index = Nullsafe.get(resource.getId(), R.id.no_id)
 */
public final class Nullsafe {

    /**
     * @param data     проверяемое значение
     * @param fallback значение, которое вернется, если проверка возвратиться неудачно
     * @param <T>      тип обоих сущностей
     * @return проверенное значение
     */
    public static <T> T get(@Nullable final T data, @Nullable final T fallback) {
        // Only null falls back, so get(0, 5) returns 0 and get(null, 5) returns 5. If both
        // arguments are null, the result is null.
        return data != null ? data : fallback;
    }

}
