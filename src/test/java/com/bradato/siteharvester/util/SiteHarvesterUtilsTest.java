/*
 * Checks the static helpers of SiteHarvesterUtils that decide what the crawler fetches and under
 * which identity a page is stored. The helpers cover domain checks, include and exclude rule
 * matching by MatchType, canonicalisation of URLs for crawling and for document ids, Content-Type
 * parsing, and the limits on crawl depth and redirects read from a hop path. Each test builds its
 * input inline, using a default CrawlerConfig where settings matter. Only
 * responseBodyKeepsItsLines uses HTTP, through a LoopbackSite and the client from AdapterUtils.
 */
package com.bradato.siteharvester.util;

import static com.bradato.siteharvester.crawler.CrawlerConfig.MatchType.STRING_CONTAINS;
import static com.bradato.siteharvester.crawler.CrawlerConfig.MatchType.STRING_EXTENSION;
import static com.bradato.siteharvester.crawler.CrawlerConfig.MatchType.STRING_PATTERN_MATCH;
import static com.bradato.siteharvester.crawler.CrawlerConfig.MatchType.STRING_STARTS_WITH;
import static com.bradato.siteharvester.util.SiteHarvesterUtils.canonicalizeUrlForCrawling;
import static com.bradato.siteharvester.util.SiteHarvesterUtils.canonicalizeUrlForDocId;
import static com.bradato.siteharvester.util.SiteHarvesterUtils.findMatch;
import static com.bradato.siteharvester.util.SiteHarvesterUtils.findMatchingDomain;
import static com.bradato.siteharvester.util.SiteHarvesterUtils.isValidDomain;
import static com.bradato.siteharvester.util.SiteHarvesterUtils.isWithinMaxCrawlDepthAndRedirects;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.platform.util.Pair;
import com.bradato.siteharvester.LoopbackSite;
import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.CrawlerConfig.MatchType;
import com.bradato.siteharvester.util.SiteHarvesterUtils.ContentType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

public class SiteHarvesterUtilsTest {

	/**
	 * Wraps one rule as the list that findMatch takes, so each case tests a single kind of rule.
	 */
	private static List<Pair<MatchType, String>> rule(MatchType type, String value) {
		return Collections.singletonList(new Pair<MatchType, String>(type, value));
	}

	@Test
	public void validDomainsAndIncludeDomainMatching() {
		assertTrue(isValidDomain("www.example.com"));
		// Only a bare host name is valid; a scheme, a path or an empty string is refused.
		assertFalse(isValidDomain("http://www.example.com"));
		assertFalse(isValidDomain("www.example.com/path"));
		assertFalse(isValidDomain(""));

		Set<String> domains = new HashSet<String>(Arrays.asList("www.example.com", "other.example"));
		assertEquals("WWW.Example.com", findMatchingDomain("http://WWW.Example.com/a", domains));
		// Port, path and query are ignored; a dns: URI carries its host right after the scheme.
		assertEquals("other.example", findMatchingDomain("https://other.example:8443/x?y=1", domains));
		assertEquals("other.example", findMatchingDomain("dns:other.example", domains));
		// only the exact domain counts, not its sub-domains
		assertNull(findMatchingDomain("http://sub.other.example/", domains));
		// A URI without a host gives null.
		assertNull(findMatchingDomain("file:/tmp/x", domains));
	}

