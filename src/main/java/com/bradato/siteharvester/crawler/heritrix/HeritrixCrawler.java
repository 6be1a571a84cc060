/*
 * Runs one Heritrix job for each call to crawl, blocking until the engine reports it complete.
 * Before launch it copies the profile into a ready job directory and writes a seed file from the
 * configured seed URLs and sitemaps. While the job runs, a background thread moves URLs arriving
 * through the exposed API into the frontier, and per-server state accumulates in serverInfo.
 * Afterwards it warns about seed hosts that yielded nothing and tidies the job directory. The
 * running and stopped flags are shared with abortCrawl and endCrawl, and the controller must be
 * supplied through setController before the controller-based methods can work.
 */
package com.bradato.siteharvester.crawler.heritrix;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ConnectorError;
import com.bradato.model.error.PlatformError;
import com.bradato.perfmon.client.api.PerfmonClient;
import com.bradato.platform.perfmon.model.SystemEvent;
import com.bradato.platform.util.SpringRemotingException;
import com.bradato.shared.siteharvester.exposedapi.SiteHarvesterApiImpl;
import com.bradato.siteharvester.crawler.Crawler;
import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.CrawlerPersistenceHandler;
import com.bradato.siteharvester.crawler.heritrix.framework.BradatoCrawlController;
import com.bradato.siteharvester.crawler.heritrix.framework.ParallelSurtAuthorityQueueAssignmentPolicy;
import com.bradato.siteharvester.crawler.heritrix.util.CrawlServerInfo;
import com.bradato.siteharvester.util.SiteMapParser;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.URIException;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.crawler.framework.CrawlStatus;
import org.archive.crawler.framework.Frontier;
import org.archive.crawler.framework.JobStage;
import org.archive.net.UURIFactory;
import org.archive.util.FileUtils;
import org.archive.util.IoUtils;

/**
 * Wraps the functionality of heritrix to crawl the web.
 */
public class HeritrixCrawler implements Crawler {
    private static BradatoLogger log = BradatoLogger.getLogger(HeritrixCrawler.class);

    /**
     * The singleton holds the jobs directory, the engine and the job-name registry shared by every
     * crawler in the JVM.
     */
    private HeritrixEngine engine = HeritrixEngine.getInstance();
    /**
     * Name of the job directory copied by the engine to form each new ready job.
     */
    private String profile = "profile-default";
    private CrawlerConfig config;
    private BradatoCrawlController controller; 
    /**
     * Filled with http(s) sitemap URIs before launch and queried during the crawl through
     * isRuntimeSitemapHttpUri, so it is wrapped for use from several threads.
     */
    private Set<String> runtimeSitemapHttpUris = Collections.synchronizedSet(new HashSet<>());
    private CrawlerPersistenceHandler crawlerPersistenceHandler;
    /**
     * Set just before launch and cleared on finish or abort; abortCrawl does nothing while it is
     * false.
     */
    private boolean running;
    /**
     * Separates a stopped crawl from a completed one: it decides whether the job directory is
     * renamed to the stopped prefix and is the value passed to endCrawl.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private String crawlName;
    /**
     * Keyed by CrawlServerInfo.createServerKey and filled lazily by getCrawlServerInfo; read after
     * the job to find seed servers with no success.
     */
    private ConcurrentHashMap<String, CrawlServerInfo> serverInfo = new ConcurrentHashMap<>();
    private PerfmonClient perfmonClient;
    private SiteHarvesterApiImpl exposedApi;
    private ExecutorService exposedApiThread;

    /** How often to log at trace level while waiting for a job to finish. */
    private static final long FIVE_MINUTES_IN_MILLISECONDS = 1000 * 60 * 5;

    /** The possible reasons why a crawl can be stopped. */
    public enum StopCrawlCode {
        /** The crawl was explicitly stopped by a user. */
        BY_USER_REQUEST,

        /** The crawl ran into an unexpected error. */
        INTERNAL_ERROR
    }

    @Override
    public void setConfiguration(CrawlerConfig config) {
        this.config = config;
    }

    @Override
    public CrawlerConfig getConfiguration() {
        return config;
    }

    @Override
    public void setPerfmonClient(PerfmonClient client) {
        this.perfmonClient = client;
    }

    @Override
    public PerfmonClient getPerfmonClient() {
        return perfmonClient;
    }

    @Override
    public void setExposedApi(SiteHarvesterApiImpl exposedApi) {
        this.exposedApi = exposedApi;
    }

