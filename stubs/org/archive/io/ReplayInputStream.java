/*
 * Stand-in for Heritrix 2.0's ReplayInputStream (served by no registry): replays a recorded HTTP
 * response (status line, headers, body) from memory.
 */
package org.archive.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads recorded bytes from the start; {@link #setToResponseBodyStart()} skips to the body.
 */
public class ReplayInputStream extends ByteArrayInputStream {

	private final int bodyStart;

	/**
	 * @param recorded the recorded bytes
	 * @param length how many of them are recorded
	 * @param bodyStart the offset where the body begins (0 when only a body is recorded)
	 */
	public ReplayInputStream(byte[] recorded, int length, int bodyStart) {
		super(recorded, 0, length);
		this.bodyStart = bodyStart;
	}

	/**
	 * Positions the stream at the first byte after the status line and headers.
	 */
	public synchronized void setToResponseBodyStart() throws IOException {
		this.pos = this.bodyStart;
	}

	/**
	 * Copies everything from the current position to the end into {@code out}.
	 */
	public synchronized void readContentTo(OutputStream out) throws IOException {
		out.write(this.buf, this.pos, this.count - this.pos);
		this.pos = this.count;
	}
}
