/*
 * A linked list of Integers that prints as comma-separated values, such as "1,2,3", and can absorb
 * another list without adding repeats.
 */
package net.zalsalio.utils;

import java.util.Iterator;
import java.util.LinkedList;

public class IntArray extends LinkedList<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (Iterator<Integer> i = this.iterator(); i.hasNext();) {
			Integer v = i.next();
			result.append(v);
			if (i.hasNext())
				result.append(",");
		}
		return result.toString();
	}

	public IntArray merge(IntArray arr) {
		for (Integer i : arr) {
			// Order is kept, and duplicates already in this list stay.
			if (!this.contains(i)) {
				this.add(i);
			}
		}
		return this;
	}

}
