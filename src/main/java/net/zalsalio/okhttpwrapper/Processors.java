/*
 * Exposes one shared StringProcessor instance as a constant.
 */
package net.zalsalio.okhttpwrapper;

public final class Processors {
    public static final StringProcessor STRING = new StringProcessor();
}