	@Test
	public void rulesMatchByTheirKind() {
		List<Pair<MatchType, String>> contains = rule(STRING_CONTAINS, "/login");
		// findMatch returns a description of the matching rule, its kind and value, and null when
		// no rule matches.
		assertEquals("contains /login", findMatch("http://h.example/app/login?x=1", contains));
		assertNull(findMatch("http://h.example/app/", contains));

		List<Pair<MatchType, String>> startsWith = rule(STRING_STARTS_WITH, "http://h.example/docs/");
		assertEquals("starts with http://h.example/docs/", findMatch("http://h.example/docs/a", startsWith));
		// The prefix is compared from the start of the whole URI, so a later /docs/ does not
		// count.
		assertNull(findMatch("http://h.example/x/docs/", startsWith));

		// a pattern must match the whole URI
		List<Pair<MatchType, String>> pattern = rule(STRING_PATTERN_MATCH, ".*/item/\\d+");
		assertEquals("matches .*/item/\\d+", findMatch("http://h.example/item/42", pattern));
		// The trailing /edit leaves the match partial, so it fails.
		assertNull(findMatch("http://h.example/item/42/edit", pattern));

		// the query is ignored and the URI's extension is compared in lower case
		List<Pair<MatchType, String>> ext = rule(STRING_EXTENSION, "pdf");
		// Upper-case PDF with a query still matches pdf.
		assertEquals("extension matches pdf", findMatch("http://h.example/a.PDF?download=1", ext));
		// pdf as a path segment, or as the start of the longer extension pdfx, is no match: the
		// extension itself must equal the value.
		assertNull(findMatch("http://h.example/pdf/a.html", ext));
		assertNull(findMatch("http://h.example/a.pdfx", ext));

		List<Pair<MatchType, String>> both = Arrays.asList(new Pair<MatchType, String>(STRING_CONTAINS, "zzz"),
				new Pair<MatchType, String>(STRING_EXTENSION, "html"));
		// The contains rule fails on this URI, so the extension rule is the one reported.
		assertEquals("extension matches html", findMatch("http://h.example/a.html", both));
		// A null URI matches nothing rather than throwing.
		assertNull(findMatch(null, both));

		// a rule matches by its own kind only: a contains rule is no pattern, a prefix rule no extension
		List<Pair<MatchType, String>> query = rule(STRING_CONTAINS, "?sort=");
		// ?sort= is taken as plain text, not as a regular expression in which ? would be a
		// quantifier.
		assertEquals("contains ?sort=", findMatch("http://h.example/list?sort=name", query));
		assertNull(findMatch("http://h.example/list", query));
		// A prefix rule with the value pdf fails on a URI that only ends in .pdf.
		assertNull(findMatch("http://h.example/a.pdf", rule(STRING_STARTS_WITH, "pdf")));
	}

	@Test
	public void canonicalisationSortsParametersAndCleansSeparatorsAsConfigured() {
		CrawlerConfig c = new CrawlerConfig();
		// By default, doubled slashes in the path collapse while the ones after the scheme stay,
		// and parameters are sorted: c=3&a=1&b=2 becomes a=1&b=2&c=3.
		assertEquals("http://h.example/a/b?a=1&b=2&c=3", canonicalizeUrlForCrawling("http://h.example//a//b?c=3&a=1&b=2", c));
		assertEquals("http://h.example/p?b=1", canonicalizeUrlForCrawling("http://h.example/p?b=1", c));
		// A trailing & leaves no empty parameter behind.
		assertEquals("http://h.example/p?a=2&b=1", canonicalizeUrlForCrawling("http://h.example/p?b=1&a=2&", c));
		c.setUrlParameterSortingNormalization(false);
		// With sorting off, the parameter order is kept while the separator cleanup still applies.
		assertEquals("http://h.example/a/b?c=3&a=1", canonicalizeUrlForCrawling("http://h.example//a//b?c=3&a=1", c));
		c.setUrlSeparatorCleanup(false);
		// With both settings off, the URL is returned as it was.
		assertEquals("http://h.example//a?c=3&a=1", canonicalizeUrlForCrawling("http://h.example//a?c=3&a=1", c));
	}

