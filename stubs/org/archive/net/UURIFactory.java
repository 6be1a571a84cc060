/*
 * Stand-in for Heritrix 2.0's UURIFactory (served by no registry): parses, resolves and
 * normalises URIs into UURIs, on commons-httpclient 3.1.
 */
package org.archive.net;

import java.net.IDN;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

/**
 * Makes {@link UURI}s. Characters not allowed in a URI (spaces, non-ASCII, a second '#', a '%' not
 * starting an escape ...) are percent-escaped as UTF-8; tabs and line breaks are dropped.
 */
public final class UURIFactory {

	private static final String ALLOWED = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~:/?#@!$&'()*+,;=";

	private UURIFactory() {
	}

	/**
	 * @param uri an absolute URI
	 * @return it in normal form
	 * @throws URIException if it cannot be parsed or is not absolute
	 */
	public static UURI getInstance(String uri) throws URIException {
		return normalise(new URI(escape(uri), true));
	}

	/**
	 * @param base the URI the reference appears in
	 * @param relative a reference, relative or absolute
	 * @return the reference resolved against base, in normal form
	 * @throws URIException if the reference cannot be parsed
	 */
	public static UURI getInstance(UURI base, String relative) throws URIException {
		return normalise(new URI(base, new URI(escape(relative), true)));
	}

	private static UURI normalise(URI uri) throws URIException {
		String scheme = uri.getScheme();
		if (scheme == null) {
			throw new URIException(URIException.PARSING, "Not an absolute URI: " + uri);
		}
		scheme = scheme.toLowerCase(Locale.ROOT);
		char[] rawHost = uri.getRawHost();
		StringBuilder sb = new StringBuilder(scheme).append(':');
		if (rawHost == null || rawHost.length == 0) {
			if ("http".equals(scheme) || "https".equals(scheme)) {
				throw new URIException(URIException.PARSING, "No host in " + uri);
			}
			String rest = uri.toString().substring(scheme.length() + 1);
			int hash = rest.indexOf('#');
			if (hash >= 0) {
				rest = rest.substring(0, hash);
			}
			sb.append("dns".equals(scheme) ? rest.toLowerCase(Locale.ROOT) : rest);
			return new UURI(sb.toString());
		}
		uri.normalize();
		sb.append("//");
		if (uri.getRawUserinfo() != null) {
			sb.append(uri.getEscapedUserinfo()).append('@');
		}
		sb.append(asciiHost(new String(rawHost), uri).toLowerCase(Locale.ROOT));
		int port = uri.getPort();
		if (port != -1 && port != defaultPort(scheme)) {
			sb.append(':').append(port);
		}
		String path = uri.getEscapedPath();
		sb.append(path == null || path.isEmpty() ? "/" : path);
		if (uri.getRawQuery() != null) {
			sb.append('?').append(uri.getEscapedQuery());
		}
		return new UURI(sb.toString());
	}

	/**
	 * @return the host, an escaped (e.g. non-ASCII) one as its IDN ASCII form
	 */
	private static String asciiHost(String host, URI uri) throws URIException {
		if (host.indexOf('%') < 0) {
			return host;
		}
		try {
			return IDN.toASCII(URLDecoder.decode(host, StandardCharsets.UTF_8), IDN.USE_STD3_ASCII_RULES);
		} catch (IllegalArgumentException e) {
			throw new URIException(URIException.PARSING, "Bad host in " + uri);
		}
	}

	private static int defaultPort(String scheme) {
		switch (scheme) {
		case "http":
			return 80;
		case "https":
			return 443;
		case "ftp":
			return 21;
		default:
			return -1;
		}
	}

	private static String escape(String uri) throws URIException {
		if (uri == null) {
			throw new URIException(URIException.PARSING, "null URI");
		}
		String s = uri.trim();
		StringBuilder sb = new StringBuilder(s.length() + 16);
		boolean seenHash = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\t' || c == '\r' || c == '\n') {
				continue;
			}
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				sb.append(c);
			} else if (c == '#' && !seenHash) {
				seenHash = true;
				sb.append(c);
			} else if (c != '#' && c < 128 && ALLOWED.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
				for (byte b : s.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
					sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
							.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
				}
				i = end - 1;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}
}
