/*
 * Stand-in for the Bradato platform's file helpers (the platform is served by no registry), over
 * commons-io.
 */
package com.bradato.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * File helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * @return the whole file decoded as UTF-8
	 */
	public static String readFileToString(File file) throws IOException {
		return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	/**
	 * Deletes a file, or a directory with everything in it; a missing file is left as it is.
	 *
	 * @throws IOException when something could not be deleted
	 */
	public static void deleteDirectoryOrFile(File file) throws IOException {
		if (file.exists()) {
			org.apache.commons.io.FileUtils.forceDelete(file);
		}
	}

	/**
	 * Copies a directory tree, or a single file, to the destination, creating its parents.
	 */
	public static void copyDirectory(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			org.apache.commons.io.FileUtils.copyDirectory(src, dest);
		} else {
			org.apache.commons.io.FileUtils.copyFile(src, dest);
		}
	}
}
