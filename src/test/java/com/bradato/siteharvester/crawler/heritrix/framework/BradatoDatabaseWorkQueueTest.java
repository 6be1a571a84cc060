/*
 * Tests the H2-backed work queue through enqueue, insertItem, peek and dequeue, with each queue in
 * its own database under the temporary folder. The first test overwrites a queued URI and checks
 * that the order and the other rows survive. The second makes the database refuse one row with a
 * CHECK constraint and checks that the failure surfaces as IOException while later URIs stay
 * reachable.
 */
package com.bradato.siteharvester.crawler.heritrix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.net.UURIFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The database-backed frontier queue, driven as the frontier drives it: enqueue, then peek and
 * dequeue until empty.
 */
public class BradatoDatabaseWorkQueueTest {

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	@Test
	public void overwritingAQueuedUriReplacesItsOwnRowAndKeepsTheOthers() throws Exception {
		BradatoDatabaseWorkQueue queue = new BradatoDatabaseWorkQueue("overwrite", scratch.getRoot());
		for (String page : Arrays.asList("a", "b", "c")) {
			queue.enqueue(null, curi(page));
		}
		// Passing true puts b in place of its existing row, so the drain still yields a, b and c
		// once each.
		queue.insertItem(null, curi("b"), true);
		assertEquals(Arrays.asList(uri("a"), uri("b"), uri("c")), drain(queue));
	}

	@Test
	public void aFailedInsertLeavesTheLaterUrisReachable() throws Exception {
		BradatoDatabaseWorkQueue queue = new BradatoDatabaseWorkQueue("failed-insert", scratch.getRoot());
		// Opens a second connection to the queue's database file under workqueues/<name>/db to add
		// a CHECK constraint on table q that rejects exactly the refused URI.
		try (Connection db = DriverManager.getConnection("jdbc:h2:" + new File(scratch.getRoot(), "workqueues/failed-insert/db").getAbsolutePath())) {
			db.createStatement().execute("ALTER TABLE q ADD CHECK (uri <> '" + uri("refused") + "')");
			queue.enqueue(null, curi("a"));
			try {
				queue.enqueue(null, curi("refused"));
				fail("the database refuses the row");
			} catch (IOException expected) {
			}
			queue.enqueue(null, curi("c"));
			assertEquals(Arrays.asList(uri("a"), uri("c")), drain(queue));
		}
	}

	private static List<String> drain(BradatoDatabaseWorkQueue queue) throws IOException {
		List<String> uris = new ArrayList<>();
		// Dequeues each peeked head before peeking again, stops when peek returns null, and then
		// closes the queue.
		for (CrawlURI head = queue.peek(null); head != null; head = queue.peek(null)) {
			uris.add(head.toString());
			queue.dequeue(null, head);
		}
		queue.close();
		return uris;
	}

	private static CrawlURI curi(String page) throws IOException {
		return new CrawlURI(UURIFactory.getInstance(uri(page)));
	}

	private static String uri(String page) {
		return "http://127.0.0.1/" + page + ".html";
	}
}
