package net.zalsalio.support;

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
    public static <T> T get(final T data, final T fallback) {
        return data != null ? data : fallback;
    }

    /**
     * The class holds only a static helper, and the private constructor blocks instantiation.
     */
    private Nullsafe() {
    }
}
