/*
 * Drives RssFeedScanner end to end against an in-process HTTP server on the loopback address,
 * which serves a generated RSS 2.0 feed and one HTML page per entry. A FileCrawlerStore in a
 * temporary directory keeps the crawl state between runs. Each test calls run several times under
 * its own connector name, so the runs of one test share that name's store file while separate
 * tests stay apart. The static feed list and page map are restored before each test. The
 * assertions read the lines the DirectMessagePublisher prints (a FEED line per entry sent and a
 * DELETE line per entry removed) and, where needed, the store records or the store file itself.
 */
package com.bradato.siteharvester.rss.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bradato.connector.DirectMessagePublisher;
import com.bradato.crawlerstore.store.CrawlerPageInfo;
import com.bradato.crawlerstore.store.FileCrawlerStore;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the RSS connector as the host does against a local feed of three entries and their pages.
 */
public class RssFeedScannerTest {

	/**
	 * Class-level, so the data and store directories outlive single tests and are deleted once
	 * after the last one.
	 */
	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	/**
	 * Started once for the class on a loopback address and stopped after the last test.
	 */
	private static HttpServer server;
	/**
	 * Holds scheme, host and port, which are known only after start has bound a free port; the
	 * feed links and the expected lines are all built from it.
	 */
	private static String base;
	/** The pages served by path; "/feed.xml" lists the entries in {@link #feed}. A missing path answers 404. */
	private static final Map<String, String> pages = new ConcurrentHashMap<>();
	/**
	 * Entry names in feed order. The list is synchronized because the server reads it while
	 * handling requests and the test thread changes it; feedXml iterates it under its lock.
	 */
	private static final List<String> feed = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Shared by every run of every test; the connector names keep the crawl files apart, for
	 * example rss-test.crawl.
	 */
	private static File storeDir;

	@BeforeClass
	public static void startServer() throws Exception {
		// Points the data directory at the temporary folder before any connector runs.
		System.setProperty("bradato.data.dir", TMP.newFolder("data").getPath());
		storeDir = TMP.newFolder("store");
		// Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The feed is rebuilt on each request, so removing a name from feed takes effect on
			// the next run; any other path is looked up in pages, where null means the page is
			// absent.
			String body = path.equals("/feed.xml") ? feedXml() : pages.get(path);
			byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
			// Paths ending in .xml are typed as RSS and every other path as UTF-8 HTML, which
			// matches how the body is encoded.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/rss+xml" : "text/html; charset=UTF-8");
			// The length sent is the UTF-8 byte count rather than the character count, so pages
			// with non-ASCII text arrive whole.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// Read after start so that the actual bound port is used.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void resetSite() {
		// Tests remove entries and change or remove pages, so each test starts again from entries
		// a, b and c; put overwrites any changed body and restores any removed page.
		feed.clear();
		for (String name : Arrays.asList("a", "b", "c")) {
			feed.add(name);
			pages.put("/" + name + ".html", "<html><head><title>Page " + name + "</title></head><body><p>Body " + name + "</p></body></html>");
		}
	}

