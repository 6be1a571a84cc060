/*
 * Runs the site crawl three times over one LoopbackSite under one job name to check incremental
 * crawling. The first run feeds every indexable page, the second only the page whose content
 * changed, and the third deletes a page once it has been unseen for longer than the deleted-page
 * delay. A second test stops a run at a document limit and checks that the next run feeds the
 * rest. Fed lines come back from HostFixture.run as text, with the URL as the second
 * space-separated word.
 */
package com.bradato.siteharvester.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.bradato.siteharvester.HostFixture.fed;
import static com.bradato.siteharvester.HostFixture.siteScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.bradato.crawlerstore.store.CrawlerStoreApi;
import com.bradato.siteharvester.HostFixture;
import com.bradato.siteharvester.LoopbackSite;

/**
 * The site crawl through SiteHarvesterScanner.start() with the real job profile, on a loopback site.
 */
public class SiteHarvesterScannerTest {

	@Test
	public void firstRunFeedsEveryPageSecondOnlyTheChangedOneAndThirdDeletesTheUnseenOne() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			site.page("/robots.txt", "text/plain", "User-agent: *\nDisallow: /private/\n");
			site.page("/", "<html><body><a href='/a.html'>A</a> <a href='/private/p.html'>P</a> <img src='/logo.png'>"
					+ " <a href='/n.html'>N</a> <a href='/copy1.html'>1</a> <a href='/copy2.html'>2</a></body></html>");
			site.page("/a.html", "<html><body><a href='/'>home</a> <a href='/b.html'>B</a></body></html>");
			site.page("/b.html", "<html><body>b <a href='/c.html'>C</a></body></html>");
			site.page("/c.html", "<html><body>c</body></html>");
			site.page("/n.html", "<html><head><meta name='robots' content='noindex'></head><body>n</body></html>");
			site.page("/copy1.html", "<html><body>same</body></html>");
			site.page("/copy2.html", "<html><body>same</body></html>");
			site.page("/private/p.html", "<html><body>secret</body></html>");

			List<String> first = HostFixture.run(deleteAfterOneSecond(site), "scanner-test", 0);
			assertEquals(Arrays.asList(site.url("/"), site.url("/a.html"), site.url("/b.html"), site.url("/c.html"),
					site.url("/copy1.html"), site.url("/copy2.html")), fed(first, "FULL"));
			assertTrue(first.get(0).contains(" crawlphase=content ") && first.get(0).contains(" mimetype=text/html"));
			assertFalse(site.requests().contains("/private/p.html"));
			assertFalse(site.requests().contains("/logo.png"));
			// copy1 and copy2 have identical bodies, so both are fed but exactly one of them
			// carries docstore_skip_index=true; the test does not say which one.
			List<String> skipped = first.stream().filter(l -> l.contains(" mode=FULL ") && l.contains(" docstore_skip_index=true "))
					.map(l -> l.split(" ")[1]).collect(Collectors.toList());
			assertEquals(1, skipped.size());
			assertTrue(skipped.get(0).contains("/copy"));

			// b no longer links c: c is unseen for the first time, which the one-second delay keeps
			site.page("/b.html", "<html><body>b changed</body></html>");
			List<String> second = HostFixture.run(deleteAfterOneSecond(site), "scanner-test", 0);
			assertEquals(Arrays.asList(site.url("/b.html")), fed(second, "FULL"));
			assertEquals(Collections.emptyList(), fed(second, "DELETE"));

			CrawlerStoreApi store = HostFixture.context().getBean("crawlerStore", CrawlerStoreApi.class);
			Date missed = store.getLastVisit("scanner-test", site.url("/c.html"), false).getDeleted();
			// Waits until 1.1 s after the time c was first found missing, so the one-second delay
			// has run out before the third run. For example, missed at T with the clock at T+300
			// ms gives a sleep of 800 ms. Math.max keeps the sleep from going negative.
			Thread.sleep(Math.max(0, missed.getTime() + 1100 - System.currentTimeMillis()));
			List<String> third = HostFixture.run(deleteAfterOneSecond(site), "scanner-test", 0);
			assertEquals(Collections.emptyList(), fed(third, "FULL"));
			assertEquals(Arrays.asList(site.url("/c.html")), fed(third, "DELETE"));
		}
	}

	@Test
	public void aMaxDocsStopRecordsNoFurtherPageSoTheNextRunFeedsTheRest() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			StringBuilder home = new StringBuilder("<html><body>");
			List<String> all = new ArrayList<>(Arrays.asList(site.url("/")));
			for (int i = 1; i <= 8; i++) {
				site.page("/p" + i + ".html", "<html><body>page " + i + "</body></html>");
				home.append("<a href='/p").append(i).append(".html'>p").append(i).append("</a> ");
				all.add(site.url("/p" + i + ".html"));
			}
			site.page("/", home.append("</body></html>").toString());

			// The last argument to run is a document limit. Here 3 stops the crawl after three
			// FULL feeds and leaves a stopped-scanner-max-docs- job directory under the data
			// directory; the 0 passed elsewhere lets the crawl finish.
			List<String> first = fed(HostFixture.run(siteScanner(site, "/"), "scanner-max-docs", 3), "FULL");
			assertEquals(3, first.size());
			File jobs = new File(System.getProperty("bradato.data.dir"), "siteharvester");
			assertEquals(1, jobs.list((dir, name) -> name.startsWith("stopped-scanner-max-docs-")).length);

			List<String> both = new ArrayList<>(first);
			both.addAll(fed(HostFixture.run(siteScanner(site, "/"), "scanner-max-docs", 0), "FULL"));
			// Sorting puts the seed first and p1 to p8 after it, which is the order of all.
			// Equality therefore also shows that no page was fed twice and none was lost across
			// the two runs.
			Collections.sort(both);
			assertEquals(all, both);
		}
	}

	private static SiteHarvesterScanner deleteAfterOneSecond(LoopbackSite site) {
		SiteHarvesterScanner scanner = siteScanner(site, "/");
		scanner.setDeletedPageDelay("1s");
		return scanner;
	}
}
