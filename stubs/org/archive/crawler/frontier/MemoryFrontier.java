/*
 * Stand-in for Heritrix 2.0's MemoryFrontier (served by no registry): a WorkQueueFrontier whose
 * queues live in memory. The in-memory queue is written with the crawl runtime.
 */
package org.archive.crawler.frontier;

import org.archive.crawler.datamodel.CrawlURI;

/**
 * A frontier with in-memory queues.
 */
public class MemoryFrontier extends WorkQueueFrontier {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the in-memory queue for the URI's class key, created on first use
	 */
	@Override
	protected WorkQueue getQueueFor(CrawlURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}
}
