/*
 * Checks the crawl scope rules against CrawlURIs built from a URL and a path from seed. Each rule
 * is initialised from a sheet that CrawlJobFixture registers with its own CrawlerConfig.
 * BradatoDecideRule accepts in-scope URIs and otherwise passes, while the path-segment and
 * repeating-path rules reject deep or looping paths unless set to 0. The last test chains the
 * rules in BradatoDecideRuleSequence, which takes its rules from the sheet and ends on the last
 * result other than PASS.
 */
package com.bradato.siteharvester.crawler.heritrix.deciderules;

import static org.archive.modules.deciderules.DecideResult.ACCEPT;
import static org.archive.modules.deciderules.DecideResult.PASS;
import static org.archive.modules.deciderules.DecideResult.REJECT;
import static org.junit.Assert.assertEquals;

import com.bradato.platform.util.Pair;
import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.CrawlerConfig.MatchType;
import com.bradato.siteharvester.crawler.heritrix.CrawlJobFixture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.deciderules.DecideResult;
import org.archive.modules.deciderules.DecideRule;
import org.archive.modules.deciderules.DecideRuleSequence;
import org.archive.modules.deciderules.RejectDecideRule;
import org.archive.net.UURIFactory;
import org.archive.settings.Sheet;
import org.archive.state.Key;
import org.junit.BeforeClass;
import org.junit.Test;

public class DecideRulesTest {

	@BeforeClass
	public static void directories() {
		CrawlJobFixture.useTemporaryDirectories();
	}

	/** Seed www.a.example plus b.example, depth 2, one redirect, /docs/ or .pdf but nothing private. */
	private static CrawlerConfig scopedConfig() {
		CrawlerConfig c = new CrawlerConfig();
		c.setSeedUrls(Arrays.asList("http://www.a.example/"));
		c.setIncludeDomains(new HashSet<String>(Arrays.asList("b.example")));
		c.setMaxCrawlDepth(2);
		c.setMaxRedirects(1);
		c.getUrlIncludeRules().add(new Pair<MatchType, String>(MatchType.STRING_STARTS_WITH, "http://www.a.example/docs/"));
		c.getUrlIncludeRules().add(new Pair<MatchType, String>(MatchType.STRING_EXTENSION, "pdf"));
		c.getUrlExcludeRules().add(new Pair<MatchType, String>(MatchType.STRING_CONTAINS, "/private/"));
		return c;
	}

	/**
	 * The path from seed is a string of hop letters in Heritrix's notation: these tests use L for
	 * a link, R for a redirect and P for a prerequisite such as robots.txt.
	 */
	private static CrawlURI uri(String uri, String pathFromSeed) throws Exception {
		CrawlURI c = new CrawlURI(UURIFactory.getInstance(uri));
		c.setPathFromSeed(pathFromSeed);
		return c;
	}

	private static DecideResult decide(DecideRule rule, String uri, String pathFromSeed) throws Exception {
		return rule.decisionFor(uri(uri, pathFromSeed));
	}

	@Test
	public void bradatoRuleAcceptsInScopeUrisOnly() throws Exception {
		BradatoDecideRule rule = new BradatoDecideRule();
		rule.initialTasks(CrawlJobFixture.register(scopedConfig()));
		assertEquals(ACCEPT, decide(rule, "http://www.a.example/docs/x", "L"));
		// b.example is in scope only through the include domains, and LL is two link hops, exactly
		// the depth limit of 2.
		assertEquals(ACCEPT, decide(rule, "http://b.example/report.pdf", "LL"));
		assertEquals(PASS, decide(rule, "http://www.a.example/other", "L"));
		assertEquals(PASS, decide(rule, "http://www.a.example/docs/private/x", "L"));
		assertEquals(PASS, decide(rule, "http://c.example/docs/x.pdf", "L"));
		// robots.txt skips the include and exclude rules, but not the domains
		assertEquals(ACCEPT, decide(rule, "http://www.a.example/robots.txt", "P"));
		assertEquals(PASS, decide(rule, "http://c.example/robots.txt", "P"));
		// depth does not count redirects, which have their own limit
		assertEquals(ACCEPT, decide(rule, "http://www.a.example/docs/x", "LRL"));
		assertEquals(PASS, decide(rule, "http://www.a.example/docs/x", "LLL"));
		assertEquals(PASS, decide(rule, "http://www.a.example/docs/x", "LRR"));

		// without include rules everything in the domains is taken
		CrawlerConfig open = new CrawlerConfig();
		open.setSeedUrls(Arrays.asList("http://www.a.example/"));
		BradatoDecideRule openRule = new BradatoDecideRule();
		openRule.initialTasks(CrawlJobFixture.register(open));
		assertEquals(ACCEPT, decide(openRule, "http://www.a.example/anything?x=1", ""));
	}

