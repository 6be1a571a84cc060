/*
 * Stand-in for the Bradato crawler store service's API (the platform is served by no registry):
 * per-crawl incremental records, duplicate groups and link changes.
 */
package com.bradato.crawlerstore.store;

import java.util.Date;
import java.util.List;

import com.bradato.model.BradatoException;

/**
 * The crawler store: per crawl name, one record per page id, duplicate groups keyed by checksum
 * with one primary each, the sets of what changed in the current crawl, and a configuration
 * fingerprint. Implementations are thread-safe.
 */
public interface CrawlerStoreApi {

	/** The phase of a crawl that a document was sent in. */
	enum CrawlPhase {
		content, analysis, delete
	}

	/** Begins a crawl session; the changed sets start empty. */
	void start(String crawlName, Date crawlStart) throws BradatoException;

	/** @return the fingerprint last stored, or null when none is */
	String getConfigurationFingerprint(String crawlName) throws BradatoException;

	/** Stores the fingerprint as given. */
	void updateConfigurationFingerprint(String crawlName, String fingerprint) throws BradatoException;

	/**
	 * @param loadLinkInfo not used by the stand-in: every stored field is always returned
	 * @return a copy of the page's record, or null for a page never recorded
	 */
	CrawlerPageInfo getLastVisit(String crawlName, String uri, boolean loadLinkInfo) throws BradatoException;

	/** Upserts the page's record from current, marks it seen in its crawl and clears a not-found mark. */
	void recordVisit(String crawlName, CrawlerIncrementalInfo previous, CrawlerPageInfo current) throws BradatoException;

	/** Files current's uri under its checksum, leaving the group it was in before. */
	DuplicateInfo recordDuplicates(String crawlName, CrawlerIncrementalInfo previous, CrawlerPageInfo current) throws BradatoException;

	/** Marks a recorded page as seen in the crawl that started at crawlStart, clearing a not-found mark. */
	void markAsSeen(String crawlName, String uri, Date crawlStart) throws BradatoException;

	/** @return the page ids not recorded or marked seen in the crawl that started at crawlStart */
	Iterable<String> getPagesNotSeenSince(String crawlName, Date crawlStart) throws BradatoException;

	/** Records the first time a page was missed; a later call keeps the first date. */
	void markAsPageNotFound(String crawlName, String uri, Date since) throws BradatoException;

	/** Removes the page's record and its outlinks (its duplicate group is left to {@link #deleteDuplicates}). */
	void delete(String crawlName, String uri) throws BradatoException;

	/** Removes the uri from its duplicate group; never null. */
	DuplicateInfo deleteDuplicates(String crawlName, String uri, String checksum) throws BradatoException;

	/** @return the checksums whose duplicate group changed since start */
	Iterable<String> getChecksumsWithChangedInfo(String crawlName) throws BradatoException;

	/** @return a new, mutable list of the group's members, primary first; empty when there are none */
	List<Duplicate> getDuplicates(String crawlName, String checksum) throws BradatoException;

	/** Makes primaryUri the one primary of its group. */
	void setDuplicatePrimary(String crawlName, String checksum, String primaryUri) throws BradatoException;

	/** @return the recorded, non-redirect pages whose inbound links changed since start */
	Iterable<String> getPagesWithChangedLinkInfo(String crawlName) throws BradatoException;

	/** End-of-crawl housekeeping: clears the changed sets and saves. Idempotent. */
	void cleanup(String crawlName) throws BradatoException;

	/** Drops everything stored for the crawl. */
	void reset(String crawlName) throws BradatoException;

	/** @return every page id recorded for the crawl */
	Iterable<String> getCrawlIds(String crawlName) throws BradatoException;
}
