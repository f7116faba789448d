/*
 * A plain holder for one order-detail row: its LineType, main and detail text, and an optional
 * caption overriding the type's own.
 */
package net.zalsalio.f.order.support;

import android.text.Spanned;

/**
 * adapter item
 */
public class AdapterItem
{
    public LineType type;
    public Spanned text;
    public Spanned detail;
    public String header = null;

    @Override
    public String toString()
    {
        return type + ":" + text;
    }
}