	@Test
	public void maxPathSegmentsRejectsDeepPathsUnlessDisabled() throws Exception {
		CrawlerConfig c = new CrawlerConfig();
		c.setUrlExcludeNumSegments(3);
		MaxPathSegmentsDecideRule rule = new MaxPathSegmentsDecideRule();
		rule.initialTasks(CrawlJobFixture.register(c));
		// With a limit of 3, slashes in the query do not count and four segments are rejected. A
		// trailing slash after three segments is rejected too.
		assertEquals(PASS, decide(rule, "http://h.example/a/b/c?q=/x/y", ""));
		assertEquals(REJECT, decide(rule, "http://h.example/a/b/c/d", ""));
		assertEquals(REJECT, decide(rule, "http://h.example/a/b/c/", ""));

		CrawlerConfig off = new CrawlerConfig();
		off.setUrlExcludeNumSegments(0);
		MaxPathSegmentsDecideRule offRule = new MaxPathSegmentsDecideRule();
		offRule.initialTasks(CrawlJobFixture.register(off));
		assertEquals(PASS, decide(offRule, "http://h.example/a/b/c/d/e/f", ""));
	}

	@Test
	public void repeatingPathRejectsLoopingSegments() throws Exception {
		CrawlerConfig c = new CrawlerConfig();
		c.setUrlExcludeNumRepeatingSegments(2);
		RepeatingPathDecideRule rule = new RepeatingPathDecideRule();
		rule.initialTasks(CrawlJobFixture.register(c));
		// With 2, a segment or run of segments appearing three times in a row is rejected, as in
		// b/b/b or x/y three times. Appearing twice in a row, as in b/b or b/a/b/a, passes.
		assertEquals(REJECT, decide(rule, "http://h.example/a/b/b/b/c", ""));
		assertEquals(REJECT, decide(rule, "http://h.example/x/y/x/y/x/y/", ""));
		assertEquals(PASS, decide(rule, "http://h.example/a/b/b/c", ""));
		assertEquals(PASS, decide(rule, "http://h.example/b/a/b/a/c", ""));

		CrawlerConfig off = new CrawlerConfig();
		off.setUrlExcludeNumRepeatingSegments(0);
		RepeatingPathDecideRule offRule = new RepeatingPathDecideRule();
		offRule.initialTasks(CrawlJobFixture.register(off));
		assertEquals(PASS, decide(offRule, "http://h.example/a/a/a/a/a/a/a", ""));
	}

	@Test
	public void sequenceTakesTheLastRuleThatDecides() throws Exception {
		List<DecideRule> rules = new ArrayList<DecideRule>();
		// The sheet maps DecideRuleSequence.RULES to the rules list, which is still empty for the
		// first decision and filled afterwards. The sequence reaches the sheet through the state
		// provider that decideWith sets on each CrawlURI.
		Sheet sheet = CrawlJobFixture.register(scopedConfig(), Collections.<Key<?>, Object>singletonMap(DecideRuleSequence.RULES, rules));
		BradatoDecideRule scope = new BradatoDecideRule();
		scope.initialTasks(sheet);
		MaxPathSegmentsDecideRule segments = new MaxPathSegmentsDecideRule();
		segments.initialTasks(sheet);
		BradatoDecideRuleSequence sequence = new BradatoDecideRuleSequence();

		assertEquals(PASS, decideWith(sequence, sheet, "http://www.a.example/docs/x"));
		rules.addAll(Arrays.asList(new RejectDecideRule(), scope, segments));
		// RejectDecideRule gives REJECT, the scope rule ACCEPT and the segment rule PASS, so
		// ACCEPT, the last result other than PASS, wins. For /other the scope rule passes, so the
		// leading REJECT stands.
		assertEquals(ACCEPT, decideWith(sequence, sheet, "http://www.a.example/docs/x"));
		assertEquals(REJECT, decideWith(sequence, sheet, "http://www.a.example/other"));
		String deep = "http://www.a.example/docs/1/2/3/4/5/6/7/8/9/10/11/12/13/14/15/16/17/18/19/20/21";
		// The scope rule accepts this URL, but its 22 path segments go past the segment limit that
		// scopedConfig keeps from the CrawlerConfig default. The segment rule's later REJECT
		// therefore overrides the ACCEPT.
		assertEquals(REJECT, decideWith(sequence, sheet, deep));
	}

	private static DecideResult decideWith(DecideRule sequence, Sheet sheet, String uri) throws Exception {
		CrawlURI c = uri(uri, "L");
		c.setStateProvider(sheet);
		return sequence.decisionFor(c);
	}
}
