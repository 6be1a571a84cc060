/*
 * Declares the calls through which a crawl talks to a store: job-level start and end, per-URL
 * lookup of the last visit, feeding, redirect recording, marking and deletion, plus counters and
 * descriptions read back. Most calls report failure as a checked BradatoException. Extending
 * Closeable lets an implementation be released with close() or try-with-resources.
 */
package com.bradato.siteharvester.crawler;

import com.bradato.crawlerstore.store.CrawlerIncrementalInfo;
import com.bradato.crawlerstore.store.CrawlerPageInfo;
import com.bradato.crawlerstore.store.Link;
import com.bradato.crawlerstore.store.Redirect;
import com.bradato.model.BradatoException;
import com.bradato.model.document.BradatoDocument;

import java.io.Closeable;
import java.util.List;

import org.archive.crawler.datamodel.CrawlURI;

/**
 * This interface is responsible for handling communication between the crawler and the CrawlerStore.
 * 
 */
public interface CrawlerPersistenceHandler extends Closeable {

    void startCrawl(String jobName) throws BradatoException;

    CrawlerPageInfo getLastVisit(String currentUrl) throws BradatoException;

    void recordRedirect(String currentUrl, String redirectedUrl, Redirect.RedirectType redirectType, CrawlerIncrementalInfo incrementalInfo) throws BradatoException;

    /**
     * One call carries the outlinks, incremental info, lastModified, etag and checksum strings,
     * the parsed BradatoDocument and the raw content bytes for a URL.
     */
    void feed(String currUrl, List<Link> outlinks, CrawlerIncrementalInfo incrementalInfo, String lastModified, String etag, String checksum, BradatoDocument doc, byte[] content) throws BradatoException;

    void markAsSeen(String currUrl) throws BradatoException;

    void endCrawl(boolean stopped) throws BradatoException;

    boolean isStopped();

    void delete(String currentUrl, String checksum, String logMessage) throws BradatoException;

    boolean forceFetchAndRefeed(CrawlURI curi);

    String getAdvancedProcessingPhase();

    String getIncrementalModeDescription();

    long getNumNewPagesIndexed();

    long getNumOldPagesDeleted();
    
}