	/**
	 * Every item carries the same fixed pubDate, which the scanner reports in UTC ISO form in its
	 * date field; item links are absolute URLs on base.
	 */
	private static String feedXml() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local News</title>")
				.append("<link>").append(base).append("/</link><description>Test feed</description>");
		// Locked so that the test thread cannot change the synchronized list during iteration.
		synchronized (feed) {
			for (String name : feed) {
				xml.append("<item><title>Entry ").append(name).append("</title><link>").append(base).append('/').append(name)
						.append(".html</link><description>About ").append(name)
						.append("</description><pubDate>Mon, 03 Jun 2024 09:00:00 GMT</pubDate></item>");
			}
		}
		return xml.append("</channel></rss>").toString();
	}

	/** Runs the connector once, as the host would, and returns the lines it published. */
	private static List<String> run(String connector, boolean testMode, int deletePageWaitTime) throws Exception {
		// Collects the publisher's output in memory; the PrintStream flushes automatically and
		// writes UTF-8, which matches the decoding below.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new store object for each run points at the shared directory, so state carries from
		// run to run only through what the store persists there.
		FileCrawlerStore store = new FileCrawlerStore();
		store.setDirectory(storeDir);
		RssFeedScanner scanner = new RssFeedScanner();
		scanner.setSeeds(Collections.singletonList(base + "/feed.xml"));
		scanner.setCrawlerStore(store);
		// The wait time is in minutes, as the 60-minute test comment below shows; 0 lets an entry
		// that is gone be deleted in the same run.
		scanner.setdeletePageWaitTime(deletePageWaitTime);
		scanner.setConnectorName(connector);
		scanner.setMessagePublisher(new DirectMessagePublisher(new File(TMP.getRoot(), "content"), new PrintStream(out, true, "UTF-8")));
		// In test mode the store file must stay unchanged, which
		// testModeFeedsAllAndLeavesTheStoreUntouched checks.
		scanner.setInTestMode(testMode);
		// The output is read right after start returns, so the tests rely on start finishing the
		// whole crawl before it returns.
		scanner.start();
		// Writes what the store still holds in memory, so that its file shows the whole run.
		store.setDirectory(storeDir);
		String text = out.toString("UTF-8").trim();
		// \R splits on any line break, so CRLF output still gives one element per published line;
		// empty output gives an empty list rather than a list holding one empty string.
		return text.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(text.split("\\R"));
	}

	@Test
	public void feedsEachEntryOnceAndAChangedPageAgain() throws Exception {
		// First run: all three entries are new and are published in feed order.
		List<String> lines = run("rss-changes", false, 60);
		assertEquals(lines.toString(), 3, lines.size());
		String a = lines.get(0);
		// Each field is searched with a leading space, so for example title= cannot match inside
		// feedtitle=.
		assertTrue(a, a.startsWith("FEED " + base + "/a.html mode=FULL "));
		for (String field : Arrays.asList("title=\"Entry a\"", "uri=" + base + "/a.html", "date=2024-06-03T09:00:00Z", "text=\"About a\"",
				"content=\"Page a Body a\"", "title_s=\"Page a\"", "feedtitle=\"Local News\"", "feeduri=" + base + "/feed.xml")) {
			assertTrue(field + " in " + a, a.contains(" " + field));
		}
		assertTrue(lines.get(2), lines.get(2).startsWith("FEED " + base + "/c.html "));

		// Nothing has changed, so a second run publishes nothing.
		assertEquals(Collections.emptyList(), run("rss-changes", false, 60));

		// Only b's page changes while its feed item stays the same; b alone being sent again shows
		// that change detection looks at the fetched page, not only at the feed.
		pages.put("/b.html", "<html><head><title>Page b</title></head><body><p>Body b, changed</p></body></html>");
		lines = run("rss-changes", false, 60);
		assertEquals(lines.toString(), 1, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("FEED " + base + "/b.html ") && lines.get(0).contains("content=\"Page b Body b, changed\""));
	}

	@Test
	public void deletesAnEntryGoneLongerThanTheWaitTime() throws Exception {
		// Records a, b and c in the store.
		assertEquals(3, run("rss-delete", false, 60).size());
		// c leaves both the feed and the site.
		feed.remove("c");
		pages.remove("/c.html");
		// Recorded less than 60 minutes ago: kept for now.
		assertEquals(Collections.emptyList(), run("rss-delete", false, 60));
		// With a wait time of 0, the same absence now produces a DELETE line.
		assertEquals(Collections.singletonList("DELETE " + base + "/c.html"), run("rss-delete", false, 0));
		FileCrawlerStore store = new FileCrawlerStore();
		store.setDirectory(storeDir);
		// After the delete, c's record is gone from the store, and a further run with wait time 0
		// publishes nothing more.
		assertNull(store.getLastVisit("rss-delete", base + "/c.html", false));
		assertEquals(Collections.emptyList(), run("rss-delete", false, 0));
	}

	@Test
	public void waitsFromTheFirst404OfAnEntryRecordedLongAgo() throws Exception {
		assertEquals(3, run("rss-outage", false, 60).size());
		// c was recorded two hours ago and missing then for a while.
		Date twoHoursAgo = new Date(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
		// Rewrites c's record in the store directly: its crawl start is moved two hours back, and
		// a page-not-found mark two hours old is added.
		FileCrawlerStore store = new FileCrawlerStore();
		store.setDirectory(storeDir);
		CrawlerPageInfo recorded = store.getLastVisit("rss-outage", base + "/c.html", false);
		CrawlerPageInfo aged = recorded.clone();
		aged.setCrawlStart(twoHoursAgo);
		store.recordVisit("rss-outage", recorded, aged);
		store.markAsPageNotFound("rss-outage", base + "/c.html", twoHoursAgo);
		// Calling setDirectory again writes the edited records to the file, as run does.
		store.setDirectory(storeDir);
		// c is still in the feed and still served, so nothing is published despite the old
		// not-found mark.
		assertEquals(Collections.emptyList(), run("rss-outage", false, 60));
		// c stays in the feed, but its page now answers 404.
		pages.remove("/c.html");
		// Unavailable only since this run: kept for now.
		assertEquals(Collections.emptyList(), run("rss-outage", false, 60));
		// With wait time 0 it is deleted; under 60 it was kept, so the wait counts from c's first
		// 404 in these runs, not from the two-hour-old crawl start or mark.
		assertEquals(Collections.singletonList("DELETE " + base + "/c.html"), run("rss-outage", false, 0));
	}

	@Test
	public void testModeFeedsAllAndLeavesTheStoreUntouched() throws Exception {
		// A normal run creates rss-test.crawl.
		assertEquals(3, run("rss-test", false, 60).size());
		File file = new File(storeDir, "rss-test.crawl");
		// The bytes and the timestamp are kept to prove that the test-mode run writes nothing.
		byte[] before = Files.readAllBytes(file.toPath());
		long modified = file.lastModified();
		pages.put("/b.html", "<html><body>changed</body></html>");
		feed.remove("c");
		// Test mode with wait time 0: only a and b are fed, and a is fed although unchanged; c's
		// removal produces no DELETE line.
		List<String> lines = run("rss-test", true, 0);
		assertEquals(lines.toString(), 2, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("FEED " + base + "/a.html "));
		assertArrayEquals(before, Files.readAllBytes(file.toPath()));
		assertEquals(modified, file.lastModified());
		// A crawl the store has never seen gets no file either.
		assertEquals(2, run("rss-test-new", true, 0).size());
		// A new crawl name in test mode leaves no file behind.
		assertFalse(new File(storeDir, "rss-test-new.crawl").exists());
	}
}
