/*
 * Stand-in for the Bradato crawler store's incremental-info type (the platform is served by no
 * registry): what a previous visit tells the crawl about a page.
 */
package com.bradato.crawlerstore.store;

import java.util.Date;

/**
 * The incremental crawl information kept for one page.
 */
public interface CrawlerIncrementalInfo {

	/** @return the page id */
	String getUri();

	/** @return the content checksum last recorded, or null */
	String getChecksum();

	/** @return true when the last visit recorded redirects (the page was not fed) */
	boolean getIsRedirect();

	/** @return null, or the first time the page was missed ({@code markAsPageNotFound}) */
	Date getDeleted();
}
