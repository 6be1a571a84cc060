/*
 * Tests SiteHarvesterApiImpl without a crawl: connectors register queues by name, and schedule
 * must put URLs only on the named queue, in order, and refuse an unknown or unregistered connector
 * and a null or empty list with UNKNOWN_CONNECTOR_ERROR.
 */
package com.bradato.shared.siteharvester.exposedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ConnectorError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.Test;

public class SiteHarvesterApiImplTest {

	@Test
	public void schedulesUrlsOnTheConnectorsQueueInOrder() throws Exception {
		SiteHarvesterApiImpl api = new SiteHarvesterApiImpl();
		ArrayBlockingQueue<String> mine = new ArrayBlockingQueue<String>(10);
		ArrayBlockingQueue<String> other = new ArrayBlockingQueue<String>(10);
		api.registerQueueForConnector("mine", mine);
		api.registerQueueForConnector("other", other);
		api.schedule("mine", Arrays.asList("http://a.example/1", "http://a.example/2"));
		// Copying the queue into a list compares its contents head to tail, so both URLs must be
		// present and in the order given.
		assertEquals(Arrays.asList("http://a.example/1", "http://a.example/2"), new ArrayList<String>(mine));
		assertEquals(0, other.size());
	}

	@Test
	public void refusesUnknownConnectorAndMissingUrls() {
		SiteHarvesterApiImpl api = new SiteHarvesterApiImpl();
		ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<String>(10);
		api.registerQueueForConnector("c", queue);
		assertRefused(api, "unknown", Arrays.asList("http://a.example/"));
		assertRefused(api, "c", Collections.<String>emptyList());
		assertRefused(api, "c", null);
		api.unregisterQueueForConnector("c");
		assertRefused(api, "c", Arrays.asList("http://a.example/"));
		// No refused call left anything on the queue, including those made while c was still
		// registered.
		assertEquals(0, queue.size());
	}

	private static void assertRefused(SiteHarvesterApiImpl api, String connector, List<String> urls) {
		try {
			api.schedule(connector, urls);
			// fail throws an AssertionError, not a BradatoException, so the catch below does not
			// swallow it.
			fail("scheduling on " + connector + " " + urls + " should be refused");
		} catch (BradatoException e) {
			assertEquals(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e.getErrorCode());
		}
	}
}
