package com.bradato.siteharvester.crawler;

import com.bradato.model.BradatoException;
import com.bradato.perfmon.client.api.PerfmonClient;
import com.bradato.shared.siteharvester.exposedapi.SiteHarvesterApiImpl;

/**
 * This interface documents the operations on a Heritrix crawler exposed by the
 * site crawler.
 *
 */
public interface Crawler {
    /**
     * The configuration, persistence handler and perfmon client are all supplied through setters.
     * Only the exposed API has no matching getter.
     */
    void setConfiguration(CrawlerConfig config);
    CrawlerConfig getConfiguration();
    void setCrawlerPersistenceHandler(CrawlerPersistenceHandler handler);
    CrawlerPersistenceHandler getCrawlerPersistenceHandler();
    /**
     * Starts a crawl under the given job name. A failure is reported as a checked
     * BradatoException.
     */
    void crawl(String jobName) throws BradatoException;
    void setPerfmonClient(PerfmonClient client);
    PerfmonClient getPerfmonClient();
    void setExposedApi(SiteHarvesterApiImpl api);
}