    @Override
    public void crawl(String crawlName) throws BradatoException {
        this.crawlName = crawlName;
        // The date makes the job name unique per run, and registering it lets code holding only
        // the job name reach this crawler through HeritrixEngine.getCrawler.
        String jobName = JobStage.createUniqueJobName(crawlName, new Date());
        engine.addCrawler(jobName, this);

        try {
            File jobsDirectory = engine.getJobDir();
            // Each stage directory is the stage prefix plus the job name; the job starts under the
            // ready name and is looked for under the completed name afterwards, while the stopped
            // name is only a rename target.
            String readyJob = JobStage.READY.getPrefix() + jobName;
            
            String completedJob = JobStage.COMPLETED.getPrefix() + jobName;
            File completedJobDir = new File(jobsDirectory, completedJob);
            
            String stoppedJob = JobStage.STOPPED.getPrefix() + jobName;
            File stoppedJobDir = new File(jobsDirectory, stoppedJob);

            File jobDir = new File(jobsDirectory, readyJob);
            File seedFile = new File(jobDir, "seeds.txt");

            try {
                engine.getEngine().copy(profile, readyJob);
            } catch (IOException ex) {
                throw new BradatoException(PlatformError.FAILED_WRITE, ex, "Failed to copy crawler job to ready state");
            }

            Writer seedWriter = null;
            try {
                // One URL per line in UTF-8; the writer is closed in the finally below before the
                // launch block runs, so the seed file is complete when the job starts.
                seedWriter = new OutputStreamWriter(new FileOutputStream(seedFile), "UTF-8");
                for (String seed : config.getSeedUrls()) {
                    log.debug("Adding seed %s", seed);
                    seedWriter.write(seed);
                    seedWriter.write("\n");
                }

                // Sitemaps are optional; local sitemap files are expanded into seeds here, while
                // http(s) sitemaps become seeds and are remembered for handling during the crawl.
                if (config.getSitemapUrls() != null) {
                    for (String sitemap : config.getSitemapUrls()) {
                        runtimeSitemapHttpUris.addAll(processSitemap(sitemap, seedWriter));
                    }
                }
            } catch (IOException ex) {
                throw new BradatoException(PlatformError.FAILED_WRITE, ex, "Failed to generate seed file");
            } finally {
                IoUtils.close(seedWriter);
            }

            try {
                log.info("Launching job '%s'.", jobName);

                // The persistence handler is told about the crawl before launch, and it is closed
                // in the finally whatever the outcome.
                if (crawlerPersistenceHandler != null) {
                    crawlerPersistenceHandler.startCrawl(crawlName);
                }

                // Both flags are reset before launch so that an abort arriving while the job runs
                // is honoured.
                running = true;
                stopped.set(false);
                registerExposedApiHandler(crawlName);
                engine.getEngine().launchJob(readyJob);
                // Starting at 0 makes the first pass log at once; after that it logs at most every
                // five minutes while polling each second, e.g. a log at 0 ms and the next at
                // 300000 ms or later.
                long nextLogTime = 0;
                while (!engine.getEngine().isCompleted(jobName)) {
                    if (System.currentTimeMillis() >= nextLogTime) {
                        log.trace("Waiting for job '%s' to finish.", jobName);
                        nextLogTime = System.currentTimeMillis() + FIVE_MINUTES_IN_MILLISECONDS;
                    }
                    Thread.sleep(1000);
                }
                // The handler thread is stopped as soon as the job completes; the finally below
                // repeats this for paths that leave by an exception.
                unregisterExposedApiHandler(crawlName);

                // check to see if we got nothing on servers that were listed as seed sites.
                for (Map.Entry<String, CrawlServerInfo> siteEntry : serverInfo.entrySet()) {
                    String host = siteEntry.getKey();
                    CrawlServerInfo info = siteEntry.getValue();
                    // Only servers marked as seeds when one of their URIs came through
                    // getCrawlServerInfo are checked; a failure to send the event is logged and
                    // does not fail the crawl.
                    if (info.getIsSeed() && !info.sawSuccess()) {
                        String warning = String.format("No URIs were crawled on %s.  Is the site down or inaccessible?", host);
                        log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, warning);
                        if (perfmonClient != null) {
                            SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_WARN, "Connector", warning);
                            event.addMetadata("connector.name", crawlName);
                            event.addMetadata("host", host);
                            try {
                                perfmonClient.addEvent(event);
                            } catch (SpringRemotingException e) {
                                log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "failed to add system event");
                            }
                        }
                    }
                }
    
