/*
 * Stand-in for Heritrix 2.0's org.archive.util.FileUtils (served by no registry): file helpers.
 */
package org.archive.util;

import java.io.File;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Deletes a directory and everything under it (or a single file). A symbolic link is removed,
	 * not followed.
	 *
	 * @return true if nothing is left at that path
	 */
	public static boolean deleteDir(File dir) {
		File[] children = Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete() || !dir.exists();
	}
}
