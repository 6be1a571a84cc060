/*
 * Checks CrawlerConfig's incremental crawl checksum and its derived set of include domains. The
 * checksum must stay equal when only settings that leave the crawled pages alone differ, such as
 * seeds, timeouts or proxy. It must differ for each crawl-relevant setting changed on its own from
 * the same base. The domain test shows include domains merging the configured domains with the
 * hosts of seeds and sitemaps, all in lower case.
 */
package com.bradato.siteharvester.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.bradato.model.BradatoRuntimeException;
import com.bradato.platform.util.Pair;
import com.bradato.siteharvester.crawler.CrawlerConfig.MatchType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Test;

public class CrawlerConfigTest {

	private static final Pair<MatchType, String> RULE_A = new Pair<MatchType, String>(MatchType.STRING_CONTAINS, "/a/");
	private static final Pair<MatchType, String> RULE_B = new Pair<MatchType, String>(MatchType.STRING_EXTENSION, "pdf");

	private static CrawlerConfig config() {
		CrawlerConfig c = new CrawlerConfig();
		c.setSeedUrls(Arrays.asList("http://www.a.example/"));
		c.setIncludeDomains(new HashSet<String>(Arrays.asList("x.example", "y.example")));
		// Wrapped in ArrayList because the fixed-size list from Arrays.asList would throw
		// UnsupportedOperationException when a change below removes a rule.
		c.setUrlIncludeRules(new ArrayList<Pair<MatchType, String>>(Arrays.asList(RULE_A, RULE_B)));
		return c;
	}

	@Test
	public void checksumIgnoresSettingsThatDoNotChangeWhatIsCrawled() {
		int base = config().generateIncrementalCrawlChecksum();
		assertEquals(base, config().generateIncrementalCrawlChecksum());

		CrawlerConfig c = config();
		c.setSeedUrls(Arrays.asList("http://other.example/"));
		c.setSitemapUrls(Arrays.asList("http://other.example/sitemap.xml"));
		c.setUserAgent("agent");
		c.setFetchTimeout(5);
		c.setMinDelayPerPagePerHost(9);
		c.setProxyHost("proxy.example");
		c.setDisableDnsLookups(true);
		// domains are compared in lower case and rule order does not matter
		c.setIncludeDomains(new HashSet<String>(Arrays.asList("Y.example", "X.EXAMPLE")));
		c.setUrlIncludeRules(new ArrayList<Pair<MatchType, String>>(Arrays.asList(RULE_B, RULE_A)));
		assertEquals(base, c.generateIncrementalCrawlChecksum());
	}

	@Test
	public void checksumChangesWithEveryCrawlRelevantSetting() {
		int base = config().generateIncrementalCrawlChecksum();
		// Each change is applied to a fresh config. The rule changes edit the lists returned by
		// the getters in place, and the test expects that alone to alter the checksum.
		List<Consumer<CrawlerConfig>> changes = Arrays.<Consumer<CrawlerConfig>>asList(
				c -> c.setMaxCrawlDepth(3),
				c -> c.setIgnoreRobots(true),
				c -> c.setProcessJavaScript(true),
				c -> c.setMetaRedirectThreshold(4),
				c -> c.setIngestNonCanonicalPages(true),
				c -> c.getUrlIncludeRules().remove(RULE_B),
				c -> c.getUrlExcludeRules().add(RULE_B),
				c -> c.getStoreExcludeRules().add(RULE_A),
				c -> c.setIncludeDomains(Collections.singleton("x.example")),
				c -> c.setUrlExcludeNumSegments(3),
				c -> c.setUrlExcludeNumRepeatingSegments(2),
				c -> c.setStoreExcludeRobots(true),
				c -> c.setUseChecksum(false),
				c -> c.setEnableIfModifiedSince(false),
				c -> c.setEnableIfNoneMatch(true),
				c -> c.setMaxRedirects(1));
		for (int i = 0; i < changes.size(); i++) {
			CrawlerConfig c = config();
			changes.get(i).accept(c);
			// The message carries the index into changes, so a failure names the setting that left
			// the checksum unchanged.
			assertNotEquals("change " + i, base, c.generateIncrementalCrawlChecksum());
		}
	}

	@Test
	public void includeDomainsAddSeedAndSitemapDomains() {
		CrawlerConfig c = new CrawlerConfig();
		c.setIncludeDomains(Collections.singleton("Extra.Example"));
		// domains are matched in lower case, whatever the seed's case
		c.setSeedUrls(Arrays.asList("http://WWW.A.example/x", "b.example/path"));
		// a local sitemap file has no domain and is skipped
		c.setSitemapUrls(Arrays.asList("https://maps.example/sitemap.xml", "/tmp/local-sitemap.xml"));
		// The seed without a scheme still yields its host b.example.
		Set<String> expected = new HashSet<String>(Arrays.asList("extra.example", "www.a.example", "b.example", "maps.example"));
		assertEquals(expected, c.getIncludeDomains());
		// Adding to the returned set leaves the next call's result as it was, unlike the rule
		// lists, which the checksum test edits in place.
		c.getIncludeDomains().add("added.example");
		assertEquals(expected, c.getIncludeDomains());

		// A file: seed has no host, and getIncludeDomains throws BradatoRuntimeException instead
		// of skipping it the way it skips the local sitemap.
		c.setSeedUrls(Arrays.asList("file:/tmp/seed.html"));
		try {
			c.getIncludeDomains();
			fail("a seed without a domain is refused");
		} catch (BradatoRuntimeException expectedError) {
		}
	}
}
