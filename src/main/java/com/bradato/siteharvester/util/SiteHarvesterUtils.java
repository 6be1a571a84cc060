package com.bradato.siteharvester.util;

import com.bradato.platform.util.Pair;
import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.jscrawler.BrowserExecutor;
import com.bradato.util.BradatoLogger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.lang.StringUtils;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.ProcessorURI;

/**
 * Contains miscellaneous helper methods used by the site harvester.
 */
public class SiteHarvesterUtils {
	/** Logger */
	private static BradatoLogger log = BradatoLogger.getLogger(SiteHarvesterUtils.class);
	
	/** http protocol string */
	private static final String HTTP_PROTO = "http://";
	/** Text of the exception message reported when a URI has no protocol */
	private static final String NO_PROTOCOL = "no protocol";
	/** Protocol for DNS URI scheme */
	private static final String DNS = "dns";
	/** finished txt file */
	public static final String FINISHED_TXT_FILE = "finished.txt";

	/**
	 * Data map key; only declared in this class, no method here reads or writes it.
	 */
	public static final String PROTO_HTML_STRING = "proto.html.string";
	public static final String PROTO_HTML_STRING_2 = "proto.html.string.2" ;
	/** Data key for the detected encoding */
	public static final String PROTO_HTML_ENCODING = "proto.html.encoding";
	
	/**
	 * Data map key holding a BrowserExecutor.PageInfo. Its presence is what isJavaScriptResult
	 * tests.
	 */
	public static final String JS_PAGE_INFO = "jsPageInfo";
	/**
	 * Prefix of source names that denote inline script code rather than a script URL.
	 */
	private static final String SCRIPT_IN_START = "script in ";
	/** Matches a 32 character jsessionid path parameter, capturing the parts around it */
	private static final String JSESSIONID_PATTERN = "(.*)(;(?i)jsessionid(?-i)=[a-z0-9A-Z]{32})(.*)";

	/**
	 * Get the detected encoding from the processor URI
	 * @param uri The processor URI
	 * @return The encoding
	 */
	public static String getDetectedEncoding(ProcessorURI uri) {
		// Null if no encoding was stored. A non-String value under this key throws
		// ClassCastException.
		return (String)uri.getData().get(PROTO_HTML_ENCODING);
	}
	
	/**
	 * Set the detected encoding into the URI's data map
	 * @param uri
	 * @param detectedEncoding
	 */
	public static void setDetectedEncoding(ProcessorURI uri, String detectedEncoding) {
		uri.getData().put(PROTO_HTML_ENCODING, detectedEncoding);
	}

	/** 
	 * Returns true if uri is a valid domain; otherwise false. 
	 */
	public static boolean isValidDomain(String uri) {
		boolean isValid = true;
		String domStr = null;
		
		try {
			domStr = getDomain(uri);
		} catch (MalformedURLException ex) {
			isValid = false;
		}
		return isValid && uri.equals(domStr);
	}
	
	/**
	 * Extracts the domain from the given URI.
	 *
	 * @param uri
	 *            URI from which to extract the domain
	 * @return domain
	 * @throws MalformedURLException
	 */
	public static String getDomain(String uri) throws MalformedURLException {
		if (StringUtils.isBlank(uri)) {
			throw new MalformedURLException("Unable to extract domain from blank URI " + uri);
		}

		URL url = null;
		
		// An opaque URI like "dns:example.com" has no parsed host, so the branch below returns
		// "example.com".
		if (uri.startsWith("dns:")) {
			try {
				URI dnsUri = new URI(uri);
				String dnsHostStr = dnsUri.getHost();
				if (!StringUtils.isBlank(dnsHostStr)) {
					return dnsHostStr;
				} else {
					// No host could be parsed; use everything after the scheme.
					return uri.substring(uri.indexOf(':') + 1);
				}
			} catch (URISyntaxException e) {
				// Host cannot be extracted thru URI for the input uri. 
				throw new MalformedURLException("Unable to extract domain from URI '" + uri + "'.");
			}
		}

		try {
			url = new URL(uri);
		} catch (MalformedURLException ex) {
			// Java reports a 'no protocol' error message if the URI doesn't specify a protocol.
			// Retry with the standard protocol prepended.
			String message = ex.getMessage();
			if (message != null && message.contains(NO_PROTOCOL)) {
				url = new URL(HTTP_PROTO + uri);
			} else {
				throw ex;
			}
		}

		String domain = url.getHost();
		// Schemes without an authority, such as "file:/tmp/x", yield an empty host and are
		// rejected here.
		if (StringUtils.isBlank(domain)) {
			throw new MalformedURLException("Unable to extract domain from URI '" + uri + "'.");
		}
		
		return domain;
	}

