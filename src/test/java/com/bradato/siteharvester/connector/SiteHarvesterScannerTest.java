package com.bradato.siteharvester.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import com.bradato.siteharvester.HostFixture;
import com.bradato.siteharvester.LoopbackSite;

/**
 * The site crawl through SiteHarvesterScanner.start() with the real job profile, on a loopback site.
 */
public class SiteHarvesterScannerTest {

	static SiteHarvesterScanner scanner(LoopbackSite site) {
		SiteHarvesterScanner scanner = new SiteHarvesterScanner();
		scanner.setSeeds(Arrays.asList(site.url("/")));
		scanner.setMinDelayPerPagePerHost(10);
		scanner.setMaxDelayPerPagePerHost(50);
		return scanner;
	}

	static List<String> fed(List<String> lines, String mode) {
		return lines.stream().filter(l -> l.contains(" mode=" + mode + " ")).map(l -> l.split(" ")[1]).sorted().collect(Collectors.toList());
	}

	@Test
	public void firstRunFeedsEveryPageAndSecondRunOnlyTheChangedOne() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			site.page("/robots.txt", "text/plain", "User-agent: *\nDisallow: /private/\n");
			site.page("/", "<html><body><a href='/a.html'>A</a> <a href='/private/p.html'>P</a> <img src='/logo.png'></body></html>");
			site.page("/a.html", "<html><body><a href='/'>home</a> <a href='/b.html'>B</a></body></html>");
			site.page("/b.html", "<html><body>b</body></html>");
			site.page("/private/p.html", "<html><body>secret</body></html>");

			List<String> first = HostFixture.run(scanner(site), "scanner-test", 0);
			assertEquals(Arrays.asList(site.url("/"), site.url("/a.html"), site.url("/b.html")), fed(first, "FULL"));
			assertTrue(first.get(0).contains(" crawlphase=content ") && first.get(0).contains(" mimetype=text/html"));
			assertFalse(site.requests().contains("/private/p.html"));
			assertFalse(site.requests().contains("/logo.png"));

			site.page("/b.html", "<html><body>b changed</body></html>");
			List<String> second = HostFixture.run(scanner(site), "scanner-test", 0);
			assertEquals(Arrays.asList(site.url("/b.html")), fed(second, "FULL"));
		}
	}
}
