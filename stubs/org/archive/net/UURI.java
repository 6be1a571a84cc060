/*
 * Stand-in for Heritrix 2.0's UURI (served by no registry): an absolute, normalised URI on
 * commons-httpclient 3.1's URI. Made only by UURIFactory.
 */
package org.archive.net;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

/**
 * An absolute URI in normal form: lower-case scheme and host, no default port, no fragment, no
 * dot segments, and "/" for an empty hierarchical path. {@link #toString()} is the escaped URI.
 * For an opaque URI such as {@code dns:example.com}, {@link #getPath()} is the part after the
 * scheme.
 */
public class UURI extends URI {

	private static final long serialVersionUID = 1L;

	/**
	 * @param escaped an escaped URI already in normal form
	 */
	UURI(String escaped) throws URIException {
		super(escaped, true);
	}

	/**
	 * @return the escaped URI string, as {@link #toString()}
	 */
	@Override
	public String getURI() {
		return toString();
	}

	/**
	 * The SURT form: the host's labels reversed, each followed by a comma, then the port, in
	 * parentheses after "scheme://", then path and query (user info is left out); e.g.
	 * {@code http://(org,example,www,:8080)/a?b} for {@code http://www.example.org:8080/a?b}. An IP
	 * address is not reversed. A URI without a host gives its plain form.
	 */
	public String getSurtForm() {
		char[] rawHost = getRawHost();
		if (rawHost == null || rawHost.length == 0) {
			return toString();
		}
		StringBuilder sb = new StringBuilder(getScheme()).append("://(");
		String host = new String(rawHost);
		if (isIPv4address() || isIPv6reference()) {
			sb.append(host).append(',');
		} else {
			String[] labels = host.split("\\.");
			for (int i = labels.length - 1; i >= 0; i--) {
				sb.append(labels[i]).append(',');
			}
		}
		if (getPort() != -1) {
			sb.append(':').append(getPort());
		}
		sb.append(')').append(getEscapedPath() == null ? "" : getEscapedPath());
		if (getRawQuery() != null) {
			sb.append('?').append(getEscapedQuery());
		}
		return sb.toString();
	}
}
