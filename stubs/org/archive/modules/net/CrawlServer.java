/*
 * Stand-in for Heritrix 2.0's CrawlServer (served by no registry): what the crawl knows about one
 * server (host and port): its robots.txt rules, parsed with crawler-commons.
 */
package org.archive.modules.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URIException;
import org.archive.net.UURI;

import crawlercommons.robots.BaseRobotRules;
import crawlercommons.robots.SimpleRobotRules;
import crawlercommons.robots.SimpleRobotRulesParser;

/**
 * A server of the crawl, named by its server key, with the robots.txt rules last fetched for it.
 */
public class CrawlServer implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Product names ("name/version") in a User-Agent. */
	private static final Pattern PRODUCT = Pattern.compile("([A-Za-z][A-Za-z0-9_-]*)/");

	private final String name;
	private BaseRobotRules robotsRules;
	private long robotsFetched = -1;
	private int robotsAttempts;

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

	/**
	 * Records a fetch of the server's robots.txt: a 2xx body is parsed for the user agent; any other
	 * outcome (4xx, 5xx, a failed connection) allows everything.
	 *
	 * @param robotsUrl the robots.txt URL
	 * @param status the fetch status
	 * @param body the body, or null
	 * @param userAgent the crawler's User-Agent, whose product names pick the rules
	 */
	public synchronized void updateRobots(String robotsUrl, int status, byte[] body, String userAgent) {
		if (status >= 200 && status < 300 && body != null) {
			this.robotsRules = new SimpleRobotRulesParser().parseContent(robotsUrl, body, "text/plain", robotNames(userAgent));
		} else {
			this.robotsRules = new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_ALL);
		}
		this.robotsFetched = System.currentTimeMillis();
		this.robotsAttempts = 0;
	}

	/**
	 * The lower-case product names of a User-Agent except "mozilla", e.g. "heritrix" for
	 * "Mozilla/5.0 (compatible; heritrix/2.0.2 +contact)"; else its first word.
	 */
	static List<String> robotNames(String userAgent) {
		List<String> names = new ArrayList<String>();
		String ua = userAgent == null ? "" : userAgent.toLowerCase(Locale.ROOT);
		Matcher m = PRODUCT.matcher(ua);
		while (m.find()) {
			if (!"mozilla".equals(m.group(1))) {
				names.add(m.group(1));
			}
		}
		if (names.isEmpty() && !ua.isBlank()) {
			names.add(ua.trim().split("[^a-z_-]+")[0]);
		}
		return names;
	}

	/**
	 * @param validity how long fetched rules stay valid, in ms; 0 or less for the whole crawl
	 * @return true if robots.txt was never fetched, or its rules are older than validity
	 */
	public synchronized boolean isRobotsExpired(long validity) {
		return this.robotsFetched < 0 || (validity > 0 && System.currentTimeMillis() > this.robotsFetched + validity);
	}

	/**
	 * Counts one robots.txt URI of this server about to be fetched.
	 */
	public synchronized void robotsAttempted() {
		this.robotsAttempts++;
	}

	/**
	 * @return how many robots.txt URIs were counted since rules were last recorded
	 */
	public synchronized int getRobotsAttempts() {
		return this.robotsAttempts;
	}

	/**
	 * @return true if the rules allow the URI (or no rules were recorded)
	 */
	public synchronized boolean isAllowed(UURI uri) {
		return this.robotsRules == null || this.robotsRules.isAllowed(uri.toString());
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * @return whether the URI is a server's robots.txt
	 */
	public static boolean isRobotsUri(UURI uri) {
		try {
			return "/robots.txt".equals(uri.getPath());
		} catch (URIException e) {
			return false;
		}
	}
}
