/*
 * Stand-in for Heritrix 2.0's org.archive.util.IoUtils (served by no registry): I/O helpers.
 */
package org.archive.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * I/O helpers.
 */
public final class IoUtils {

	private static final Logger LOG = Logger.getLogger(IoUtils.class.getName());

	private IoUtils() {
	}

	/**
	 * Closes {@code c} if it is not null; a failure to close is logged, not thrown.
	 */
	public static void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			LOG.log(Level.FINE, "Failed to close " + c, e);
		}
	}
}
