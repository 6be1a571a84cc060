package com.bradato.siteharvester.crawler;

import com.bradato.connector.DirectMessagePublisher;
import com.bradato.connector.MessagePublisher;
import com.bradato.crawlerstore.store.CrawlDuplicatesUtil;
import com.bradato.crawlerstore.store.CrawlerIncrementalInfo;
import com.bradato.crawlerstore.store.CrawlerPageInfo;
import com.bradato.crawlerstore.store.CrawlerStoreApi;
import com.bradato.crawlerstore.store.Duplicate;
import com.bradato.crawlerstore.store.DuplicateInfo;
import com.bradato.crawlerstore.store.Link;
import com.bradato.crawlerstore.store.Redirect;
import com.bradato.model.BradatoException;
import com.bradato.model.ContentPointer;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.document.DocumentMode;
import com.bradato.model.error.ConnectorError;
import com.bradato.siteharvester.crawler.heritrix.framework.ParallelSurtAuthorityQueueAssignmentPolicy;
import com.bradato.siteharvester.crawler.heritrix.processor.crawlerstore.CrawlerStoreProcessorUtils;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;
import com.bradato.util.stream.ByteArrayInputStreamBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;
import org.archive.crawler.datamodel.CrawlURI;

/**
 * The BradatoCrawlerPersistenceHandler is the implementation that uses a crawler store as a back end for
 * incremental crawl book-keeping information and uses feeds and message publishers for all information retrieved from
 * pages and for any additional processing that it needs to do.
 */
public class BradatoCrawlerPersistenceHandler implements CrawlerPersistenceHandler {
    private static BradatoLogger log = BradatoLogger.getLogger(BradatoCrawlerPersistenceHandler.class);
    private MessagePublisher messagePublisher;
    private CrawlerStoreApi crawlStore;
    private String crawlName;
    private Date startTime;
    /**
     * Negative disables deleting unseen pages, and 0 deletes them on the first crawl they are
     * missed. The unit comes from deletedPageUnit.
     */
    private int deletedPageDelay = -1;
    private int deletedPageUnit = Calendar.DATE;
    private volatile boolean isStopped;
    private boolean configChanged;
    /**
     * Collects the ids of documents updated in the duplicate phase, so the link phase does not
     * send them again.
     */
    private transient Set<String> updatedDocs = new HashSet<>();
    private int previousConfigurationChecksum = 0;
    private int configurationChecksum = 0;
    /**
     * Both generations start at 1, so without a stored fingerprint they compare equal and no
     * forced refeed happens.
     */
    private int previousFeedGeneration = 1;
    private int feedGeneration = 1;
    private int waitForCompletionTimeout = -1;

    // Statistics
    private String advancedProcessingPhase = null;
    private long numOldPagesDeleted;
    private long numDuplicateUpdatesSent;
    private long numLinkCardinalityUpdatesSent;
    private String incrementalModeDescription = "Initial Run";
    private long numNewPagesIndexed;

    @Override
    public void startCrawl(String crawlNameStr) throws BradatoException {
        crawlName = crawlNameStr;
        startTime = new Date();
        isStopped = false;
        if (crawlStore != null) {
            crawlStore.start(crawlName, startTime);
        }
        log.info("Phase (1 of 5) Starting HTTP Fetch phase for crawl %s with start %s (%d)", crawlName, startTime, startTime.getTime());

        // This must run before the feed generation comparison below, because it loads
        // previousFeedGeneration from the stored fingerprint. setConfigurationFingerprint must
        // also have been called before startCrawl, or the comparison uses the defaults.
        int crawlIterationInfo = getCrawlIterationInfo();
        // Only a result of 2 (checksum mismatch, or a store error) counts as a changed
        // configuration. getLastVisit then drops If-Modified-Since and ETag values, so every page
        // is fully refetched.
        configChanged = (crawlIterationInfo > 1);

        if (previousFeedGeneration != feedGeneration) {
            incrementalModeDescription = "Incremental Run with New Feed Generation";
            log.info("The full feed generation for crawl %s changed from %d to %d, so re-crawling and re-feeding pages as if from scratch.",
                    crawlName, previousFeedGeneration, feedGeneration);
        } else if(crawlIterationInfo == 2) {
            incrementalModeDescription = "Incremental Run with Modified Configuration";
            log.info("The configuration for crawl %s changed, so the HTTP If-Modified-Since optimization will not be used for this crawl to prevent incorrect link handling.",
                    crawlName);
        } else if(crawlIterationInfo == 1) {
            incrementalModeDescription = "Incremental Run";
            log.info("The configuration for crawl %s has not changed, so full incremental handling is enabled.",
                    crawlName);
        } else {
            incrementalModeDescription = "Initial Run";
            log.info("No previous incremental information has been found for crawl %s, so this is either the "
                    + "first run or the crawler store was reset.",
                    crawlName);

        }

        // The default of -1 is passed on unchanged to waitForCompletion.
        if (waitForCompletionTimeout != -1) {
            log.info("Advanced processing waitForCompletionTimeout is set to %d", waitForCompletionTimeout);
        }

    }

