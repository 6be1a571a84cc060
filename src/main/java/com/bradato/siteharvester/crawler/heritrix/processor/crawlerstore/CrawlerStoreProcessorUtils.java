package com.bradato.siteharvester.crawler.heritrix.processor.crawlerstore;

import com.bradato.crawlerstore.store.CrawlerPageInfo;
import com.bradato.crawlerstore.store.CrawlerStoreApi;
import com.bradato.crawlerstore.store.Link;
import com.bradato.model.document.BradatoDocument;

import org.archive.modules.ProcessorURI;
import org.archive.modules.extractor.HTMLLinkContext;
import org.archive.modules.extractor.Hop;

/**
 * Stores crawler-store state in the URI's data map under fixed keys, so later processors in the
 * chain can read what earlier ones set.
 */
public class CrawlerStoreProcessorUtils {

  private static final String PREVIOUS_CRAWL_INFO = "cs.previous.crawl.info";
  private static final String UNIQUE_CRAWL_DOC_ID = "cs.unique.doc.id";

  public static void addUniqueCrawlDocumentId(ProcessorURI uri, String id) {
    uri.getData().put(UNIQUE_CRAWL_DOC_ID, id);
  }

  public static String getUniqueCrawlDocumentId(ProcessorURI uri) {
    // Null if DetermineUniqueCrawlDocumentId has not run on this URI.
    return (String) uri.getData().get(UNIQUE_CRAWL_DOC_ID);
  }

  public static void addPreviousCrawlInfo(ProcessorURI uri, CrawlerPageInfo info) {
    uri.getData().put(PREVIOUS_CRAWL_INFO, info);
  }

  public static CrawlerPageInfo getPreviousCrawlInfo(ProcessorURI uri) {
    return (CrawlerPageInfo) uri.getData().get(PREVIOUS_CRAWL_INFO);
  }

  public static void setCrawlerStoreExpectedDocFields(BradatoDocument doc, String crawlId, CrawlerStoreApi.CrawlPhase phase, String uri) {
    doc.setField("crawlid", crawlId);
    doc.setField("crawlphase", phase.name());
    doc.setField("uri", uri);
  }

  /**
   * Used to populate a heritrix URI with previous links to continue traversal.
   * @param uri the URI to populate.
   * @return returns true if the uri was populated, otherwise returns false.
   */
  public static boolean populateUriWithPreviousCrawlInfo(ProcessorURI uri) {
    CrawlerPageInfo previousCrawlInfo = getPreviousCrawlInfo(uri);
    // Returns false and adds nothing when there was no previous visit or it recorded no outlinks.
    if (previousCrawlInfo != null && previousCrawlInfo.getOutlinks() != null) {
      // we populate the ProcessorURI with the list of outlinks so we can ensure we continue descending into
      // links previously tracked.
      for (Link link : previousCrawlInfo.getOutlinks()) {
        // Every stored link is re-added as an anchor href NAVLINK, whatever kind of link it
        // originally was.
        org.archive.modules.extractor.Link outlink =
            new org.archive.modules.extractor.Link(uri.getUURI(), link.getUri(), new HTMLLinkContext("a", "href"), Hop.NAVLINK);
        uri.getOutLinks().add(outlink);
      }

      return true;
    }

    return false;
  }
}