	/**
	 * Convenience method that determines whether a URI matches any of a set of rules.
	 * 
	 * @param uri
	 *            The URI to test
	 * @param rules
	 *            The set of rules to check
	 * @return The rule that matched the URI (prefixed with a description of the match), or null if no match occurred
	 */
	public static String findMatch(String uri, List<Pair<CrawlerConfig.MatchType, String>> rules) {
		if (uri == null) {
			return null;
		}
		// Computed once before the loop because every extension rule reaches the extension check.
		String extension = getExtension(uri);

		for (Pair<CrawlerConfig.MatchType, String> rule : rules) {
			switch (rule.getFirst()) {
			case STRING_CONTAINS:
				if (uri.contains(rule.getSecond())) {
					return "contains " + rule.getSecond();
				}
				continue;
			case STRING_PATTERN_MATCH:
				if (uri.matches(rule.getSecond())) {
					return "matches " + rule.getSecond();
				}
				continue;
			case STRING_STARTS_WITH:
				if (uri.startsWith(rule.getSecond())) {
					return "starts with " + rule.getSecond();
				}
				continue;
			case STRING_EXTENSION:
				break;
			default:
				// Unknown kinds skip the extension check entirely.
				continue;
			}

			// Only the URI side is lowercased, so extension rules must be written in lower case:
			// "a.PDF" matches "pdf" but never "PDF".
			if (extension != null && extension.toLowerCase().equals(rule.getSecond())) {
				return "extension matches " + rule.getSecond();
			}
		}

		return null;
	}

