/*
 * Stand-in for the Bradato platform's I/O helpers (the platform is served by no registry).
 */
package com.bradato.util;

import java.nio.charset.StandardCharsets;

/**
 * I/O helpers.
 */
public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * @return the string encoded as UTF-8
	 */
	public static byte[] getBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
