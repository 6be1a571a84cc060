/*
 * Computes a canonical document id for each URI and stores it in the URI's data, where later
 * crawler-store processors read it. initialTasks loads the job's CrawlerConfig, which innerProcess
 * needs, so it must run first.
 */
package com.bradato.siteharvester.crawler.heritrix.processor.crawlerstore;

import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.util.SiteHarvesterUtils;

import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;

public class DetermineUniqueCrawlDocumentId extends Processor implements Initializable {

  private static final long serialVersionUID = -6814823234424188920L;

  private transient CrawlerConfig config;

  @Override
  public void initialTasks(StateProvider defaults) {
    String job = ((Sheet) defaults).getSheetManager().getCrawlName();
    HeritrixCrawler crawler = HeritrixEngine.getInstance().getCrawler(job);
    this.config = crawler.getConfiguration();
  }

  @Override
  protected boolean shouldProcess(ProcessorURI uri) {
    return uri != null;
  }

  @Override
  protected void innerProcess(ProcessorURI uri) throws InterruptedException {
    String url = uri.toString();
    // The id is stored under the key that GetPreviousCrawlInfo reads, so this processor must run
    // before that one.
    String uniqueId = SiteHarvesterUtils.canonicalizeUrlForDocId(url, config);
    CrawlerStoreProcessorUtils.addUniqueCrawlDocumentId(uri, uniqueId);
  }

}
