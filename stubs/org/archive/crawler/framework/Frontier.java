/*
 * Stand-in for Heritrix 2.0's Frontier (served by no registry): the crawl's queue of URIs.
 */
package org.archive.crawler.framework;

import java.io.IOException;

import org.archive.crawler.datamodel.CrawlURI;

/**
 * Holds the URIs to crawl and hands them out to the crawl threads.
 */
public interface Frontier {

	/**
	 * Adds a URI unless it was already seen (a forced fetch is always added). Thread-safe.
	 */
	void schedule(CrawlURI uri);

	/**
	 * @return the next URI to process, waiting until one is ready; null once the crawl is over
	 *         (nothing queued and nothing in process) or {@link #terminate} was called
	 */
	CrawlURI next() throws InterruptedException;

	/**
	 * Takes back a URI the processor chain is done with.
	 */
	void finished(CrawlURI uri);

	/**
	 * Stops handing out URIs: waiting and later calls of {@link #next} return null. Does not block.
	 */
	void terminate();

	/**
	 * Releases the queues at the end of the job; nothing is scheduled after this.
	 */
	void close() throws IOException;
}
