package com.bradato.siteharvester.crawler.heritrix.processor;

import com.bradato.crawlerstore.store.CrawlerIncrementalInfo;
import com.bradato.crawlerstore.store.Redirect;
import com.bradato.model.BradatoException;
import com.bradato.model.error.ConnectorError;
import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.CrawlerPersistenceHandler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.crawler.heritrix.processor.crawlerstore.CrawlerStoreProcessorUtils;
import com.bradato.siteharvester.crawler.heritrix.util.BradatoHeritrixUtils;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.util.BradatoLogger;

import java.util.Collection;

import org.apache.commons.httpclient.HttpStatus;
import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.modules.extractor.Link;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;

/**
 * The Bradato Redirect processor takes the redirect link that was found by the normal
 * extractors, and records it through the crawler persistence handler.
 *
 */
public class BradatoRedirectProcessor extends Processor implements Initializable{

    private static final long serialVersionUID = 8380943699112979749L;

    /**
     * Our own logger.
     */
    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoRedirectProcessor.class);

    /**
     * The persistence handler used to record redirects.
     */
    private transient CrawlerPersistenceHandler persistenceHandler;

    /**
     * Our crawler configuration object.
     */
    private transient CrawlerConfig config;

    public BradatoRedirectProcessor() {
        super();
    }


  /** Per-crawl injection of needed objects.*/
    public void initialTasks(StateProvider defaults) {

        // Both fields are transient and set only here, so innerProcess depends on initialTasks
        // having run for this job's crawler.
        String job = ((Sheet)defaults).getSheetManager().getCrawlName();
        HeritrixCrawler crawler = HeritrixEngine.getInstance().getCrawler(job);
        this.persistenceHandler = crawler.getCrawlerPersistenceHandler();
        this.config = crawler.getConfiguration();

    }


    /**
     * Should we process this URI?
     * @param curi Current crawl uri.
     * @return True if it has a redirect status or a meta refresh redirect
     */
    protected boolean shouldProcess(ProcessorURI curi) {
      //If the status is a redirect status or is a URI with a meta refresh redirect, process it
        int status = curi.getFetchStatus();
        // Only 301, 302, 303 and 307 statuses count as redirects. Other statuses are processed
        // only when a meta refresh redirect is present.
        return (getRedirectTypeFromStatus(status) != null || BradatoHeritrixUtils.getMetaRefreshRedirect(curi) != null);
    }

    /* (non-Javadoc)
     * @see org.archive.modules.Processor#innerProcess(org.archive.modules.ProcessorURI)
     */
    protected void innerProcess(ProcessorURI curi) throws InterruptedException {

        Link redirect = null;
        // A redirect status takes priority, so a redirect response that also carries a meta
        // refresh is recorded as the status type.
        Redirect.RedirectType redirectType = getRedirectTypeFromStatus(curi.getFetchStatus());

        if (redirectType != null) {
            //We received the redirect in the status so just grab it from the outlinks.
            Collection<Link> links = curi.getOutLinks();
            // The first outlink is taken as the redirect target, so this depends on the redirect
            // link coming first in the collection.
            if (links != null && links.iterator().hasNext()) {
                redirect = links.iterator().next();
            }
        }
        else {
            //The redirect is a meta redirect refresh so get the data and pull it from the location given
            redirect = BradatoHeritrixUtils.getMetaRefreshRedirect(curi);
            // The META type is set even when no meta link was found; the null check below then
            // stops processing.
            redirectType = Redirect.RedirectType.META;
        }

        //Can't proceed without a valid redirect
        if (redirect == null) {
            // Nothing is recorded for this URI when no redirect link is available.
            log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, "Could not find redirection link for %s", curi);
            return;
        }

        //if this URI was produced by an incremental crawl then use that value
        CrawlerIncrementalInfo previousCrawlInfo = CrawlerStoreProcessorUtils.getPreviousCrawlInfo(curi);

        try {
            //Canonicalize the URLs the same way as document ids
            String srcUrl = SiteHarvesterUtils.canonicalizeUrlForDocId(redirect.getSource().toString(), this.config);
            String destUrl = SiteHarvesterUtils.canonicalizeUrlForDocId(redirect.getDestination().toString(), this.config);

            this.persistenceHandler.recordRedirect(srcUrl, destUrl, redirectType, previousCrawlInfo);
        } catch (BradatoException e) {
            // A failure to record is only logged and does not stop the crawl of this URI.
            log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Error recording redirect information for %s", curi);
        }
    }

    private Redirect.RedirectType getRedirectTypeFromStatus(int status)
    {
        Redirect.RedirectType redirectType = null;
        // Any other status, including other 3xx codes, yields null.
        switch (status) {
            case HttpStatus.SC_MOVED_PERMANENTLY:
                redirectType = Redirect.RedirectType.STATUS_301;
                break;

            case HttpStatus.SC_MOVED_TEMPORARILY:
                redirectType = Redirect.RedirectType.STATUS_302;
                break;

            case HttpStatus.SC_SEE_OTHER:
                redirectType = Redirect.RedirectType.STATUS_303;
                break;

            case HttpStatus.SC_TEMPORARY_REDIRECT:
                redirectType = Redirect.RedirectType.STATUS_307;
                break;

            default:
                //Not a redirect so return null
        }
        return redirectType;
    }
}
