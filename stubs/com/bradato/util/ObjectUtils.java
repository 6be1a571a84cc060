/*
 * Stand-in for the Bradato platform's object helpers (the platform is served by no registry).
 */
package com.bradato.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Object helpers.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * @return a new mutable list of the items in argument order
	 */
	@SafeVarargs
	public static <T> List<T> newList(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}
}
