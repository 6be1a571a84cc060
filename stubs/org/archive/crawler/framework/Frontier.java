/*
 * Stand-in for Heritrix 2.0's Frontier (served by no registry): the crawl's queue of URIs.
 */
package org.archive.crawler.framework;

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
	 * @return the next URI to process, waiting until one is ready
	 */
	CrawlURI next() throws InterruptedException;

	/**
	 * Takes back a URI the processor chain is done with.
	 */
	void finished(CrawlURI uri);
}
