/*
 * Runs whole crawls of a LoopbackSite through HostFixture and checks three crawl rules from what
 * gets fed and what gets requested: ignoring robots, recording redirects, and a crawl depth of
 * zero. Each test serves its pages, configures a SiteHarvesterScanner, runs it under its own job
 * name and compares the URLs fed in FULL mode. The redirect test also reads the crawlerStore bean
 * to see what was stored for each redirecting URL.
 */
package com.bradato.siteharvester.connector;

import static com.bradato.siteharvester.HostFixture.fed;
import static com.bradato.siteharvester.HostFixture.siteScanner;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.bradato.crawlerstore.store.CrawlerStoreApi;
import com.bradato.crawlerstore.store.Redirect;
import com.bradato.siteharvester.HostFixture;
import com.bradato.siteharvester.LoopbackSite;

/**
 * The crawl rules a site crawl rests on, each through a whole crawl: robots, redirects, depth.
 */
public class CrawlRulesTest {

	/**
	 * With robots ignored, the page under the disallowed /private/ is fetched, and the noindex
	 * page /n.html is fed as well; the default crawl in SiteHarvesterScannerTest leaves both out.
	 */
	@Test
	public void ignoreRobotsFetchesDisallowedPagesAndStoresNoindexPages() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			site.page("/robots.txt", "text/plain", "User-agent: *\nDisallow: /private/\n");
			site.page("/", "<html><body><a href='/private/p.html'>P</a> <a href='/n.html'>N</a></body></html>");
			site.page("/private/p.html", "<html><body>secret</body></html>");
			site.page("/n.html", "<html><head><meta name='robots' content='noindex'></head><body>n</body></html>");
			SiteHarvesterScanner scanner = siteScanner(site, "/");
			scanner.setIgnoreRobots(true);

			List<String> lines = HostFixture.run(scanner, "rules-ignore-robots", 0);
			assertEquals(Arrays.asList(site.url("/"), site.url("/n.html"), site.url("/private/p.html")), fed(lines, "FULL"));
		}
	}

	/**
	 * Neither redirecting URL is fed, only their targets. The store keeps the HTTP redirect of
	 * /old as STATUS_302 and the meta refresh of /refresh.html as META.
	 */
	@Test
	public void redirectsAreRecordedInTheCrawlerStoreAndTheirTargetsFed() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			site.page("/", "<html><body><a href='/old'>old</a> <a href='/refresh.html'>refresh</a></body></html>");
			site.redirect("/old", "/new.html");
			site.page("/new.html", "<html><body>new</body></html>");
			site.page("/refresh.html", "<html><head><meta http-equiv='refresh' content='0; url=/refreshed.html'></head><body></body></html>");
			site.page("/refreshed.html", "<html><body>refreshed</body></html>");

			List<String> lines = HostFixture.run(siteScanner(site, "/"), "rules-redirects", 0);
			assertEquals(Arrays.asList(site.url("/"), site.url("/new.html"), site.url("/refreshed.html")), fed(lines, "FULL"));
			CrawlerStoreApi store = HostFixture.context().getBean("crawlerStore", CrawlerStoreApi.class);
			assertRedirect(store, site.url("/old"), site.url("/new.html"), Redirect.RedirectType.STATUS_302);
			assertRedirect(store, site.url("/refresh.html"), site.url("/refreshed.html"), Redirect.RedirectType.META);
		}
	}

	/**
	 * Reads the last visit of the source URL under the fixed job name rules-redirects, so it fits
	 * only the redirect test, and expects exactly one redirect on it.
	 */
	private static void assertRedirect(CrawlerStoreApi store, String from, String to, Redirect.RedirectType type) throws Exception {
		List<Redirect> redirects = store.getLastVisit("rules-redirects", from, false).getRedirects();
		assertEquals(1, redirects.size());
		assertEquals(to, redirects.get(0).getDestinationUri());
		assertEquals(type, redirects.get(0).getType());
	}

	@Test
	public void crawlDepthZeroFetchesOnlyTheSeeds() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			site.page("/", "<html><body><a href='/a.html'>A</a></body></html>");
			site.page("/a.html", "<html><body>a</body></html>");
			SiteHarvesterScanner scanner = siteScanner(site, "/");
			scanner.setCrawlDepth(0);

			List<String> lines = HostFixture.run(scanner, "rules-depth-zero", 0);
			assertEquals(Arrays.asList(site.url("/")), fed(lines, "FULL"));
			// The request log shows robots.txt is still asked for before the seed, although this
			// site serves none, and /a.html is never requested.
			assertEquals(Arrays.asList("/robots.txt", "/"), site.requests());
		}
	}
}
