/*
 * Stand-in for Heritrix 2.0's CrawlServer (served by no registry): what the crawl knows about one
 * server (host and port).
 */
package org.archive.modules.net;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.httpclient.URIException;
import org.archive.net.UURI;

/**
 * A server of the crawl, named by its server key.
 */
public class CrawlServer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	/**
	 * @param name the server key, see {@link #getServerKey(UURI)}
	 */
	public CrawlServer(String name) {
		this.name = name;
	}

	/**
	 * @return the server key
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * The key of the server a URI is on: the host in lower case, with ":port" when the URI names a
	 * port other than its scheme's default; for {@code dns:host} the host.
	 *
	 * @return the key, or null if the URI has no host
	 * @throws URIException if the host cannot be decoded
	 */
	public static String getServerKey(UURI uri) throws URIException {
		if ("dns".equals(uri.getScheme())) {
			String path = uri.getPath();
			return path == null ? null : path.toLowerCase(Locale.ROOT);
		}
		String host = uri.getHost();
		if (host == null) {
			return null;
		}
		host = host.toLowerCase(Locale.ROOT);
		return uri.getPort() == -1 ? host : host + ":" + uri.getPort();
	}

	@Override
	public String toString() {
		return this.name;
	}
}
