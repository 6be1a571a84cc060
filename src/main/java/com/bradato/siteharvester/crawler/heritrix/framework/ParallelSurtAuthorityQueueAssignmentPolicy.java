package com.bradato.siteharvester.crawler.heritrix.framework;

import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.util.BradatoLogger;

import org.apache.commons.httpclient.URIException;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.crawler.frontier.QueueAssignmentPolicy;
import org.archive.net.UURI;
import org.archive.net.UURIFactory;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;

public class ParallelSurtAuthorityQueueAssignmentPolicy extends
    QueueAssignmentPolicy implements Initializable {

  private static final String IMMEDIATE_CRAWL = "immediateCrawl";
  private static BradatoLogger log = BradatoLogger
      .getLogger(ParallelSurtAuthorityQueueAssignmentPolicy.class);

  private static final long serialVersionUID = -3977896621963824020L;

  private static final String DEFAULT_QUEUE = "defaultQueue";
  /**
   * Stays -1 until initialTasks runs. Any value of 1 or less gives one queue per host, with suffix
   * 0.
   */
  private int numQueuesPerHost = -1;

  public void initialTasks(StateProvider global) {
    String job = ((Sheet) global).getSheetManager().getCrawlName();
    HeritrixCrawler crawler = HeritrixEngine.getInstance().getCrawler(job);
    CrawlerConfig config = crawler.getConfiguration();
    this.numQueuesPerHost = config.getParallelThreadsPerHost();
    log.debug("Set num threads=%d", this.numQueuesPerHost);
  }

  public String getClassKey(CrawlURI crawlUri) {
    String candidateUri = null;
    UURI effectiveUri = null;
    int queueNum = 0;
    try {
      if (SiteHarvesterUtils.isDnsRequest(crawlUri) || SiteHarvesterUtils.isRobotsFile(crawlUri)) {
        if (crawlUri.getVia() != null) {
          effectiveUri = UURIFactory.getInstance(crawlUri.flattenVia());
        } else {
          effectiveUri = UURIFactory.getInstance("http://" + crawlUri.getUURI().getPath());
        }
      } else {
        effectiveUri = crawlUri.getUURI();
      }

      candidateUri = getSurtAuthority(effectiveUri.getSurtForm());
      if (candidateUri == null || candidateUri.length() == 0) {
        candidateUri = DEFAULT_QUEUE;
      } else if (this.numQueuesPerHost > 1) {
        // Add in the hash value if we have more than one queue.
        queueNum = Math.abs(effectiveUri.hashCode() % this.numQueuesPerHost);
      }
    } catch (URIException e) {
      candidateUri = DEFAULT_QUEUE;
      log.debug(e, "failed getting class key from %s - using %s", crawlUri,
          candidateUri);
    }
    // Clean any weird character out.
    String queue = candidateUri.replace(':', '#').replace("/", "").replace("\\", "")
        + queueNum;

    // TODO If in immediate crawl - mark with the trigger?
    if (isMarkedForImmediateCrawl(crawlUri)) {
      // All marked URIs share one "immediate" queue, whatever their host or hash.
      queue = "immediate";
    }
    log.trace("Returned Queue %s for %s", queue, crawlUri);
    return queue;
  }

  /**
   * Extracts the authority between "://(" and ")" of the SURT string,
   * e.g. "ca,bradato,www" from "http://(ca,bradato,www)compass/solutions".
   * @param surt
   * @return extracted authority or "defaultQueue"
   */
  private String getSurtAuthority(String surt) {
    // Extract the root uri of the surt.
    int indexOfOpen = surt.indexOf("://(");
    int indexOfClose = surt.indexOf(")");
    // open+4 < close requires a non-empty authority. The first ")" anywhere in the string is used
    // as the end.
    if (indexOfOpen != -1 && indexOfClose != -1 && indexOfOpen + 4 < indexOfClose) {
      return surt.substring(indexOfOpen + 4, indexOfClose);
    } else {
      return DEFAULT_QUEUE;
    }
  }

  /**
   * Marks the given curi for immediate crawl.
   * @param curi
   */
  public static void markForImmediateCrawl(CrawlURI curi) {
    curi.getData().put(IMMEDIATE_CRAWL, true);
  }

  /**
   * Tests if the given curi should be immediately crawled,
   * @param curi
   * @return true if the curi was marked for immediate crawl
   */
  public static boolean isMarkedForImmediateCrawl(CrawlURI curi) {
    // Only the key's presence counts, so a stored false still counts as marked.
    return curi.containsDataKey(IMMEDIATE_CRAWL);
  }
}