	@Test
	public void docIdRewriteRulesRunInOrderOnTheCanonicalUrl() {
		CrawlerConfig c = new CrawlerConfig();
		String id = "0123456789abcdef0123456789ABCDEF";
		// The document-id form also drops a jsessionid path parameter carrying this 32-character
		// id, matching the name in either case, and then sorts the query.
		assertEquals("http://h.example/a?a=1&b=2", canonicalizeUrlForDocId("http://h.example/a;jsessionid=" + id + "?b=2&a=1", c));
		assertEquals("http://h.example/a", canonicalizeUrlForDocId("http://h.example/a;JSESSIONID=" + id, c));
		// With one character fewer (31), the parameter stays, so the length of the id is part of
		// the match.
		String shortId = "http://h.example/a;jsessionid=" + id.substring(1);
		assertEquals(shortId, canonicalizeUrlForDocId(shortId, c));

		LinkedHashMap<String, String> rules = new LinkedHashMap<String, String>();
		rules.put("^http://", "https://");
		rules.put("^https://old\\.", "https://new.");
		rules.put("\\?a=1.*", "");
		// The LinkedHashMap fixes the order in which the rules were put.
		c.setDocIdRewriteRules(SiteHarvesterUtils.toPatternMap(rules));
		assertEquals("https://new.example/x", canonicalizeUrlForDocId("http://old.example/x?b=2&a=1", c));
	}

	@Test
	public void parsesContentTypeValues() {
		ContentType t = SiteHarvesterUtils.parseContentType("text/html; charset=UTF-8");
		assertEquals("text/html", t.getMimeType());
		assertEquals("UTF-8", t.getCharset());
		t = SiteHarvesterUtils.parseContentType("application/pdf");
		assertEquals("application/pdf", t.getMimeType());
		assertNull(t.getCharset());
		// When charset is repeated, the last value wins.
		assertEquals("b", SiteHarvesterUtils.parseContentType("text/xml;charset=a;charset=b").getCharset());
		// Null and blank input both give an empty result, with both parts null, rather than an
		// exception.
		for (String blank : new String[] { null, "  " }) {
			t = SiteHarvesterUtils.parseContentType(blank);
			assertNull(t.getMimeType());
			assertNull(t.getCharset());
		}
		try {
			// A value preceded by a header name is refused with IllegalArgumentException.
			SiteHarvesterUtils.parseContentType("Content-Type: text/html");
			fail("a whole header line is refused");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void responseBodyKeepsItsLines() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			// The body mixes LF and CRLF, and reading it back must keep both separators untouched.
			site.page("/lines.txt", "text/plain; charset=UTF-8", "first\nsecond\r\nthird");
			HttpResponse response = AdapterUtils.createHttpClient(null).execute(new HttpGet(site.url("/lines.txt")));
			assertEquals("first\nsecond\r\nthird", AdapterUtils.getResponseBodyAsString(response));
		}
	}

	@Test
	public void depthSkipsRedirectAndPrerequisiteHopsAndRedirectsAreLimited() {
		// The path has one letter per hop; L counts toward depth and R is a redirect. LLRLR has
		// depth 3 and two redirects, so it passes limits 3 and 2 but fails a redirect limit of 1,
		// as the two redirects count together even though they are not adjacent.
		assertTrue(isWithinMaxCrawlDepthAndRedirects("u", "LLRLR", 3, 2));
		assertFalse(isWithinMaxCrawlDepthAndRedirects("u", "LLRLR", 3, 1));
		// Three L hops exceed a depth limit of 2.
		assertFalse(isWithinMaxCrawlDepthAndRedirects("u", "LLRLR", 2, 5));
		// R and P hops do not count toward depth, so eight hops stay within depth 1; a redirect
		// limit of -1 means no limit.
		assertTrue(isWithinMaxCrawlDepthAndRedirects("u", "RRRXRRPR", 1, -1));
		// A depth limit of -1 means no limit, and six links pass a redirect limit of 0 because
		// none of them is a redirect.
		assertTrue(isWithinMaxCrawlDepthAndRedirects("u", "LLLLLL", -1, 0));
		// A seed with a null or empty path has depth 0 and passes zero limits.
		assertTrue(isWithinMaxCrawlDepthAndRedirects("seed", null, 0, 0));
		assertTrue(isWithinMaxCrawlDepthAndRedirects("seed", "", 0, 0));
		// A single link already exceeds a depth limit of 0.
		assertFalse(isWithinMaxCrawlDepthAndRedirects("u", "L", 0, 10));
	}
}
