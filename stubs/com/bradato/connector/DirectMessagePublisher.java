/*
 * Stand-in for the Bradato platform's direct message publisher (the platform is served by no
 * registry): in place of the ingestion pipeline it stores content as files and prints documents.
 */
package com.bradato.connector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

import com.bradato.bus.Resources;
import com.bradato.model.BradatoException;
import com.bradato.model.ContentPointer;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.error.ConnectorError;
import com.bradato.model.error.PlatformError;
import com.bradato.util.stream.ByteArrayInputStreamBuilder;

/**
 * The host's publisher. {@link #put} writes the content to a file in the content directory (by
 * default &lt;data&gt;/content) named from the content id, and returns a pointer to that file.
 * {@link #feed} prints one line per document, {@code FEED <id> mode=<mode> name=value ...} with the
 * fields sorted by name, and {@link #delete} prints {@code DELETE <id>}. Values are printed as text
 * (a date as an ISO-8601 instant, a content pointer as its path), cut to 120 characters, and quoted
 * when empty or holding spaces, quotes or control characters. Nothing is queued, so
 * {@link #waitForCompletion} returns at once. Given a maximum document count, the publisher is
 * stopped as soon as that many documents have been fed, and a feed that would pass it is refused with
 * {@code BradatoException(CRAWL_STOPPED)}.
 */
public class DirectMessagePublisher implements MessagePublisher {

	private static final int MAX_VALUE_LENGTH = 120;

	private final File contentDir;
	private final PrintStream out;
	private int maxDocuments;
	private int fedDocuments;
	private volatile boolean stopped;

	/**
	 * A publisher storing content under &lt;data&gt;/content and printing to standard output.
	 */
	public DirectMessagePublisher() {
		this(new File(Resources.getDataDirectory(), "content"), System.out);
	}

	public DirectMessagePublisher(File contentDir, PrintStream out) {
		this.contentDir = contentDir;
		this.out = out;
	}

	/**
	 * Sets the most documents that may be fed; 0 or less means no limit.
	 */
	public synchronized void setMaxDocuments(int maxDocuments) {
		this.maxDocuments = maxDocuments;
	}

	@Override
	public ContentPointer put(String contentId, ByteArrayInputStreamBuilder content) throws BradatoException {
		String name = contentId.replaceAll("[^A-Za-z0-9._-]+", "_");
		if (name.length() > 80) {
			name = name.substring(0, 80);
		}
		File file = new File(contentDir, name + "-" + DigestUtils.sha256Hex(contentId).substring(0, 16));
		Path tmp = null;
		try {
			Files.createDirectories(contentDir.toPath());
			// Written aside and moved in place, so that concurrent puts of one id never mix.
			tmp = Files.createTempFile(contentDir.toPath(), ".put", ".tmp");
			try (InputStream in = content.build()) {
				Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(tmp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			if (tmp != null) {
				tmp.toFile().delete();
			}
			throw new BradatoException(PlatformError.FAILED_WRITE, e, "Failed to store the content of %s in %s", contentId, file);
		}
		return new ContentPointer(file);
	}

	@Override
	public synchronized void feed(BradatoDocument... docs) throws BradatoException {
		checkNotStopped();
		if (maxDocuments > 0 && fedDocuments + docs.length > maxDocuments) {
			stopped = true;
			throw new BradatoException(ConnectorError.CRAWL_STOPPED, "Maximum document count of %d reached", maxDocuments);
		}
		for (BradatoDocument doc : docs) {
			StringBuilder line = new StringBuilder("FEED ").append(quote(doc.getId())).append(" mode=").append(doc.getMode());
			for (Map.Entry<String, Object> field : new TreeMap<String, Object>(doc.getFields()).entrySet()) {
				line.append(' ').append(field.getKey()).append('=').append(format(field.getValue()));
			}
			out.println(line);
			fedDocuments++;
		}
		out.flush();
		stopped = maxDocuments > 0 && fedDocuments >= maxDocuments;
	}

	@Override
	public synchronized void delete(String docId) throws BradatoException {
		checkNotStopped();
		out.println("DELETE " + quote(docId));
		out.flush();
	}

	/**
	 * Returns at once: every document was printed when it was fed.
	 */
	@Override
	public void waitForCompletion(int timeoutMillis) {
	}

	@Override
	public boolean isStopped() {
		return stopped;
	}

	private void checkNotStopped() throws BradatoException {
		if (stopped) {
			throw new BradatoException(ConnectorError.CRAWL_STOPPED, "The connector has been stopped");
		}
	}

	private static String format(Object value) {
		String s = value instanceof Date ? ((Date) value).toInstant().toString() : String.valueOf(value);
		if (s.length() > MAX_VALUE_LENGTH) {
			s = s.substring(0, MAX_VALUE_LENGTH) + "...(" + s.length() + " chars)";
		}
		return quote(s);
	}

	private static String quote(String s) {
		if (!s.isEmpty() && s.chars().noneMatch(c -> c <= ' ' || c == '"' || c == '\\' || Character.isISOControl(c))) {
			return s;
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (Character.isISOControl(c)) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}
}
