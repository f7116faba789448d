package net.zalsalio.simple.support.library.exceptions;

/**
 * Выбрасывается при попытке вернуть Id сущности, не имеющей данного объекта
 *
 * @see net.zalsalio.simple.support.library.lists.Key
 */
public class NoIdException extends RuntimeException {
    /**
     * Unchecked, so code that asks an entity for its id does not have to declare or catch it.
     */
    public NoIdException() {
        super();
    }

    public NoIdException(final String detailMessage) {
        super(detailMessage);
    }
}
