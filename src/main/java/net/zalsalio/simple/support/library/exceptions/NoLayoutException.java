package net.zalsalio.simple.support.library.exceptions;

/**
 * Выбрасывается когда некоторый класс должен иметь ресурс Layout, а он не определен
 */
public class NoLayoutException extends RuntimeException {
}
