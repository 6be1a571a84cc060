/*
 * Stand-in for the Bradato platform's stream builder (the platform is served by no registry).
 */
package com.bradato.util.stream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Builds a fresh stream over the same bytes each time it is asked.
 */
public class ByteArrayInputStreamBuilder {

	private final byte[] bytes;

	public ByteArrayInputStreamBuilder(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * @return a new stream positioned at the first byte
	 */
	public InputStream build() {
		return new ByteArrayInputStream(bytes);
	}
}
