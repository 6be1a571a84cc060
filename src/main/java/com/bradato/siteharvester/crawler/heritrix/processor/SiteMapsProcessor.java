/*
 * Reads fetched sitemap documents and adds each listed location as an outlink on the same URI.
 * initialTasks looks up the crawler for the current job, and shouldProcess needs that crawler to
 * decide whether a URI is a sitemap file, so initialTasks must run before any URI arrives.
 * innerProcess skips any fetch that did not return 200 and replays the recorded response body into
 * SiteMapParser. Entries of a sitemap index are queued as further sitemaps through
 * RobotsSiteMapsProcessor's helper, while entries of a plain sitemap become links to crawl. Three
 * atomic counters record this work for report().
 */
package com.bradato.siteharvester.crawler.heritrix.processor;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ConnectorError;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.siteharvester.util.SiteMapParser;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.archive.io.ReplayInputStream;
import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.modules.extractor.HTMLLinkContext;
import org.archive.modules.extractor.Hop;
import org.archive.modules.extractor.Link;
import org.archive.modules.extractor.LinkContext;
import org.archive.net.UURI;
import org.archive.net.UURIFactory;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;

/**
 * Processor to read sitemap URIs and extract the links from them.  The links are added
 * as outlinks to the sitemaps URI.
 */
public class SiteMapsProcessor extends Processor implements Initializable {

  private static final long serialVersionUID = 3548711280342945253L;

  /** Logger for this class. */
  private static final BradatoLogger log = BradatoLogger.getLogger(SiteMapsProcessor.class);

  /**
   * Set only in initialTasks and null until then; being transient, it is not serialized with the
   * processor and stays null after deserialization until initialTasks runs again.
   */
  private transient HeritrixCrawler crawler;
  /**
   * AtomicLong keeps each count exact if innerProcess runs on several threads at once; only
   * report() reads these counters.
   */
  private AtomicLong numSiteMapFilesProcessed = new AtomicLong(0);
  private AtomicLong numCrawlLinksAdded = new AtomicLong(0);
  private AtomicLong numSiteMapIndexFilesAdded = new AtomicLong(0);

  @Override
  public void initialTasks(StateProvider defaults) {
    String job = ((Sheet) defaults).getSheetManager().getCrawlName();
    crawler = HeritrixEngine.getInstance().getCrawler(job);
  }

  /* (non-Javadoc)
   * @see org.archive.modules.Processor#shouldProcess(org.archive.modules.ProcessorURI)
   */
  @Override
  protected boolean shouldProcess(ProcessorURI uri) {
    if (SiteHarvesterUtils.isSitemapsFile(crawler, uri)) {
      log.trace("Handling sitemaps URI %s", uri);
      return true;
    } else {
      return false;
    }
  }

  /* (non-Javadoc)
   * @see org.archive.modules.Processor#innerProcess(org.archive.modules.ProcessorURI)
   */
  @SuppressWarnings("boxing")
  @Override
  protected void innerProcess(ProcessorURI uri) throws InterruptedException {
    try {
      int fetchStatus = uri.getFetchStatus();
      // Only an exact 200 passes, so a 404 or 304, for example, is logged and returns before the
      // file counter is incremented.
      if (fetchStatus != HttpStatus.SC_OK) {
        log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, "Ignoring sitemaps file %s because the fetch status was %d", uri, fetchStatus);
        return;
      }

      log.debug("Adding sites to crawl from sitemaps file %s", uri);
      numSiteMapFilesProcessed.incrementAndGet();


      ReplayInputStream contentBodyStream = uri.getRecorder().getRecordedInput()
          .getContentReplayInputStream();
      // Moves the replay past the recorded HTTP headers so the parser reads only the XML body.
      contentBodyStream.setToResponseBodyStart();

      SiteMapParser smp = new SiteMapParser(contentBodyStream, uri.toString());
      Iterator<String> it = smp.getLocationIterator();
      while (it.hasNext()) {
        String location = it.next();
        // An index file's locations are queued as further sitemaps (PREREQ). A plain sitemap's
        // locations become REFER links to crawl. A location that cannot be parsed is skipped, and
        // the remaining entries are still processed.
        try {
          // The index-or-sitemap decision is made by the parser over the whole document, so every
          // location in one file takes the same branch.
          if (smp.isSitemapIndex()) {
            // add this to the list of URI's to process since it may have multiple sitemap xml elements.
            log.debug("Adding sitemap [%s] from sitemap index [%s]", location, uri);
            RobotsSiteMapsProcessor.addSitemapOutlinkForProcessing(uri, location);
            numSiteMapIndexFilesAdded.incrementAndGet();

          } else {
            log.debug("Adding URI [%s] to crawl list from sitemap [%s]", location, uri);

            UURI dest = UURIFactory.getInstance(uri.getUURI(), location);
            // This context is "site-map", not the SITEMAPS_CONTEXT that index entries get through
            // addSitemapOutlinkForProcessing.
            LinkContext lc = new HTMLLinkContext("site-map");
            Link link = new Link(uri.getUURI(), dest, lc, Hop.REFER);
            uri.getOutLinks().add(link);
            numCrawlLinksAdded.incrementAndGet();
          }
        } catch (URIException e) {
          log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Ignoring location [%s] in sitemap [%s]", location, uri);
        }
      }

    } catch (IOException e) {
      // An IOException or BradatoException ends processing of this URI, but outlinks already added
      // before the failure stay on it.
      log.warn(
          ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Failed to get replay char sequence for URI [%s]", uri);
    } catch (BradatoException e) {
      log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Failed to read sitemap URI [%s]", uri);
    }
  }

  /* (non-Javadoc)
   * @see org.archive.modules.Processor#report()
   */
  @Override
  public String report() {
    StringBuilder ret = new StringBuilder();
    ret.append("Processor: com.bradato.siteharvester.crawler.heritrix.processor.SiteMapsProcessor\n");
    ret.append("  Function:          Sitemaps processed\n");
    ret.append("  ProcessorURIs handled: " + numSiteMapFilesProcessed.get() + "\n");
    ret.append("  Sitemap indexes added for processing: " + numSiteMapIndexFilesAdded.get() + "\n");
    ret.append("  Links extracted: " + numCrawlLinksAdded.get() + "\n\n");

    return ret.toString();
  }

}
