/*
 * One route leg between two sector ids, with its price.
 */
package net.zalsalio.classes;

import java.io.Serializable;

public class OrderRoute implements Serializable {
    public int from;
    public int to;
    public int price;
}