	/**
	 * Gets the extension for the specified URI, or null if none is specified.
	 * 
	 * @param uri
	 * @return the extension for the specified URI, or null if none is specified
	 */
	protected static String getExtension(String uri) {
		if (uri == null) {
			return null;
		}
		int paramIdx = uri.lastIndexOf('?');
		if (paramIdx > -1) {
			uri = uri.substring(0, paramIdx);
		}
		int extIdx = uri.lastIndexOf('.');
		if (extIdx > -1) {
			if (extIdx + 1 == uri.length()) {
				// If the '.' is at the very end, we'll assume that an empty extension was found
				return "";
			} else {
				return uri.substring(extIdx + 1);
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns true if the specified CrawlURI is a DNS protocol request.
	 */
	public static boolean isDnsRequest(CrawlURI crawlUri) {
		String scheme = crawlUri.getUURI().getScheme();
		return scheme.equals(DNS);
	}
	
	/**
	 * Determines if the URI represents a robots.txt file.
	 * 
	 * @param uri
	 *            The URI to check
	 * @return True if it's a robots.txt file, false otherwise
	 */
	public static boolean isRobotsFile(ProcessorURI uri) {
		if (uri == null) {
			return false;
		}
		try {
			return uri.getUURI().getPath()!=null && uri.getUURI().getPath().equals("/robots.txt");
		} catch (URIException e) {

		}
		return false;
	}
	
	/**
	 * Determines if the URI represents a sitemap file.
	 * 
	 * @param uri
	 *            The URI to check
	 * @return True if it's a sitemap file, false otherwise
	 */
	public static boolean isSitemapsFile(HeritrixCrawler crawler, ProcessorURI uri) {
		if (uri == null) {
			return false;
		}
		if (uri.getViaContext() != null && "sitemaps.xml".equals(uri.getViaContext().toString())) {
			return true;
		}
		if (crawler.isRuntimeSitemapHttpUri(uri.toString())) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the matching domain for this uri, or null if it didn't match.
	 */
	public static String findMatchingDomain(String uri, Set<String> domains) {
		String domain;

		try {
			domain = getDomain(uri);
			// The set must hold lower-case entries because the lookup is lowercased. The returned
			// domain keeps the case from getDomain.
			if (!domains.contains(domain.toLowerCase())) {
				return null;
			}
		} catch (MalformedURLException e) {
			log.trace("Can't get domain for URL %s because %s", uri, e);
			return null;
		}

		return domain;
	}

	/**
	 * Returns true if some path segment of this uri is directly repeated at least
	 * numRepeatingSegments more times.
	 */
	public static boolean foundNumRepeatingSegments(String uri, int numRepeatingSegments) {
		// Guards the regex below: a quantifier of {0,} would accept almost any URI containing two
		// slashes.
		if (numRepeatingSegments <= 0) {
			return false;
		}
		return Pattern.matches(".*?/(.*?/)\\1{" + numRepeatingSegments + ",}.*", uri);
	}
	
	/**
	 * @return The default rule set that removes a jsessionid from a URI.
	 */
	public static LinkedHashMap<String, String> createDefaultSessionIdRewriteRules(){
		// Insertion order matters because rules are applied in iteration order, each to the
		// previous result.
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		// when find session id, keep the reminding parts (without the session id)
		map.put(JSESSIONID_PATTERN, "$1$3");
		return map;
	}
	
	/**
	 * Recreates the specified URL with sorted parameters and cleaned up slashes, as configured.
	 * @param url original URL
	 * @return new URL
	 */
	public static String canonicalizeUrlForCrawling(String url, CrawlerConfig config) {
		if( config.isUrlParameterSortingNormalization() ) {
			url = sortParameters(url);
		}
		if( config.isUrlSeparatorCleanup() ) {
			url = cleanSlashes(url);
		}

		return url;
	}
	
	/**
	 * Checks for errant double-slashes (like http://host//path) and replaces
	 * all but the first found with single slashes to cleanup the URL.
	 * 
	 * @param url
	 * @return URL with slashes cleaned up
	 */
	private static String cleanSlashes(String url) {
		if( url == null ) {
			return null;
		}
		// Keep the FIRST double slash (normally the one after the scheme)
		final int firstDoubleSlash = StringUtils.indexOf( url, "//" );
		if( firstDoubleSlash >= 0 ){
			final String firstPart = url.substring( 0, firstDoubleSlash + 2 );
			final String secondPart = StringUtils.replace( url.substring(firstDoubleSlash+2), "//", "/");		
			return firstPart + secondPart;
		}
		
		return url;
	}
	
	/**
	 * Canonicalizes the specified URL for crawling and then applies the doc id rewrite rules.
	 * @param url original URL
	 * @return new URL
	 */
	public static String canonicalizeUrlForDocId(String url, CrawlerConfig config) {
		final String newUrl = canonicalizeUrlForCrawling(url, config);
		// Doc id rules see the URL after sorting and slash cleanup, so they must be written
		// against that form.
		return applyPatternsToUrl(newUrl, config.getDocIdRewriteRules());
	}
	
	/**
	 * Uses rewrite patterns to transform a URL.  Each rule's 'replaceAll()' is applied in order to the
	 * result of the previous rule.
	 * @param url original URL
	 * @param rules patterns to apply to the original URL
	 * @return transformed URL
	 */
	protected static String applyPatternsToUrl(String url, Map<AdvancedPattern,String> rules) {
		if( url==null || rules==null || rules.size()==0 ) {
			return url;
		}

		final String origUrl = url;

		// Each rule rewrites the previous rule's output, so rule order changes the result;
		// toPatternMap keeps the input map's order.
		for(Map.Entry<AdvancedPattern, String> pattern : rules.entrySet()) {
			url = pattern.getKey().replaceAll( url, pattern.getValue() );
		}

		if( log.isTraceEnabled() && ! origUrl.equals(url) ){
			log.trace( "URL[%s] transformed to [%s]", origUrl, url );
		}
		
		return url;
	}
	
	/**
	 * Sort the parameters in the URI so we can normalize ones that have
	 * parameters in a different order.
	 * 
	 * @param uri
	 *            URI to rewrite
	 * @return normalized URI with URL parameters sorted
	 */
	public static String sortParameters(String uri) {
		final String regex = ".*\\?.*\\&.*";
		if (uri == null) {
			return null;
		}
		// Needs a '?' followed later by '&'. A single parameter or no query returns the URI
		// unchanged.
		if (!Pattern.matches(regex, uri)) {
			return uri;
		}
		// If we got here, we need to parse & sort the parameters:
		final List<String> parameters = new ArrayList<String>();
		// Splits at the first '?'; a fragment stays attached to the last parameter and is sorted
		// with it.
		final int queryStartIdx = uri.indexOf('?');
		int endParam;
		int startParam = queryStartIdx + 1;
		while ((endParam = uri.indexOf('&', startParam)) >= 0) {
			parameters.add(uri.substring(startParam, endParam));
			startParam = endParam + 1;
		}
		// A trailing '&' adds no empty parameter, so "?b=1&a=2&" becomes "?a=2&b=1". Empty
		// parameters from "&&" are kept and sort first.
		if (startParam < uri.length()) {
			parameters.add(uri.substring(startParam, uri.length()));
		}

		// Sort the parameters
		Collections.sort(parameters);
		
		// Rebuild the URL using the new order:
		StringBuilder newUrl = new StringBuilder(uri.substring(0, queryStartIdx));
		newUrl.append('?');
		boolean first = true;
		for (String p : parameters) {
			if (!first) {
				newUrl.append('&');
			}
			newUrl.append(p);
			first = false;
		}
		return newUrl.toString();
	}
	
	/**
	 * Calculates a checksum for the given bytes using SHA-256.
	 * 
	 * @param bytes
	 *            Byte arrays used to calculate the checksum
	 * @return The hex-encoded SHA-256 digest of the byte arrays
	 */
	public static String calculateCheckSum(byte[] bytes) {
		return DigestUtils.sha256Hex(bytes);
	}
	
	/**
	 * Parses a Content-Type header value into its mime type and charset.
	 * 
	 * @param contentTypeStr
	 *            Content-Type header value
	 * @return The parsed content type; both parts are null if the value is blank
	 */
	public static ContentType parseContentType(String contentTypeStr) {
		if (contentTypeStr == null || contentTypeStr.trim().length() == 0) {
			return new ContentType(null, null);
		}
		// Expects only the header value. The check is case-sensitive.
		if (contentTypeStr.contains("Content-Type")) {
			throw new IllegalArgumentException("Content-Type header should not be in the value - " + contentTypeStr);
		}

		String mimeType = contentTypeStr;
		String charset = null;
		String[] split = StringUtils.split(contentTypeStr, ';');
		if (split.length > 0) {
			mimeType = split[0].trim();
			for (int i = 1; i < split.length; i++) {
				String s = split[i].trim();
				// "text/html; charset=UTF-8" gives mime "text/html" and charset "UTF-8". The
				// prefix test is case-sensitive, quotes are kept, and the last charset wins.
				if (s.startsWith("charset=")) {
					charset = s.replace("charset=", "");
				}
			}
		}
		return new ContentType(mimeType, charset);
	}

	/**
	 * Simple data structure for Content-Type header
	 */
	public static class ContentType {
		private String mimeType;
		private String charset;

		public ContentType(String mimeType, String charset) {
			this.mimeType = mimeType;
			this.charset = charset;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		public String getCharset() {
			return charset;
		}

		public void setCharset(String charset) {
			this.charset = charset;
		}
	}
	
	/**
	 * Compile a list of strings to patterns
	 * 
	 * @param stringList
	 * @return list of patterns
	 */
	public static List<Pattern> toPatternList( List<String> stringList ) {
		if( stringList == null )
			return null;
		
		List<Pattern> patternList = new ArrayList<Pattern>();
		for( String s : stringList ) {
			// An invalid expression throws PatternSyntaxException and no list is returned. Order
			// follows the input.
			patternList.add( Pattern.compile(s) );
		}
		return patternList;
	}
	
	/**
	 * Convert a map of strings to heavy-duty patterns.
	 * 
	 * @param stringMap
	 * @return map of patterns
	 */
	public static LinkedHashMap<AdvancedPattern,String> toPatternMap( Map<String,String> stringMap ) {
		if( stringMap == null ) {
			return null;
		}
		
		final LinkedHashMap<AdvancedPattern,String> patternMap = new LinkedHashMap<AdvancedPattern,String>();
		for( Map.Entry<String,String> entry : stringMap.entrySet() ) {
			patternMap.put(new AdvancedPattern(entry.getKey()), entry.getValue());
		}
		return patternMap;
	}
	
	/**
	 * Compares the depth of the specified {@code pathFromSeed}, ignoring 'R' and 'P' characters,
	 * with the given {@code depth}.
	 * 
	 * @return 0 if {@code pathFromSeed} meets the {@code depth}, a positive value 
	 * 		if {@code pathFromSeed} is deeper, a negative value if {@code pathFromSeed}
	 * 	 	is shallower.
	 */
	protected static int comparePathCrawlDepth(String pathFromSeed, int depth) {
		String cleanedPath = pathFromSeed;
		int cleanedDepth = 0;
		// Count # of characters in this "pathFromSeed" string
		if( cleanedPath != null ){
			// Remove any 'R' and 'P' characters (e.g. "RRRXRRPR" is the same depth as "X")
			cleanedPath = StringUtils.remove( cleanedPath, 'R' );
			cleanedPath = StringUtils.remove( cleanedPath, 'P' );
			// A null path counts as depth 0. Only -1, 0 or 1 is ever returned.
			cleanedDepth = cleanedPath.length();
		}
		
		//	- means shallower, = means current depth is good, + means deeper
		if( cleanedDepth < depth ){
			return -1;
		} else if( cleanedDepth == depth ){
			return 0;
		} else {
			return 1;
		}
	}
	

	/**
	 * Returns the number of redirects as represented by the "R" character in
	 * the pathFromSeed.
	 * 
	 * @param pathFromSeed
	 *            Value from the CrawlURI
	 * @return The number of redirects represented by the pathFromSeed value
	 */
	protected static int getNumberOfRedirects(String pathFromSeed) {
		// Unlike comparePathCrawlDepth, only the 'R' characters are counted here
		if (pathFromSeed == null) {
			return 0;
		}
		return StringUtils.countMatches(pathFromSeed, "R");
	}

	/**
	 * Determines if the given pathFromSeed depth (ignoring 'R' and 'P' hops) 
	 * and the number of redirects falls within the given crawl depth and maximum number of redirects.
	 * 
	 * @param maxCrawlDepth
	 *            Maximum crawl depth to allow
	 * @param maxRedirects
	 *            Maximum redirects to allow
	 * @return True if the crawl depth and number of redirects is within
	 *         bounds, false otherwise
	 */
	public static boolean isWithinMaxCrawlDepthAndRedirects(String uri, String pathFromSeed, int maxCrawlDepth,
			int maxRedirects) {
		int crawlDepthComparison = comparePathCrawlDepth( pathFromSeed, maxCrawlDepth );
		int numRedirects = getNumberOfRedirects(pathFromSeed);
		
		// A negative maximum disables that check. Depth is tested first, so a URI over both limits
		// logs only the depth reason. Example: "LLRLR" with depth 3 and redirects 1 has depth 3
		// and passes, but its 2 redirects exclude it.
		if (maxCrawlDepth >= 0 && crawlDepthComparison > 0 ) {
			//	- means shallower, = means current depth is good, + means deeper
			log.debug("Excluded URI '%s' with path %s because its depth exceeds the max crawl depth (%d)", uri,
					pathFromSeed, maxCrawlDepth);
			return false;
		} else if (maxRedirects >= 0 && numRedirects > maxRedirects) {
			log.debug("Excluded URI '%s' with path %s because it exceeds the max redirects (%d)", uri, pathFromSeed,
					maxRedirects);
			return false;
		}
		
		return true;
	}
	
	public static boolean isJavaScriptResult(ProcessorURI curi) {
		// Any non-null value of another type under this key throws ClassCastException.
		return (BrowserExecutor.PageInfo)curi.getData().get(JS_PAGE_INFO) != null;
	}
	
	public static BrowserExecutor.PageInfo getJavaScriptPageInfo(ProcessorURI curi) {
		return (BrowserExecutor.PageInfo)curi.getData().get(JS_PAGE_INFO);
	}
	
	/**
	 * Get the actual script URL from the source name of a uri registered by
	 * java script.
	 * 
	 * @param sourceName Uri's source name
	 * @return Actual java script url, or null for inline script code
	 */
	public static String getScriptUrlFromSourceName(String sourceName) {
		if (sourceName == null || sourceName.length() == 0) {
			return null;
		}
		// Exactly "script in" plus a space with nothing after is returned unchanged. "script in
		// page.html" yields null.
		if ((sourceName.length() > SCRIPT_IN_START.length()) && sourceName.startsWith(SCRIPT_IN_START)) {
			return null;
		}
		
		return sourceName;
	}
}
