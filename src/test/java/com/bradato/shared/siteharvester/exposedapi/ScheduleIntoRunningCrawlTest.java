package com.bradato.shared.siteharvester.exposedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ConnectorError;
import com.bradato.siteharvester.HostFixture;
import com.bradato.siteharvester.LoopbackSite;

/**
 * URLs scheduled through the context's SiteHarvesterApiImpl bean while SiteHarvesterScanner.start()
 * crawls a loopback site are fetched and fed in that crawl; once the crawl is over they are refused.
 */
public class ScheduleIntoRunningCrawlTest {

	private static final String NAME = "api-schedule-test";

	@Test
	public void scheduledUrlsAreFetchedAndFedInTheRunningCrawlAndRefusedAfterIt() throws Exception {
		SiteHarvesterApiImpl api = HostFixture.context().getBean(SiteHarvesterApiImpl.class);
		try (LoopbackSite site = new LoopbackSite()) {
			AtomicBoolean armed = new AtomicBoolean();
			AtomicReference<Exception> failure = new AtomicReference<>();
			site.page("/", "<html><body><a href='/a.html'>A</a></body></html>");
			site.page("/b.html", "<html><body>b</body></html>");
			site.page("/orphan.html", "<html><body>no link reaches this page</body></html>");
			// While the crawl fetches a.html (so it is running), the server's thread schedules a.html
			// again and a page no link reaches.
			site.handle("/a.html", ex -> {
				if (armed.getAndSet(false)) {
					try {
						api.schedule(NAME, Arrays.asList(site.url("/a.html"), site.url("/orphan.html")));
					} catch (BradatoException e) {
						failure.set(e);
					}
				}
				ex.getResponseHeaders().set("Content-Type", "text/html");
				return "<html><body><a href='/b.html'>B</a></body></html>";
			});

			HostFixture.run(HostFixture.siteScanner(site, "/"), NAME, 0);
			site.requests().clear();
			armed.set(true);
			// Nothing changed since the first crawl: only the scheduled URLs are fed, a.html too.
			List<String> second = HostFixture.run(HostFixture.siteScanner(site, "/"), NAME, 0);
			assertNull(failure.get());
			assertEquals(Arrays.asList(site.url("/a.html"), site.url("/orphan.html")),
					HostFixture.fed(second, "FULL"));
			assertEquals(2, site.requests().stream().filter("/a.html"::equals).count());

			try {
				api.schedule(NAME, Arrays.asList(site.url("/orphan.html")));
				fail("scheduling on a finished crawl should be refused");
			} catch (BradatoException e) {
				assertEquals(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e.getErrorCode());
				assertTrue(e.getMessage(), e.getMessage().contains("is not running"));
			}
		}
	}
}
