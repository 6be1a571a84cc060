package com.bradato.siteharvester.crawler.heritrix.processor;

import com.bradato.model.error.ConnectorError;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URIException;
import org.archive.io.ReplayCharSequence;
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
 * Processor module for the SiteHarvester. This looks for sitemaps in robots.txt files and
 * adds them for processing.
 *
 */
public class RobotsSiteMapsProcessor extends Processor implements Initializable {

  /**
   * Link context given to sitemap outlinks. SiteMapsProcessor uses it both for sitemaps named in
   * robots.txt and for entries of a sitemap index.
   */
  public static final String SITEMAPS_CONTEXT = "sitemaps.xml";
  private static final long serialVersionUID = 2216627658798179216L;

  /** Logger for this class. */
  private static final BradatoLogger log = BradatoLogger.getLogger(RobotsSiteMapsProcessor.class);

  private final Pattern sitemapPattern = Pattern.compile("Sitemap:\\s(.*)", Pattern.CASE_INSENSITIVE);

  private AtomicLong numSiteMapsFound = new AtomicLong(0);
  private AtomicLong numRobotsProcessed = new AtomicLong(0);
  /**
   * Read once in initialTasks and false until then; later configuration changes are not seen.
   */
  private boolean ignoreRobots;

  @Override
  public void initialTasks(StateProvider defaults) {
    String job = ((Sheet) defaults).getSheetManager().getCrawlName();
    HeritrixCrawler crawler = HeritrixEngine.getInstance().getCrawler(job);
    this.ignoreRobots = crawler.getConfiguration().isIgnoreRobots();
  }

  /* (non-Javadoc)
   * @see org.archive.modules.Processor#shouldProcess(org.archive.modules.ProcessorURI)
   */
  @Override
  protected boolean shouldProcess(ProcessorURI uri) {
    if (SiteHarvesterUtils.isRobotsFile(uri)) {
      // Ignoring robots.txt also drops the sitemaps it lists.
      if (ignoreRobots) {
        log.debug("igoring sitemaps in robots.txt because ignoreRobots is set to true");
        return false;
      } else {
        return true;
      }
    }

    return false;
  }

  /**
   * Reads a URI and extracts the sitemap links, adding them as precursors to this URI.
   * These will be handled by archive processors downstream.
   * @param uri the URI to process
   */
  @Override
  protected void innerProcess(ProcessorURI uri) throws InterruptedException {
    try {
      log.debug("processing robots.txt file for sitemaps - " + uri);
      // Counted before the content is read, so files whose replay fails are included.
      numRobotsProcessed.incrementAndGet();

      ReplayCharSequence cs = uri.getRecorder().getReplayCharSequence();

      Matcher matcher = sitemapPattern.matcher(cs);
      while (matcher.find()) {
        String sitemap = matcher.group(1);  // just grab the site map from the line
        log.debug("Adding sitemap [%s] for processing found in robots file [%s]", sitemap, uri);
        // A sitemap value that cannot be parsed is skipped, so later sitemaps in the same file are
        // still added and counted.
        try {
          addSitemapOutlinkForProcessing(uri, sitemap);
        } catch (URIException e) {
          log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Ignoring sitemap [%s] in robots file [%s]", sitemap, uri);
          continue;
        }

        numSiteMapsFound.incrementAndGet();
      }
    } catch (IOException e) {
      log.warn(
          ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Failed to get replay char sequence for URI [%s]", uri);
    }
  }

  /* (non-Javadoc)
   * @see org.archive.modules.Processor#report()
   */
  @Override
  public String report() {
    StringBuilder ret = new StringBuilder();
    ret.append("Processor: com.bradato.siteharvester.crawler.heritrix.processor.RobotsSiteMapsProcessor\n");
    ret.append("  Function:          Sitemap files found in robots.txt\n");
    ret.append("  ProcessorURIs handled: " + numRobotsProcessed.get() + "\n");
    ret.append("  Sitemap files added: " + numSiteMapsFound.get() + "\n\n");

    return ret.toString();
  }

  /**
   * Resolves the sitemap against the robots URI, so a relative "/s.xml" becomes absolute on the
   * same host. The link is added as a PREREQ hop.
   */
  public static void addSitemapOutlinkForProcessing(ProcessorURI uri, String sitemap) throws URIException {
    UURI dest = UURIFactory.getInstance(uri.getUURI(), sitemap);
    LinkContext lc = new HTMLLinkContext(SITEMAPS_CONTEXT);
    Link link = new Link(uri.getUURI(), dest, lc, Hop.PREREQ);
    uri.getOutLinks().add(link);
  }
}
