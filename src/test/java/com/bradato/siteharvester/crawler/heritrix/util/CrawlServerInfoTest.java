/*
 * Checks how CrawlServerInfo adapts the per-server delay from the fetch statuses passed to
 * recordFinish: the delay doubles on repeated errors, halves otherwise, stays within bounds, and
 * finally becomes -1.
 */
package com.bradato.siteharvester.crawler.heritrix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.net.UURIFactory;
import org.junit.Test;

public class CrawlServerInfoTest {

	private static void finish(CrawlServerInfo info, String uri, int... statuses) throws Exception {
		for (int status : statuses) {
			CrawlURI curi = new CrawlURI(UURIFactory.getInstance(uri));
			curi.setFetchStatus(status);
			info.recordFinish(curi, false);
		}
	}

	@Test
	public void delayGrowsOnRepeatedServerErrorsAndShrinksOnSuccessWithinBounds() throws Exception {
		// Trace: 500 is a first error and keeps 100, and -4 is the second in a row and doubles to
		// 200. 503 would give 400 but is capped at 250, and 404 halves to 125. -2 is a first error
		// again, and 304 halves to 62, which is raised back to 100.
		CrawlServerInfo info = new CrawlServerInfo("h.example:80", 100, 250, 50, null, "c");
		assertEquals(100, info.getDelay());
		finish(info, "http://h.example/", 500);
		assertEquals(100, info.getDelay());
		finish(info, "http://h.example/", -4);
		assertEquals(200, info.getDelay());
		finish(info, "http://h.example/", 503);
		assertEquals(250, info.getDelay());
		// a 404 is no server error: it resets the failure count and halves the delay
		finish(info, "http://h.example/", 404);
		assertEquals(125, info.getDelay());
		assertFalse(info.sawSuccess());
		finish(info, "http://h.example/", -2);
		assertEquals(125, info.getDelay());
		finish(info, "http://h.example/", 304);
		assertEquals(100, info.getDelay());
		assertTrue(info.sawSuccess());
	}

	@Test
	public void consecutiveErrorLimitMakesTheDelayNegativeForGood() throws Exception {
		CrawlServerInfo info = new CrawlServerInfo("h.example:80", 10, 1000, 3, null, "c");
		// a success in between restarts the count
		finish(info, "http://h.example/", 500, -3, 200, 500, 502);
		assertEquals(20, info.getDelay());
		// DNS lookups are not counted at all
		finish(info, "dns:h.example", -2, -2, -2);
		assertEquals(20, info.getDelay());
		// This -2 follows 500 and 502 as the third error in a row, which reaches the limit of 3
		// and turns the delay to -1.
		finish(info, "http://h.example/", -2);
		assertEquals(-1, info.getDelay());
		finish(info, "http://h.example/", 200, 200);
		assertEquals(-1, info.getDelay());
	}
}
