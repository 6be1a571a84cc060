/*
 * Stand-in for Heritrix 2.0's RecordingInputStream (served by no registry): the recorded input side
 * of a fetch, held in memory by org.archive.util.Recorder.
 */
package org.archive.io;

import java.io.IOException;

/**
 * The bytes received for one fetch: status line and headers, then the body.
 */
public class RecordingInputStream {

	private final byte[] recorded;
	private final int length;
	private final int bodyStart;

	/**
	 * @param recorded the received bytes
	 * @param length how many of them are recorded
	 * @param bodyStart the offset where the body begins
	 */
	public RecordingInputStream(byte[] recorded, int length, int bodyStart) {
		this.recorded = recorded;
		this.length = length;
		this.bodyStart = bodyStart;
	}

	/**
	 * @return the number of body bytes
	 */
	public long getResponseContentLength() {
		return this.length - this.bodyStart;
	}

	/**
	 * @return a stream over everything received, positioned at the status line
	 */
	public ReplayInputStream getReplayInputStream() throws IOException {
		return new ReplayInputStream(this.recorded, this.length, this.bodyStart);
	}

	/**
	 * @return a stream over the body only; {@code setToResponseBodyStart} on it stays at its start
	 */
	public ReplayInputStream getContentReplayInputStream() throws IOException {
		byte[] body = new byte[this.length - this.bodyStart];
		System.arraycopy(this.recorded, this.bodyStart, body, 0, body.length);
		return new ReplayInputStream(body, body.length, 0);
	}
}