                running = false;
                log.info("Finished job '%s'.", jobName);

            } catch (Exception ex) {
                // CRAWL_STOPPED counts as a normal end and sets stopped, which triggers the rename
                // below and is reported by endCrawl; any other exception, including an interrupt
                // of the sleep, is wrapped as UNKNOWN_CRAWL_ERROR.
                if (ex instanceof BradatoException && ((BradatoException)ex).getErrorCode() == ConnectorError.CRAWL_STOPPED) {
                    // This is really not an error - we hit some configurable limit and we are just done
                    log.info("Crawl stopped due to maximum document count or user intervention");
                    stopped.set(true);
                } else {
                    throw new BradatoException(ConnectorError.UNKNOWN_CRAWL_ERROR, ex, "Internal crawl error.");
                }
            } finally {
                // Runs on every path out of the launch block, so the handler thread is shut down
                // and the queue unregistered even when the job fails.
                unregisterExposedApiHandler(crawlName);

                if (crawlerPersistenceHandler != null) {
                    try {
                        crawlerPersistenceHandler.close();
                    } catch (IOException e) {
                        log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Failed to close incremental crawl handler.");
                    }
                }

                // Cleanup errors are logged and not rethrown, so they cannot replace the exception
                // or result of the crawl itself.
                try {
                    // In delete mode the completed job directory is removed entirely; otherwise it
                    // is kept, its scratch directory removed and finished.txt written with the end
                    // time.
                    if (config.isDeleteCompletedJobs()) {
                        log.info("Deleting job directory and statistics because deleteCompletedJobs=true '%s'.", jobName);
                        if (completedJobDir.exists()) {
                            engine.getEngine().deleteJob(completedJob);
                        }
                    } else {
                        log.debug("Cleaning up job directory '%s'.", jobName);
                        if (completedJobDir.exists()) {
                            engine.getEngine().closeSheetManagerStub(completedJob);

                            // the scratch directory on heritrix can get large as it includes
                            // all the bdb stuff so we try to clean that out before finishing.
                            File scratchDir = new File(completedJobDir, "scratch");
                            if (!FileUtils.deleteDir(scratchDir)) {
                                log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "Failed to clean up the scratch directory %s", scratchDir);
                            }
                            // Records the end time as epoch milliseconds.
                            createFinishedFile(completedJobDir, System.currentTimeMillis());
                        }
                        // Renaming to the stopped prefix marks the job as stopped rather than
                        // completed; if the completed directory is missing the rename fails and
                        // only a warning is logged.
                        if (stopped.get()) {
                            // rename the directory
                            if (!completedJobDir.renameTo(stoppedJobDir)) {
                                log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "Failed to rename job directory %s to %s", completedJobDir.getAbsolutePath(), stoppedJobDir.getAbsolutePath());
                            }
                        }
                    }
                } catch (Exception ex) {
                    log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, ex, "Failed to clean up job directory.");
                }
            }
        } finally {
            // Runs even when copying the profile or writing seeds throws, which skip the launch
            // block and its cleanup, so the job name never stays registered.
            engine.removeCrawler(jobName);
            running = false;
        }
    }

    /**
     * Nothing happens without an exposed API, and unregisterExposedApiHandler then sees no thread.
     */
    private void registerExposedApiHandler(String connectorName) {
        if (exposedApi != null) {
            // Holds up to 100 pending URLs between the exposed API and the handler thread.
            final ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<>(100);
            exposedApiThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setName("SiteHarvester-Exposed-Api-Handler");
                    // A daemon thread, so a handler left waiting on the queue does not keep the
                    // JVM alive.
                    t.setDaemon(true);
                    return t;
                }
            });
            exposedApiThread.execute(new Runnable() {
                @Override
                public void run() {
                    // The loop ends only on interruption; a URL that cannot be scheduled is logged
                    // and the next one is taken.
                    while (true) {
                        String url = "";
                        try {
                            url = queue.take();
                            log.debug("Exposed API call received for connector %s to immediately crawl %s", connectorName, url);
                            scheduleForImmediateCrawl(url);
                        } catch (InterruptedException e) {
                            log.ignoreException(e);
                            // interrupted by shutdownNow - stop handling requests
                            return;
                        } catch (BradatoException e) {
                            log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e, "Error scheduling %s for immediate crawl via the Exposed API", url);
                        }
                    }
                }
            });
            // Registered under the crawl name, which crawl passes as connectorName.
            exposedApi.registerQueueForConnector(connectorName, queue);
        }
    }

    private void unregisterExposedApiHandler(String connectorName) {
        // No handler thread means the queue was never registered.
        if (exposedApi != null && exposedApiThread != null) {
            // shutdownNow interrupts the blocked take, which ends the handler loop.
            exposedApiThread.shutdownNow();
            exposedApi.unregisterQueueForConnector(connectorName);
        }
    }

    /**
     * Get the CrawlServerInfo for the given CrawlURI
     */
    public CrawlServerInfo getCrawlServerInfo(CrawlURI curi) {
        // The unlocked lookup serves the common case; only a miss goes through the synchronized
        // addServerInfo, which checks again so concurrent callers for one server share one
        // instance.
        String serverKey = CrawlServerInfo.createServerKey(curi);
        CrawlServerInfo cinfo = serverInfo.get(serverKey);
        if (cinfo == null) {
            cinfo = addServerInfo(serverKey);
        }

        // Once any seed URI of a server is seen the flag stays true; nothing here clears it.
        if (curi.isSeed()) {
            cinfo.setIsSeed(true);
        }

        return cinfo;
    }

    /**
     * Get the scratch directory for BDB usage while crawling. 
     */
    public File getScratchDirectory() {
        // Valid only after setController.
        return controller.getScratchDir();
    }

    /**
     * Called under the lock after an unlocked miss; the recheck stops two threads from each
     * putting their own instance. The delay and error limits come from config, so setConfiguration
     * must run first.
     */
    private synchronized CrawlServerInfo addServerInfo(String serverKey) {
        CrawlServerInfo si = serverInfo.get(serverKey);
        if (si == null) {
            si = new CrawlServerInfo(serverKey, config.getMinDelayPerPagePerHost(), config.getMaxDelayPerPagePerHost(), config.getMaxConsecutiveErrorsPerHost(), perfmonClient, crawlName);
            serverInfo.put(serverKey, si);
        }

        return si;
    }

    private void createFinishedFile(File dir, long timeMillis) {
        File finishedFile = new File(dir, "finished.txt");
        try {
            // A write failure is only logged, so cleanup continues.
            org.apache.commons.io.FileUtils.writeStringToFile(finishedFile, Long.toString(timeMillis), "UTF-8");
        } catch (IOException e) {
            log.warn(ConnectorError.CONVERSION_ERROR, e, "failed to write finished.txt file");
        }
    }

    /**
     * Stop the crawl and handle the exception as appropriate.
     * @param stopCrawlCode The cause of the crawl stop
     * @param errorString The error message
     * @param e The cause of the crawl stop
     */
    public synchronized void abortCrawl(StopCrawlCode stopCrawlCode, String errorString, Exception e) {
        // Calls before the controller is set or after the job has finished are ignored; being
        // synchronized, the first abort clears running and later ones do nothing.
        if (running && controller != null) {
            switch (stopCrawlCode) {
                case BY_USER_REQUEST:
                    log.info("User requested to stop the crawl %s", crawlName);
                    break;
                // INTERNAL_ERROR is logged as an error and reported as a fatal system event
                // carrying the exception.
                default:
                    log.error(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "%s - Stopping crawl %s", errorString, crawlName);
                    if (perfmonClient != null) {
                        SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_FATAL, "Connector", errorString);
                        event.addMetadata("connector.name", crawlName);
                        event.addMetadata("exception", e);
                        try {
                            perfmonClient.addEvent(event);
                        } catch (SpringRemotingException ex) {
                            log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "failed to add system event");
                        }
                    }
                    break;
            }
            running = false;
            stopped.set(true);
            // The crawl loop keeps polling until the engine reports the job complete, so crawl
            // returns only after the stop takes effect.
            controller.requestCrawlStop(CrawlStatus.STOPPED);
        }

    }

    /**
     * Process a sitemap URL. 
     * @param sitemap The sitemap URL.
     * @param seedWriter The seed file writer.
     * @return a list of URIs to sitemaps from sitemap index files that have not yet been processed.  This list should be processed during the crawl.
     * @throws BradatoException 
     * @throws IOException 
     */
    private List<String> processSitemap(String sitemap, Writer seedWriter) throws BradatoException, IOException {
        log.debug("Processing sitemap %s", sitemap);
        // A blank entry contributes no seeds and no runtime sitemaps.
        if (StringUtils.isBlank(sitemap)) {
            log.warn(ConnectorError.PARSING_ERROR, "Invalid blank sitemap seen");
            return Arrays.asList();
        }
        sitemap = sitemap.trim();
        // The check is a case-sensitive prefix test; such a URL becomes a seed and is returned so
        // isRuntimeSitemapHttpUri recognises it during the crawl.
        if (sitemap.startsWith("http:") || sitemap.startsWith("https:")) {
            // Schedule this one as part of the crawl.
            log.debug("Adding sitemap URI seed to be processed during the crawl - %s", sitemap);
            addToSeedFile(sitemap, seedWriter);
            return Arrays.asList(sitemap);
        }

        // Anything that is not http(s) is handed to SiteMapParser as a location to parse now.
        SiteMapParser smp = new SiteMapParser(sitemap);

        if (smp.isSitemapIndex()) {
            // process each sitemap in the index
            log.debug("Processing sitemap index file %s", sitemap);
            List<String> httpUris = new ArrayList<>();
            Iterator<String> it = smp.getLocationIterator();
            while(it.hasNext()) {
                String file = it.next();
                httpUris.addAll(processSitemap(file, seedWriter));
            }
            return httpUris;
        } else {
            // process each URI in the sitemap
            Iterator<String> it = smp.getLocationIterator();
            while(it.hasNext()) {
                String uri = it.next();
                log.debug("Adding seed from sitemap file - %s", uri);
                addToSeedFile(uri, seedWriter);
            }
            return Arrays.asList();
        }
    }

    private void addToSeedFile(String uri, Writer seedWriter) throws IOException {
        // Same one-URL-per-line format used for the configured seeds.
        seedWriter.write(uri);
        seedWriter.write("\n");
    }

    /**
     * The controller instance for the crawl
     * @param controller The controller instance for the crawl
     */
    public void setController(BradatoCrawlController controller) {
        // Needed before abortCrawl can act and before scheduleForImmediateCrawl or
        // getScratchDirectory, which dereference it.
        this.controller = controller;
    }

    /**
     * Is the URI a sitemap referenced from a sitemap index?
     * @param uri The URI.
     * @return Whether the URI is a sitemap referenced from a sitemap index.
     */
    public boolean isRuntimeSitemapHttpUri(String uri) {
        return runtimeSitemapHttpUris.contains(uri);
    }

    @Override
    public void setCrawlerPersistenceHandler(CrawlerPersistenceHandler crawlHandler) {
        this.crawlerPersistenceHandler = crawlHandler;
    }

    @Override
    public CrawlerPersistenceHandler getCrawlerPersistenceHandler() {
        return crawlerPersistenceHandler;
    }

    /**
     * Get the name of the crawl 
     * @return The name of the crawl
     */
    public String getCrawlName() {
        return crawlName;
    }

    /**
     * Schedule a URI immediately for crawling
     * @param url The URI to crawl
     * @throws BradatoException
     */
    public void scheduleForImmediateCrawl(String url) throws BradatoException {
        // Called from the exposed API handler thread while the job runs and requires the
        // controller to be set.
        Frontier frontier = controller.getFrontier();
        try {
            CrawlURI curi = new CrawlURI(UURIFactory.getInstance(url));
            // Forced fetch and the seed flag let the URI be fetched even if already seen, and mark
            // its server as a seed in getCrawlServerInfo.
            curi.setForceFetch(true);
            curi.setSeed(true);
            ParallelSurtAuthorityQueueAssignmentPolicy.markForImmediateCrawl(curi);
            frontier.schedule(curi);
        } catch (URIException e) {
            // A malformed URL is reported as a configuration warning, which the handler thread
            // logs before taking the next URL.
            throw new BradatoException(ConnectorError.CONFIGURATION_WARNING, e, "Invalid URL supplied for immediate crawl - %s", url);
        }
    }

    public String getAdvancedProcessingPhase() {
        if (crawlerPersistenceHandler == null) {
            // Null means there is no persistence handler.
            return null; // no advanced processing
        }

        return crawlerPersistenceHandler.getAdvancedProcessingPhase();
    }

    public void endCrawl() throws BradatoException {
        if (crawlerPersistenceHandler != null) {
            // Passes the stopped flag set by crawl or abortCrawl, so this belongs after crawl has
            // returned.
            crawlerPersistenceHandler.endCrawl(stopped.get());
        }
    }

    public String getIncrementalModeDescription() {
        if (crawlerPersistenceHandler == null) {
            // Text returned when there is no persistence handler.
            return "no advanced processing"; 
        }

        return crawlerPersistenceHandler.getIncrementalModeDescription();
    }

    public long getNumNewPagesIndexed() {
        if (crawlerPersistenceHandler == null) {
            // -1 means there is no persistence handler, as opposed to a count of zero.
            return -1;
        }

        return crawlerPersistenceHandler.getNumNewPagesIndexed();
    }

    public long getNumOldPagesDeleted() {
        if (crawlerPersistenceHandler == null) {
            // -1 means there is no persistence handler, as opposed to a count of zero.
            return -1;
        }

        return crawlerPersistenceHandler.getNumOldPagesDeleted();
    }

}
