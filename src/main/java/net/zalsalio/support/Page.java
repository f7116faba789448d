/*
 * Names the two pages, listed in the same order as the fragment classes in Pager.
 */
package net.zalsalio.support;

public enum Page {
    ORDERS, ORDER
}