    /**
     * Returns information on whether this is the first crawl ("0"), subsequent crawl with a configuration fingerprint match ("1"),
     * or a subsequent crawl with a configuration fingerprint mismatch ("2").
     * @return above
     */
    private int getCrawlIterationInfo() {
        if (crawlStore == null) {
            return 0;
        }
        try {
            String fingerprint = crawlStore.getConfigurationFingerprint(crawlName);

            if(fingerprint != null) {
                // The stored fingerprint is "<checksum> <generation>", for example "12345 3". A
                // value with only one token leaves previousFeedGeneration at its default of 1.
                String[] split = fingerprint.split(" ");
                if(split.length >= 1) {
                    previousConfigurationChecksum = Integer.parseInt(split[0]);
                }
                if(split.length >= 2) {
                    previousFeedGeneration = Integer.parseInt(split[1]);
                }
            }
            // The new fingerprint is written during startCrawl. A crawl that stops early has
            // therefore already replaced the previous fingerprint.
            if(previousConfigurationChecksum != configurationChecksum || previousFeedGeneration != feedGeneration) {
                /*
                 * Configuration fingerprint has changed or is new, so update it in the crawl store.
                 */
                crawlStore.updateConfigurationFingerprint(crawlName, Integer.toString(configurationChecksum) + " " + Integer.toString(feedGeneration));
            }
            // A previous checksum of 0 means no fingerprint was stored, so it is treated as the
            // first run. This holds even when a feed generation was read.
            if (previousConfigurationChecksum == 0) {
                return 0;
            } else if (previousConfigurationChecksum != configurationChecksum) {
                return 2;
            }
            return 1;
        } catch (BradatoException e) {
            log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e,
                    "Error determining if the configuration has changed so assuming it has."
            );
            // On a store error the configuration is treated as changed. Pages are then refetched
            // without conditional headers instead of risking stale link data.
            return 2;
        }
    }

    @Override
    public void endCrawl(boolean stopped) throws BradatoException {
        log.info("Phase (1 of 5) Finished HTTP Fetch phase for crawl %s %s", crawlName, stopped ? "- crawl was stopped" : "");

        if (crawlStore == null) {
            log.info("Phase (2 through 4) Skipped because no crawler store was configured for crawl %s", crawlName);
        } else {

            // A stopped crawl skips the deletes, the duplicate and link updates, and the store
            // cleanup. Pages not reached in a partial crawl are therefore never treated as gone.
            if (!stopped) {
                advancedProcessingPhase = "Deleting Old Pages";
                log.info("Phase (2 of 5) Starting %s phase for crawl %s", advancedProcessingPhase, crawlName);
                numOldPagesDeleted = deleteOldPages();
                log.info("Phase (2 of 5) Waiting in %s phase for all messages to be indexed for crawl %s", advancedProcessingPhase, crawlName);
                advancedProcessingPhase += " (wfc)";
                // Each phase waits for all of its messages to be indexed before the next phase
                // starts. Without the wait, later updates could reach the index before the deletes
                // or primary changes they depend on.
                messagePublisher.waitForCompletion(waitForCompletionTimeout);
                log.info("Phase (2 of 5) Finished %s phase for crawl %s", advancedProcessingPhase, crawlName);

                advancedProcessingPhase = "Updating Duplicates";
                log.info("Phase (3 of 5) Starting %s phase for crawl %s", advancedProcessingPhase, crawlName);
                numDuplicateUpdatesSent = sendDuplicatePrimaryUpdates();
                log.info("Phase (3 of 5) Waiting in %s phase for all messages to be indexed for crawl %s", advancedProcessingPhase, crawlName);
                advancedProcessingPhase += " (wfc)";
                messagePublisher.waitForCompletion(waitForCompletionTimeout);
                log.info("Phase (3 of 5) Finished %s phase for crawl %s", advancedProcessingPhase, crawlName);

                advancedProcessingPhase = "Updating Link Cardinality";
                log.info("Phase (4 of 5) Starting %s phase for crawl %s", advancedProcessingPhase, crawlName);
                numLinkCardinalityUpdatesSent = sendPageUpdates();
                log.info("Phase (4 of 5) Waiting in %s phase for all messages to be indexed for crawl %s", advancedProcessingPhase, crawlName);
                advancedProcessingPhase += " (wfc)";
                messagePublisher.waitForCompletion(waitForCompletionTimeout);
                log.info("Phase (4 of 5) Finished %s phase for crawl %s", advancedProcessingPhase, crawlName);

                advancedProcessingPhase = "Cleanup";
                log.info("Phase (5 of 5) Starting %s phase for crawl %s", advancedProcessingPhase, crawlName);
                cleanupCrawlStore();
                log.info("Phase (5 of 5) Finished %s phase for crawl %s", advancedProcessingPhase, crawlName);
            } else {
                log.info("Phase (2 through 4) Skipped because the crawl was manually stopped for crawl %s", crawlName);
            }
        }

        log.info("Phase (5 of 5) End of crawl %s with start %s (%d)", crawlName, startTime, startTime.getTime());
    }

    /**
     * This call allows the crawler store implementation to do any cleanup or shutdown it would like to do at the end of the crawl, such as removing
     * or marking previous incremental information that is no longer needed.
     * 
     * @throws BradatoException  if an error occurs during cleanup.
     */
    private void cleanupCrawlStore() throws BradatoException {
        log.debug("Cleaning up crawl store");
        crawlStore.cleanup(crawlName);
    }

    /**
     * This method gets the list of all checksums that have groups of duplicate uris where the primary uri or one of the duplicates has changed and it does
     * processing on those checksums to update the index appropriately.  It gets the full list of duplicates for that checksum and then selects and marks
     * the primary uri - note that the primary uri may change between crawls and that is why the entire list must be supplied in the index along with the
     * primary uri.
     *
     * For each duplicate in the list found feed an Bradato doc to update the duplicates field with the entire list and to indicate whether it is a primary
     * uri or a duplicate url.
     *
     * @throws BradatoException from any lower layer calls
     */
    private long sendDuplicatePrimaryUpdates() throws BradatoException {
        long numPages = 0;
        long lastLoggedChunk = 0;
        long logChunkSize = 1000;

        Iterator<String> checksumIterator = crawlStore.getChecksumsWithChangedInfo(crawlName).iterator();

        while (checksumIterator.hasNext()) {
            String checksum = checksumIterator.next();
            List<Duplicate> duplicates = crawlStore.getDuplicates(crawlName, checksum);
            // A checksum whose group is now empty has nothing to update, so it is skipped.
            if (duplicates.size() == 0) {
                continue;
            }
            Duplicate primary = choosePrimaryUri(duplicates);
            // The chosen primary is stored before the update documents are built, so the store and
            // the index agree on it.
            crawlStore.setDuplicatePrimary(crawlName, checksum, primary.getUri());
            List<BradatoDocument> docs = handlePrimaryDuplicateUpdates(CrawlDuplicatesUtil.toStringList(duplicates));
            addDocsUpdated(docs);
            feedDuplicatePrimaryUpdateGroup(docs, 5000);
            numPages += docs.size();
            // Logs once each time the running total crosses a multiple of logChunkSize. For
            // example, going from 990 to 1020 logs "1000" once.
            long thisLoggedChunk = numPages / logChunkSize;
            if (thisLoggedChunk > lastLoggedChunk){
                log.info("sent %d messages so far for duplicate primary handling", thisLoggedChunk * logChunkSize);
                lastLoggedChunk = thisLoggedChunk;
            }
        }

        log.info("%d messages sent for duplicate primary handling", numPages);
        return numPages;


    }

    private void addDocsUpdated(List<BradatoDocument> docs) {
        for(BradatoDocument doc:docs){
            updatedDocs.add(doc.getId());
        }
    }

    /**
     * Feeds the documents making up a list of de-duped page/urls (in de-dup group) to be updated in the index. Breaks down large lists of de-dups into chunks,
     * waiting for the first chunk to be indexed before sending the rest.
     * @param docs the de-duped above
     * @param maxDocsInGroup the maximum number of documents fed in one chunk.
     * @throws BradatoException if an error occurs.
     */
    private void feedDuplicatePrimaryUpdateGroup(List<BradatoDocument> docs, int maxDocsInGroup) throws BradatoException {

        // Only lists longer than maxDocsInGroup reach the warning, so get(1) and get(2) always
        // exist here. With 12000 docs and a limit of 5000 the chunks are [0,5000), [5000,10000)
        // and [10000,12000).
        if (docs.size() > maxDocsInGroup) {
            String primaryUrl = docs.get(0).getId();
            log.warn(ConnectorError.CONFIGURATION_WARNING, "Splitting de-dup updates for page %s into multiple chunks because it has a large number (%d) of duplicates like %s and %s",
                    primaryUrl, docs.size(), docs.get(1).getId(), docs.get(2).getId());

            int start = 0;
            int endExclusive = Math.min(docs.size(), maxDocsInGroup);
            do {
                feedGroup(docs.subList(start, endExclusive));
                // The wait happens only after the first chunk. That chunk holds the primary with
                // the full duplicates list, so it is indexed before the thousands of skip-index
                // updates that follow.
                if(start == 0) {
                    log.info("Waiting for first chunk of de-dup list to be indexed for page %s", primaryUrl);
                    messagePublisher.waitForCompletion(waitForCompletionTimeout);
                    log.info("First chunk of de-dup list was indexed for page %s", primaryUrl);
                }
                start = endExclusive;
                endExclusive = Math.min(docs.size(), endExclusive + maxDocsInGroup);
            } while (start < docs.size());
            log.info("Last chunk of de-dup list was sent for page %s", primaryUrl);
        } else {
            feedGroup(docs);
        }

    }

    /**
     * Updates link information of pages.
     */
    private long sendPageUpdates() throws BradatoException {
        long numPages = 0;
        long logChunkSize = 10000;
        long lastLoggedChunk = 0;

        Iterator<String> pageUpdateIterator = crawlStore.getPagesWithChangedLinkInfo(crawlName).iterator();

        while (pageUpdateIterator.hasNext()) {
            String url = pageUpdateIterator.next();
            // Pages already fed in the duplicate phase are skipped, since that phase already sent
            // a partial update for them.
            if (!updatedDocs.contains(url)){  //  don't update if current session has updated already.
                List<BradatoDocument> list = Arrays.asList(handleLinkUpdate(url));
                feedGroup(list);
                numPages += list.size();
                long thisLoggedChunk = numPages / logChunkSize;
                if (thisLoggedChunk > lastLoggedChunk){
                    log.info("sent %d messages so far for link cardinality updates", thisLoggedChunk * logChunkSize);
                    lastLoggedChunk = thisLoggedChunk;
                }
            }
        }

        log.info("%d messages sent for link cardinality updates", numPages);
        return numPages;
    }

    /**
     * Builds the partial update documents for a group of duplicate uris.  The first (primary) document gets the full duplication list and is
     * indexed; every other document lists only its own uri and is skipped in the index.
     *
     * @param primaryAndDuplicates  begins with the new primary uri followed by all the duplicates (including the new primary uri).
     * @return the update documents, one per uri.
     * @throws BradatoException from any lower layer invocations.
     */
    private List<BradatoDocument> handlePrimaryDuplicateUpdates(List<String>  primaryAndDuplicates) throws BradatoException {

        log.trace("Sending update for: %s", primaryAndDuplicates.get(0));
        List<BradatoDocument> docList = new ArrayList<>();
        int i = -1;
        for(   String url:primaryAndDuplicates){
            i++;

        BradatoDocument doc = new BradatoDocument(url);
        doc.setMode(DocumentMode.PARTIAL);
            CrawlerStoreProcessorUtils.setCrawlerStoreExpectedDocFields(doc, crawlName,
                    CrawlerStoreApi.CrawlPhase.analysis,
        url);


        // Index 0 is the primary only because choosePrimaryUri sorted the list before toStringList
        // was called. Reordering those calls would give the full duplicates list, and the indexed
        // flag, to the wrong page.
        if (i == 0){
            doc.setField("duplicates", primaryAndDuplicates);
            doc.setField("docstore_skip_index", "false");
        } else {
            doc.setField("duplicates", Arrays.asList(url));
            doc.setField("docstore_skip_index", "true");
        }

        docList.add(doc);
    }

    return docList;


}

    /**
     * Builds an Bradato doc limited to link updates for a page with a changed link cardinality.
     * @param url to send the update to.
     * @throws BradatoException from a lower layer call.
     */
    private BradatoDocument handleLinkUpdate(String url) throws BradatoException {
        log.trace("Sending link update for: %s", url);

        BradatoDocument doc = new BradatoDocument(url);
        doc.setMode(DocumentMode.PARTIAL);
        CrawlerStoreProcessorUtils.setCrawlerStoreExpectedDocFields(doc, crawlName,
                CrawlerStoreApi.CrawlPhase.analysis,
                url);
        return doc;
    }

    /**
     * Deletes pages in the index that have not been seen for too long according to the deletedPageDelay configuration, if it is set.
     * @throws BradatoException from any lower layer invocations
     */
    private long deleteOldPages() throws BradatoException {

        // A negative delay, including the default of -1, disables deletion entirely.
        if(deletedPageDelay < 0){
            log.info("Not deleting pages not seen because deletedPageDelay=%d for crawl %s", deletedPageDelay, crawlName);
            return 0;
        } else {
            long numPages = 0;
            // With a delay of 0 the cutoff is the crawl start itself. Otherwise the delay is
            // subtracted; for "2d" the cutoff is two days before this crawl's start.
            Date deleteTime = (deletedPageDelay == 0) ? startTime : subtractDeletedPageDelay(startTime);

            log.info("Resolving deletes with deletedPageDelay=%s for any unseen pages older than %s for crawl %s", getDeletedPageDelayAsString(), deleteTime, crawlName);

            // Every page unseen this crawl is returned. The delay is applied per page below, using
            // the time the page was first missed.
            Iterator<String> delIt = crawlStore.getPagesNotSeenSince(crawlName, startTime).iterator();
            while (delIt.hasNext()) {
                String url = delIt.next();
                boolean doDelete = false;
                String delmsg = null;
                CrawlerIncrementalInfo lastVisit = crawlStore.getLastVisit(crawlName, url, false);
                /*
                 * Check if we should delete because there is no delay or because we changed
                 * the feed generation, otherwise check if this is the first time we did not see the
                 * page or if it has been too long since we did not see it.
                 */
                if(deletedPageDelay == 0) {
                    delmsg = String.format(
                            "Deleting page from index because it wasn't seen this crawl and deletePageDelay=0: %s", url);
                    doDelete = true;
                }
                else if(feedGeneration != previousFeedGeneration) {
                    delmsg = String.format(
                            "Deleting page from index because the feed generation changed from %d to %d: %s", previousFeedGeneration, feedGeneration, url);
                    doDelete = true;
                }
                else {
                    // The first miss only records startTime as the not-found time and keeps the
                    // page. A later crawl deletes it once that recorded time falls before the
                    // cutoff.
                    Date deleted = lastVisit.getDeleted();
                    if (deleted == null) {
                        log.info(
                                "Page was not seen this crawl for the first time and deletedPageDelay=%s, so marking it not found but leaving it: %s",
                                getDeletedPageDelayAsString(), url);
                        crawlStore.markAsPageNotFound(crawlName, url, startTime);
                    } else if (deleted.before(deleteTime)) {
                        delmsg = String.format("Deleting page from index because it was first not seen %s, "
                                + "longer than deletedPageDelay=%s: %s", deleted,
                                getDeletedPageDelayAsString(), url);
                        doDelete = true;
                    } else {
                        log.info("Not deleting page from index because it was first not seen %s, "
                                + "which is not longer than deletedPageDelay=%s: %s",
                                deleted, getDeletedPageDelayAsString(), url);
                    }
                }
                if(doDelete) {
                    doDelete(url, lastVisit.getChecksum(), delmsg);
                    numPages++;
                }
            }

            log.info("%d deletes sent for potential cleanup of old pages in the index", numPages);
            return numPages;
        }
    }

    private void doDelete(String url, String checksum, String delmsg) throws BradatoException {
        List<BradatoDocument> docsToFeed = new ArrayList<>();

            BradatoDocument doc = new BradatoDocument(url);
            doc.setMode(DocumentMode.DELETE);
            CrawlerStoreProcessorUtils
            .setCrawlerStoreExpectedDocFields(doc, crawlName,
                    CrawlerStoreApi.CrawlPhase.delete, url);
            docsToFeed.add(doc);

            crawlStore.delete(crawlName, url);
            // Removing a page can change the primary of its duplicate group. When other duplicates
            // remain, an update for the new primary is fed in the same call as the delete.
            DuplicateInfo dupInfo = crawlStore.deleteDuplicates(crawlName, url, checksum);

        if (dupInfo.getOtherDuplicates() != null) {
            BradatoDocument newdoc = handlePrimaryChange(dupInfo.getOtherChecksum(),
                dupInfo.getOtherDuplicates());
            docsToFeed.add(newdoc);
        }

        feedGroup(docsToFeed);

        log.info(delmsg);
    }

    @Override
    public void delete(String url, String checksum, String logMessage) throws BradatoException {
        doDelete(url, checksum, logMessage);
    }



    private Date subtractDeletedPageDelay(Date time){
        switch(deletedPageUnit){
            case Calendar.HOUR: return DateUtils.addHours(time, -deletedPageDelay);
            case Calendar.MINUTE: return DateUtils.addMinutes(time, -deletedPageDelay);
            case Calendar.SECOND: return DateUtils.addSeconds(time, -deletedPageDelay);
            // The default branch covers Calendar.DATE, the unit set for both the "d" suffix and
            // bare numbers.
            default: return DateUtils.addDays(time, -deletedPageDelay);
        }
    }

    private String getDeletedPageDelayAsString(){
        switch(deletedPageUnit){
            case Calendar.HOUR: return deletedPageDelay + " hours";
            case Calendar.MINUTE: return deletedPageDelay + " minutes";
            case Calendar.SECOND: return deletedPageDelay + " seconds";
            default: return deletedPageDelay + " days";
        }
    }

    @Override
    public void close() throws IOException {
        if (crawlStore != null) {
            try {
                // Cleanup also runs on close, so a stopped crawl that skipped phase 5 still gets
                // it.
                crawlStore.cleanup(crawlName);
            } catch (BradatoException e) {
                log.error(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Error during crawl store cleanup");
            }
        }
    }
    public void setMessagePublisher(MessagePublisher publisher) {
        this.messagePublisher = publisher;
    }

    @Override
    public synchronized void feed(String url,
            List<Link> outlinks,
            CrawlerIncrementalInfo previousCrawlInfo,
            String lastModifiedValue,
            String etagValue,
            String checksum,
            BradatoDocument doc,
            byte[] contentBytes) throws BradatoException {

            // The content is stored under the url first, and the returned pointer goes in the
            // document instead of the raw bytes.
            ContentPointer cp = messagePublisher.put(url, new ByteArrayInputStreamBuilder(contentBytes));
            doc.setField("bytes", cp);
            doc.setField("checksum", checksum);

            log.trace("Feeding %s with previousCrawlInfo found %b and Last-Modified response %s and ETag response %s", url, previousCrawlInfo != null,
                    lastModifiedValue, etagValue);
            boolean skipDuplicate = false;
        try {
            List<BradatoDocument> docsToFeed = new ArrayList<>();
            docsToFeed.add(doc);

            if (crawlStore != null) {
                CrawlerPageInfo pi = new CrawlerPageInfo();
                pi.setCrawlStart(startTime);
                pi.setUri(url);
                pi.setOutlinks(outlinks);
                pi.setChecksum(checksum);
                if (lastModifiedValue != null) {
                    pi.setIfModifiedSince(lastModifiedValue);
                }

                if (etagValue != null) {
                    pi.setIfNoneMatch(etagValue);
                }

                // The visit is recorded before the duplicates, in the same order used by
                // recordRedirect.
                crawlStore.recordVisit(crawlName, previousCrawlInfo, pi);
                DuplicateInfo dupInfo = crawlStore.recordDuplicates(crawlName, previousCrawlInfo, pi);

                // Only the primary of its duplicate group is indexed, carrying the full duplicates
                // list. Every other copy is stored with skip-index and lists only its own uri.
                if (shouldIndex(dupInfo.getDuplicates(), pi.getUri())) {
                    doc.setField("docstore_skip_index", "false");
                    doc.setField("duplicates", CrawlDuplicatesUtil.toStringList(dupInfo.getDuplicates()));
                } else {
                    doc.setField("docstore_skip_index", "true");
                    doc.setField("duplicates", Arrays.asList(pi.getUri()));
                    skipDuplicate = true;
                }

                // Recording this visit can move the page out of another checksum group. The
                // primary of that old group then gets its duplicates list refreshed.
                if (dupInfo.getOtherDuplicates() != null) {
                    BradatoDocument newdoc = handlePrimaryChange(dupInfo.getOtherChecksum(), dupInfo.getOtherDuplicates());
                    docsToFeed.add(newdoc);
                }
            }

            // Counts only pages with no previous visit that will actually be indexed. Duplicates
            // that are skipped are not counted.
            if (previousCrawlInfo == null && !skipDuplicate) {
                numNewPagesIndexed++;
            }

            feedGroup(docsToFeed);
        } catch (BradatoException e) {
            // A stopped crawl is remembered here so that isStopped reports it, and the exception
            // is still rethrown to the caller.
            if (e.getErrorCode() == ConnectorError.CRAWL_STOPPED) {
                isStopped = true;
            }
            throw e;
        }

    }

    private boolean shouldIndex(List<Duplicate> duplicates, String uri) {
        for(Duplicate dup : duplicates) {
            if(dup.getUri().equals(uri)) {
                return dup.getIsPrimary();
            }
        }
        // A uri missing from its own duplicates list is treated as not primary, so it is stored
        // but skipped in the index.
        return false;
    }

    /**
     *
     * @param checksum  if necessary
     * @param duplicates this is the full list of all uris that contain the same checksum and is in the database (not necessarily the current duplicates that were de-duplicated!)
     * @return  Bradato doc that updates the primary uri with the full duplicates list
     * @throws BradatoException   if problem occurs performing the algorithm for de-duplication.
     */
    private BradatoDocument handlePrimaryChange( String checksum, List<Duplicate> duplicates) throws BradatoException {
        // builds an update of the new primary so that the duplicates list can be entered in the docstore.
        Duplicate primary = CrawlDuplicatesUtil.getPrimary(duplicates);
        // The update goes to the current primary of the remaining group. It only replaces the
        // duplicates field, without changing the indexing flag.
        BradatoDocument newPrimaryDoc = new BradatoDocument(primary.getUri());
        newPrimaryDoc.setMode(DocumentMode.PARTIAL);
        newPrimaryDoc.setField("duplicates", CrawlDuplicatesUtil.toStringList(duplicates));
        CrawlerStoreProcessorUtils
                .setCrawlerStoreExpectedDocFields(newPrimaryDoc, crawlName,
                        CrawlerStoreApi.CrawlPhase.analysis,
                        primary.getUri());
        return newPrimaryDoc;

     }

    /***
     * used to feed the group.
     * @param docs to feed.

     * @throws BradatoException from messaging layer.
     */
    private void feedGroup(List<BradatoDocument> docs) throws BradatoException {
        // All documents in the list are sent in one feed call. A delete and the matching primary
        // update therefore travel together.
        messagePublisher.feed(docs.toArray(new BradatoDocument[]{}));

    }



    /**
     * Selects the "lowest" uri out of the list passed.
     * The "lowest" by: the fewest number of /'s in the path (including the starting slash at root) if the paths are different.
     * Otherwise, the shortest uri String is considered lowest.  delegated to the PrimaryUriComparator.
     * If another method for choosing the primary uri is preferred, implement this method to suit the needs.  Note that the primary url could change each crawl.
     *
     * @param dupUris - the clusters uris that are duplicates for a checksum.
     * @return the one uri that should be marked as the distinct primary url for this group of uris,
     */
    private Duplicate choosePrimaryUri(List<Duplicate> dupUris) {
        // Sorts the caller's list in place, so after this call the list passed in begins with the
        // chosen primary. sendDuplicatePrimaryUpdates depends on that order when it builds the
        // update documents from the same list.
        Collections.sort(dupUris, new PrimaryUriComparator());
        return dupUris.get(0);
    }

    /**
     * used to choose a primary uri algorithmically.   Lowest uri is chosen based on the fewest number of /'s in the path
     * if the paths differ or then the shorted uri by length in Strings
     * (doesn't consider query parameters)
     */
    public static class PrimaryUriComparator implements Comparator<Duplicate>{

        @Override
        public int compare(Duplicate dup1, Duplicate dup2) {
            String uri1 = dup1.getUri();
            String uri2 = dup2.getUri();
            URI u1 = null;
            URI u2 = null;
            try {
                u1 = new URI(uri1);
                u2 = new URI(uri2);
            } catch (URISyntaxException ex){
                log.ignoreException(ex);
            }

            if (u1 != null && u2 != null){
                String p1 = u1.getPath();
                String p2 = u2.getPath();
                // if paths aren't equal then base on the + of /'s in the path.
                int comp = Integer.compare(slashCount(p1), slashCount(p2));
                if (comp != 0 ){
                    return comp;
                }

            }
            // base on the shortest of both the full uri if paths are equal or at least one isn't legal so considered lowest
            return Integer.compare(uri1.length(), uri2.length());
        }


        private int slashCount(String s){
           int cnt = 0;
           for (int i = 0; i < s.length(); i++){
               if (s.charAt(i) == '/'){
                   cnt++;
               }
           }
            return cnt;
        }
    }

    /**
     * Marks a uri as being seen with the given time
     * @param url the uri.
     */
    @Override
    public void markAsSeen(String url) throws BradatoException {
        log.trace("mark as seen %s", url);
        if (crawlStore != null) {
            crawlStore.markAsSeen(crawlName, url, startTime);
        }
    }

    /**
     * Records a redirect from a source url to a destination url
     */
    @Override
    public void recordRedirect(String sourceUrl, String destUrl, Redirect.RedirectType redirectType, CrawlerIncrementalInfo prevInfo) throws BradatoException {
        log.debug("Redirect seen from [%s] to [%s] of type %s", sourceUrl, destUrl, redirectType.name());
        if(crawlStore != null) {
            CrawlerPageInfo pi = new CrawlerPageInfo();
            pi.setCrawlStart(startTime);
            pi.setUri(sourceUrl);
            List<Redirect> redirects = new ArrayList<>();
            Redirect r = new Redirect(sourceUrl, destUrl, redirectType);
            redirects.add(r);
            pi.setRedirects(redirects);

            crawlStore.recordVisit(crawlName, prevInfo, pi);
            if (prevInfo != null){
                // A previous visit that was not a redirect means the page had been fed to the
                // index. Its document and its duplicate entry must be removed now that it
                // redirects.
                if (!prevInfo.getIsRedirect()){

                    log.trace("Deleting doc %s from index because it was originally fed into the index but is now a redirect", sourceUrl);
                    DuplicateInfo dupInfo = crawlStore.deleteDuplicates(crawlName, prevInfo.getUri(), prevInfo.getChecksum());
                    List<BradatoDocument> docsToFeed = new ArrayList<>();

                    BradatoDocument doc = new BradatoDocument(prevInfo.getUri());
                    doc.setMode(DocumentMode.DELETE);
                    CrawlerStoreProcessorUtils.setCrawlerStoreExpectedDocFields(doc, crawlName, CrawlerStoreApi.CrawlPhase.delete, prevInfo.getUri());

                    docsToFeed.add(doc);

                    if (dupInfo.getOtherDuplicates() != null) {
                        BradatoDocument newdoc = handlePrimaryChange(dupInfo.getOtherChecksum(), dupInfo.getOtherDuplicates());
                        docsToFeed.add(newdoc);
                    }

                    feedGroup(docsToFeed);

                }
            }
        }

    }

    @Override
    public boolean isStopped() {
        // A stopped direct message publisher marks this handler as stopped too
        if (messagePublisher instanceof DirectMessagePublisher && messagePublisher.isStopped()) {
            isStopped = true;
        }
        return isStopped;
    }

    public void setCrawlerStore(CrawlerStoreApi crawlerStore){
        crawlStore = crawlerStore;
    }


    public void setDeletedPageDelay(String delPageDelayDuration) {
        if (StringUtils.isBlank(delPageDelayDuration)){
            // A blank value is rejected here. Text that is not a number before the suffix makes
            // Integer.parseInt throw NumberFormatException.
            throw new IllegalArgumentException("invalid blank deleted page delay duration specified");
        }

        // Accepted forms are a number followed by s, m, h or d, or a bare number meaning days.
        // "90m" is 90 minutes, not months, and "3" is three days.
        delPageDelayDuration = delPageDelayDuration.trim();
        int length = delPageDelayDuration.length();

        if (delPageDelayDuration.endsWith("s")){
            deletedPageUnit = Calendar.SECOND;
            deletedPageDelay = Integer.parseInt(delPageDelayDuration.substring(0, length -1));

        } else if (delPageDelayDuration.endsWith("m")){
            deletedPageUnit = Calendar.MINUTE;
            deletedPageDelay = Integer.parseInt(delPageDelayDuration.substring(0, length - 1));

        } else if (delPageDelayDuration.endsWith("h")){
            deletedPageUnit = Calendar.HOUR;
            deletedPageDelay = Integer.parseInt(delPageDelayDuration.substring(0, length - 1));

        } else {
            //d
            deletedPageUnit = Calendar.DATE;
            if (delPageDelayDuration.endsWith("d")){
                deletedPageDelay = Integer.parseInt(delPageDelayDuration.substring(0, length - 1));

            } else { // assume number is days by default
                // A negative number such as "-1" is accepted and disables page deletion.
                deletedPageDelay = Integer.parseInt(delPageDelayDuration);
            }
        }


        log.debug("Deleted page delay duration of %s specified for a delay of %s", delPageDelayDuration, getDeletedPageDelayAsString());

    }

    /**
     * Returns the incremental crawl information from the last crawl of the specified URL.
     * @param url to look for.
     * @return incremental crawl information for the specified URL, or null if not found.
     * @throws BradatoException if there was an error retrieving the information.
     */
    @Override
    public CrawlerPageInfo getLastVisit(String url) throws BradatoException {
        if(crawlStore != null) {
            CrawlerPageInfo info = crawlStore.getLastVisit(crawlName, url, false);

            /*
             * If the configuration changed, don't use last-modified/etag
             */
            if (configChanged && info != null) {
                // These values are cleared only on the returned object, so the page is fetched
                // again without conditional headers.
                info.setIfModifiedSince(null);
                info.setIfNoneMatch(null);
            }
            return info;
        }
        return null;

    }

    /**
     * Sets a configuration fingerprint that is used to determine if the configuration has changed at all since the last
     * crawler run and which is stored in the crawler store and used by getCrawlIterationInfo() .
     * @param checksum the checksum.
     * @param generation the feed generation.
     */
    public void setConfigurationFingerprint(int checksum, int generation) {
        this.configurationChecksum = checksum;
        this.feedGeneration = generation;
    }

    @Override
    public boolean forceFetchAndRefeed(CrawlURI uri) {
        // A feed generation change forces every uri to be fetched and fed again, ignoring
        // incremental information.
        return previousFeedGeneration != feedGeneration
                || ParallelSurtAuthorityQueueAssignmentPolicy.isMarkedForImmediateCrawl(uri);
    }

    public int getWaitForCompletionTimeout() {
        return waitForCompletionTimeout;
    }

    public void setWaitForCompletionTimeout(int waitForCompletionTimeout) {
        this.waitForCompletionTimeout = waitForCompletionTimeout;
    }

    // Statistics getters
    @Override
    public String getAdvancedProcessingPhase() {
        return advancedProcessingPhase;
    }

    @Override
    public String getIncrementalModeDescription() {
        return incrementalModeDescription;
    }

    @Override
    public long getNumNewPagesIndexed() {
        return numNewPagesIndexed;
    }

    @Override
    public long getNumOldPagesDeleted() {
        return numOldPagesDeleted;
    }

    public long getNumDuplicateUpdatesSent() {
        return numDuplicateUpdatesSent;
    }

    public long getNumLinkCardinalityUpdatesSent() {
        return numLinkCardinalityUpdatesSent;
    }
}
