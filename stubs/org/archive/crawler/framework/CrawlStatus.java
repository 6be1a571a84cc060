/*
 * Stand-in for Heritrix 2.0's CrawlStatus (served by no registry): why a crawl ended.
 */
package org.archive.crawler.framework;

/**
 * Why a crawl ended.
 */
public enum CrawlStatus {
	/** Every URI was crawled. */
	FINISHED,
	/** A stop was requested. */
	STOPPED
}
