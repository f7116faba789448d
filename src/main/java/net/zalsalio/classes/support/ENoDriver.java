/*
 * Checked exception that getDriver throws when no driver is held or stored.
 */
package net.zalsalio.classes.support;

public class ENoDriver
        extends Exception
{
}
