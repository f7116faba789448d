/*
 * Joins the string forms of values with a separator. The static implode methods do it in one call,
 * while add collects items and getString reads the result; makeListOfValues turns a collection
 * into an array of its elements' strings.
 */
package net.zalsalio.simple.support.library.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Imploder {
	private String separator;
	private List<Object> items = new ArrayList<>();

	public Imploder(String separator) {
		this.separator = separator;
	}

	public static String[] makeListOfValues(Collection<?> input) {
		ArrayList<?> in = new ArrayList<>(input);
		String[] retVal = new String[in.size()];
		for (int i = 0; i < in.size(); i++) {
			retVal[i] = in.get(i).toString();
		}
		return retVal;
	}

	/** Joins the string forms of the values with the separator */
	public static String implode(Iterable<?> values, String separator) {
		String ret = "";
		for (Iterator<?> i = values.iterator(); i.hasNext();) {
			Object o = i.next();
			// The separator goes only between elements: values 1, 2, 3 with "," give "1,2,3", and
			// an empty input gives "".
			ret += o.toString() + (i.hasNext() ? separator : "");
		}
		return ret;
	}

	public static String implode(Object[] values, String separator) {
		// A null array yields an empty string rather than an exception.
		if (values == null)
			return "";
		String ret = "";
		List<Object> objects = Arrays.asList(values);
		for (Iterator<?> i = objects.iterator(); i.hasNext();) {
			Object o = i.next();
			ret += o.toString() + (i.hasNext() ? separator : "");
		}
		return ret;
	}

	public Imploder add(Object item) {
		items.add(item);
		return this;
	}

	public String getString() {
		return items.isEmpty() ? "" : implode(items, separator);
	}

}
