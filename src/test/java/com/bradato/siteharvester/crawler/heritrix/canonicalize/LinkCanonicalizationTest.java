/*
 * Checks that LinkCanonicalization takes its settings from the crawler registered under the job of
 * the sheet it was initialised with. It does so with two registered jobs that differ only in URL
 * normalisation.
 */
package com.bradato.siteharvester.crawler.heritrix.canonicalize;

import static org.junit.Assert.assertEquals;

import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.heritrix.CrawlJobFixture;

import org.archive.settings.Sheet;
import org.junit.BeforeClass;
import org.junit.Test;

public class LinkCanonicalizationTest {

	@BeforeClass
	public static void directories() {
		CrawlJobFixture.useTemporaryDirectories();
	}

	@Test
	public void canonicalisesWithTheConfigurationOfItsOwnJob() {
		CrawlerConfig off = new CrawlerConfig();
		off.setUrlParameterSortingNormalization(false);
		off.setUrlSeparatorCleanup(false);
		Sheet onSheet = CrawlJobFixture.register(new CrawlerConfig());
		Sheet offSheet = CrawlJobFixture.register(off);

		LinkCanonicalization on = new LinkCanonicalization();
		on.initialTasks(onSheet);
		LinkCanonicalization plain = new LinkCanonicalization();
		plain.initialTasks(offSheet);
		String url = "http://h.example//a//b?z=1&a=2";
		// With the defaults, double slashes collapse and query parameters are sorted, so
		// //a//b?z=1&a=2 becomes /a/b?a=2&z=1. With both options off the URL comes back unchanged.
		assertEquals("http://h.example/a/b?a=2&z=1", on.canonicalize(url, onSheet));
		assertEquals(url, plain.canonicalize(url, offSheet));
	}
}
