/*
 * Stand-in for the Bradato platform's string helpers (the platform is served by no registry).
 */
package com.bradato.util;

import java.util.Collection;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * @return true for null, the empty string or whitespace only
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	/**
	 * @return true when both are null or both are equal
	 */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * @return "" for null, else the string trimmed
	 */
	public static String trimToEmpty(String s) {
		return s == null ? "" : s.trim();
	}

	/**
	 * @return the string values of the items in iteration order, with the separator between them
	 */
	public static String join(Collection<?> items, String separator) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Object item : items) {
			if (!first) {
				sb.append(separator);
			}
			sb.append(String.valueOf(item));
			first = false;
		}
		return sb.toString();
	}
}
