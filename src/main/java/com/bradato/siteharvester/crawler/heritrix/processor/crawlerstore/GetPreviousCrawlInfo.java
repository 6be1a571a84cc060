/*
 * Looks up the last recorded visit for each URI in the crawler store and attaches it to the URI's
 * data. The lookup uses the id that DetermineUniqueCrawlDocumentId stored, so that processor must
 * run first. initialTasks supplies the persistence handler from the job's crawler.
 */
package com.bradato.siteharvester.crawler.heritrix.processor.crawlerstore;

import com.bradato.crawlerstore.store.CrawlerPageInfo;
import com.bradato.model.BradatoException;
import com.bradato.model.error.ConnectorError;
import com.bradato.siteharvester.crawler.CrawlerPersistenceHandler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.util.BradatoLogger;

import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;

public class GetPreviousCrawlInfo extends Processor implements Initializable {

  private static final long serialVersionUID = -6814823234424188920L;
  private static final BradatoLogger log = BradatoLogger.getLogger(GetPreviousCrawlInfo.class);

  private transient CrawlerPersistenceHandler crawlerPersistenceHandler;

  @Override
  public void initialTasks(StateProvider defaults) {
    String job = ((Sheet) defaults).getSheetManager().getCrawlName();
    HeritrixCrawler crawler = HeritrixEngine.getInstance().getCrawler(job);
    this.crawlerPersistenceHandler = crawler.getCrawlerPersistenceHandler();
  }

  @Override
  protected boolean shouldProcess(ProcessorURI uri) {
    return uri != null;
  }

  @Override
  protected void innerProcess(ProcessorURI uri) throws InterruptedException {
    // If no id was stored, this is null and is passed to getLastVisit unchanged.
    String id = CrawlerStoreProcessorUtils.getUniqueCrawlDocumentId(uri);
    try {
      CrawlerPageInfo info = crawlerPersistenceHandler.getLastVisit(id);
      // When there is no previous visit, nothing is stored, so getPreviousCrawlInfo later returns
      // null and populateUriWithPreviousCrawlInfo returns false.
      if (info != null) {
        log.trace("Found previous visit in crawler store for %s with id %s", uri, id);
        CrawlerStoreProcessorUtils.addPreviousCrawlInfo(uri, info);
      }
    } catch (BradatoException e) {
      // A failed lookup is logged but not rethrown, so the URI continues as if it had no previous
      // visit.
      log.error(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Failed to retrieve the URL information from "
          + "the crawler store for %s with id %s", uri, id);
    }
  }

}
