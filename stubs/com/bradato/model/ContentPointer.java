/*
 * Stand-in for the Bradato platform's content pointer (the platform is served by no registry):
 * names the stored content of a document; here the file the host's publisher wrote.
 */
package com.bradato.model;

import java.io.File;

/**
 * Points to content kept in the content store, to be put in a document instead of the bytes.
 */
public final class ContentPointer {

	private final File file;

	public ContentPointer(File file) {
		this.file = file;
	}

	/**
	 * @return the file that holds the content
	 */
	public File getFile() {
		return file;
	}

	/**
	 * @return the path of the content's file
	 */
	@Override
	public String toString() {
		return file.getPath();
	}
}
