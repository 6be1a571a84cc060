/*
 * Stand-in for Heritrix 2.0's recorder (served by no registry; the project reaches it only through
 * ProcessorURI.getRecorder): keeps one fetch's raw response in memory for later processors.
 */
package org.archive.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.archive.io.RecordingInputStream;
import org.archive.io.ReplayCharSequence;
import org.archive.io.ReplayInputStream;

/**
 * The raw bytes of one response: status line and headers, then the body. The fetcher fills it with
 * {@link #record}; until then it holds nothing.
 */
public class Recorder {

	private byte[] recorded = new byte[0];
	private int bodyStart;
	private Charset charset = StandardCharsets.ISO_8859_1;

	/**
	 * Records a response, replacing anything recorded before.
	 *
	 * @param statusAndHeaders the status line and header block as received, ending with the empty
	 *        line (CRLF CRLF)
	 * @param body the body bytes as received (after transfer decoding); may be empty
	 * @param charset the body's charset from the Content-Type header; null, or one the JVM does not
	 *        know, means ISO-8859-1
	 */
	public synchronized void record(byte[] statusAndHeaders, byte[] body, String charset) {
		byte[] all = new byte[statusAndHeaders.length + body.length];
		System.arraycopy(statusAndHeaders, 0, all, 0, statusAndHeaders.length);
		System.arraycopy(body, 0, all, statusAndHeaders.length, body.length);
		this.recorded = all;
		this.bodyStart = statusAndHeaders.length;
		this.charset = StandardCharsets.ISO_8859_1;
		if (charset != null) {
			try {
				this.charset = Charset.forName(charset.trim());
			} catch (IllegalArgumentException e) {
				// unknown charset: keep ISO-8859-1
			}
		}
	}

	/**
	 * @return the recorded input
	 */
	public synchronized RecordingInputStream getRecordedInput() {
		return new RecordingInputStream(this.recorded, this.recorded.length, this.bodyStart);
	}

	/**
	 * @return a stream over the whole response, positioned at the status line
	 */
	public synchronized ReplayInputStream getReplayInputStream() throws IOException {
		return new ReplayInputStream(this.recorded, this.recorded.length, this.bodyStart);
	}

	/**
	 * @return the body decoded with the recorded charset
	 */
	public synchronized ReplayCharSequence getReplayCharSequence() throws IOException {
		return new Text(new String(this.recorded, this.bodyStart, this.recorded.length - this.bodyStart, this.charset));
	}

	private static final class Text implements ReplayCharSequence {

		private final String text;

		Text(String text) {
			this.text = text;
		}

		@Override
		public int length() {
			return this.text.length();
		}

		@Override
		public char charAt(int index) {
			return this.text.charAt(index);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return this.text.subSequence(start, end);
		}

		@Override
		public String toString() {
			return this.text;
		}
	}
}
