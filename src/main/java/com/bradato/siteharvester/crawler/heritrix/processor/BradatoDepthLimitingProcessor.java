/*
 * Checks each non-null URI against the crawl's maximum depth and maximum redirect count. When
 * either limit is exceeded, it clears the outlinks already extracted from that URI, so nothing is
 * scheduled from it, while the URI itself is left alone. The limits are copied from the crawler's
 * configuration in initialTasks.
 */
package com.bradato.siteharvester.crawler.heritrix.processor;

import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.util.BradatoLogger;

import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;

/**
 * Basic processor that drops the extracted outlinks of any page that is beyond the maximum
 * crawl depth or the maximum number of redirects.
 * <p>
 * Processor Chain: Part of the extractor chain.
 */
public class BradatoDepthLimitingProcessor extends Processor implements Initializable {
  private static final long serialVersionUID = 1783253223484029756L;

  private static final BradatoLogger log = BradatoLogger.getLogger(BradatoDepthLimitingProcessor.class);

  /**
   * These defaults apply only until initialTasks replaces them with the crawl's configured values.
   */
  private int maxCrawlDepth = 0;
  private int maxRedirects = 10;

  public BradatoDepthLimitingProcessor() {
    super();
  }

  public void initialTasks(StateProvider global) {
    String job = ((Sheet) global).getSheetManager().getCrawlName();
    HeritrixCrawler crawler = HeritrixEngine.getInstance().getCrawler(job);
    this.maxCrawlDepth = crawler.getConfiguration().getMaxCrawlDepth();
    this.maxRedirects = crawler.getConfiguration().getMaxRedirects();
  }

  /**
   * {@inheritDoc}
   * @see org.archive.modules.Processor#shouldProcess(org.archive.modules.ProcessorURI)
   */
  protected boolean shouldProcess(ProcessorURI uri) {
    // Accepts every non-null URI; the limit test itself happens in innerProcess.
    return uri != null;
  }

  protected void innerProcess(ProcessorURI uri) throws InterruptedException {
    // The test receives the URI string and its path from seed, together with both limits.
    if (!SiteHarvesterUtils.isWithinMaxCrawlDepthAndRedirects(uri.toString(), uri.getPathFromSeed(), this.maxCrawlDepth, this.maxRedirects)) {
      log.trace("Dropping %d outlinks for URL[%s] as max crawl depth (%d) or max redirects (%d) reached %s", uri.getOutLinks().size(),
          uri.toString(), this.maxCrawlDepth, this.maxRedirects, uri.getPathFromSeed());
      BradatoExtractorHTML.clearOutLinks(uri);
    }
  }
}
