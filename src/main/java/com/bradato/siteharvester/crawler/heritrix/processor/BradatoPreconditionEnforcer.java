package com.bradato.siteharvester.crawler.heritrix.processor;

import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.util.BradatoLogger;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.crawler.prefetch.PreconditionEnforcer;
import org.archive.modules.ProcessorURI;
import org.archive.modules.net.CrawlHost;
import org.archive.modules.net.CrawlServer;
import org.archive.settings.Sheet;
import org.archive.state.StateProvider;

/**
 * Extends Heritrix PreconditionEnforcer to give us some extra features such as
 * options to limit or disable DNS lookups.
 */
public class BradatoPreconditionEnforcer extends PreconditionEnforcer {

    private static final long serialVersionUID = 8292749432806112062L;

    /**
     * Our own logger.
     */
    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoPreconditionEnforcer.class);


    /** If set, a host is looked up only once and its ip address never expires */
    private boolean disableMultipleDnsLookups;

    /** If set, DNS lookups are skipped and a URI only needs a CrawlServer */
    private boolean disableDnsLookups;

    @Override
    public void initialTasks(StateProvider defaults) {

        String job = ((Sheet)defaults).getSheetManager().getCrawlName();
        HeritrixCrawler crawler = HeritrixEngine.getInstance().getCrawler(job);
        this.disableMultipleDnsLookups = crawler.getConfiguration().isDisableMultipleDnsLookups();
        this.disableDnsLookups = crawler.getConfiguration().isDisableDnsLookups();

        // Both flags come from the configuration of the crawler registered under this job's crawl
        // name. They are set before the base setup runs.
        super.initialTasks(defaults);
    }

    /* (non-Javadoc)
     * @see org.archive.crawler.prefetch.PreconditionEnforcer#getRobotsValidityDuration()
     */
    public long getRobotsValidityDuration(ProcessorURI puri) {
        //we always move on with a robots file regardless
        //of how many times we get 503 or the like.
        return 0;
    }

    @Override
    protected boolean considerDnsPreconditions(CrawlURI curi) {
        if (disableDnsLookups) {
            // If DNS lookups are disabled, curi just needs a CrawlServer
            CrawlServer cs = getServerFor(curi);
            if (cs == null) {
                // Status -7 marks the URI unfetchable. Returning true stops further precondition
                // handling for it.
                curi.setFetchStatus(-7); // unfetchable URI
                return true; // will short-circuit fetchDns
            }

            // With lookups disabled, a URI that has a server proceeds without any DNS fetch.
            return false; // no change from previous decision
        } else {
            return super.considerDnsPreconditions(curi);
        }
    }

    @Override
    public boolean isIpExpired(ProcessorURI curi) {
        if (disableMultipleDnsLookups) {
            CrawlHost h = getHostFor(curi);
            // With this flag, the IP counts as expired only until the first lookup, so each host
            // is resolved once and its TTL is ignored.
            return !h.hasBeenLookedUp();
        } else {
            boolean expired = super.isIpExpired(curi);
            if (expired) {
                CrawlHost host = getHostFor(curi);
                // Expired lookups of localhost are not logged.
                if (!"localhost".equalsIgnoreCase(host.getHostName())) {
                    log.info("DNS IP lookup expired for %s - hasBeenLookedUp=%b duration=%d ipFetchedTime=%d.  Firing a DNS lookup for host %s",
                            curi, host.hasBeenLookedUp(), host.getIpTTL(), host.getIpFetched(), host.getHostName());
                }
            }
            return expired;
        }
    }
}
