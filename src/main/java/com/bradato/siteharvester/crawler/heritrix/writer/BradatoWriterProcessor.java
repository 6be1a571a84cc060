package com.bradato.siteharvester.crawler.heritrix.writer;

import com.bradato.crawlerstore.store.CrawlerIncrementalInfo;
import com.bradato.crawlerstore.store.CrawlerStoreApi;
import com.bradato.crawlerstore.store.Link;
import com.bradato.model.BradatoException;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.error.ConnectorError;
import com.bradato.platform.util.Pair;
import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.CrawlerPersistenceHandler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.crawler.heritrix.deciderules.BradatoDecideRule;
import com.bradato.siteharvester.crawler.heritrix.processor.BradatoExtractorHTML;
import com.bradato.siteharvester.crawler.heritrix.processor.crawlerstore.CrawlerStoreProcessorUtils;
import com.bradato.siteharvester.crawler.heritrix.util.BradatoHeritrixUtils;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.io.RecordingInputStream;
import org.archive.io.ReplayInputStream;
import org.archive.modules.ProcessResult;
import org.archive.modules.ProcessorURI;
import org.archive.modules.extractor.HTMLLinkContext;
import org.archive.modules.writer.ARCWriterProcessor;
import org.archive.modules.writer.WriterPoolProcessor;
import org.archive.settings.Sheet;
import org.archive.state.Key;
import org.archive.state.StateProvider;

/**
 * Writes a CrawlURI and its content to the Bradato index.
 * 
 * Pages with redirect status codes (3xx other than 304) are not processed.
 */
public class BradatoWriterProcessor extends ARCWriterProcessor {

    
    private static final long    serialVersionUID       = 6237301690775766807L;
    private static final Pattern HTTP_HEADER_CANONICAL_LINK_PATTERN_DOUBLE_QUOTE = Pattern.compile("<([^>]*)>;\\s+rel=\"canonical\"",Pattern.CASE_INSENSITIVE);
    private static final Pattern HTTP_HEADER_CANONICAL_LINK_PATTERN_SINGLE_QUOTE = Pattern.compile("<([^>]*)>;\\s+rel='canonical'",Pattern.CASE_INSENSITIVE);

    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoWriterProcessor.class);
    private transient HeritrixCrawler crawler;
    private transient CrawlerConfig config;
    private transient CrawlerPersistenceHandler crawlerPersistenceHandler;

    private final AtomicLong numUrisHandled = new AtomicLong(0);
    private final AtomicLong numUrisNotFedDueToChecksum = new AtomicLong(0);
    private final AtomicLong numUrisFed = new AtomicLong(0);
    private final AtomicLong numUrisNotFedDueToNotModifiedSince = new AtomicLong(0);

    @Override
    public synchronized void initialTasks(StateProvider defaults) {
        // Assumes the provider is a Sheet. Any other StateProvider fails here with a
        // ClassCastException.
        String job = ((Sheet) defaults).getSheetManager().getCrawlName();
        crawler = HeritrixEngine.getInstance().getCrawler(job);
        config = crawler.getConfiguration();
        crawlerPersistenceHandler = crawler.getCrawlerPersistenceHandler();
        // The crawler, config and persistence handler must be assigned before this call. The
        // parent only ever sees the ForceState wrapper, so compression stays off whatever the job
        // settings say.
        super.initialTasks(new ForceState(defaults));
    }

    @Override
    protected boolean shouldProcess(ProcessorURI uri) {
        // Only 2xx, 304 and 404 reach innerProcessResult. Other 3xx, other 4xx and 5xx are never
        // written, fed or deleted.
        final int status = uri.getFetchStatus();
        return status >= 200 && status < 300 /* normal fetches */
                || status == HttpStatus.SC_NOT_MODIFIED
                || status == HttpStatus.SC_NOT_FOUND;
    }

    @Override
    protected ProcessResult innerProcessResult(final ProcessorURI uri) {
        try {
            // The stop check comes before the handled counter, so URIs arriving after a stop are
            // left out of report().
            if (crawlerPersistenceHandler.isStopped()) {
                crawler.abortCrawl(HeritrixCrawler.StopCrawlCode.BY_USER_REQUEST, null, null);
                return ProcessResult.PROCEED;
            }
            numUrisHandled.incrementAndGet();

            String docIdUri = CrawlerStoreProcessorUtils.getUniqueCrawlDocumentId(uri);

            if (uri.getFetchStatus() == HttpStatus.SC_NOT_FOUND) {
                CrawlerIncrementalInfo previousCrawlInfo = CrawlerStoreProcessorUtils.getPreviousCrawlInfo(uri);
                // A 404 removes the document only when an earlier crawl recorded it; a 404 for an
                // unknown page is ignored. The earlier checksum goes along with the delete.
                if (previousCrawlInfo != null) {
                    String delmsg = String.format(
                                                                "Deleting page from index because it was previously indexed but just got an HTTP status 404 (not found): %s",
                                                                docIdUri);
                    crawlerPersistenceHandler.delete(docIdUri, previousCrawlInfo.getChecksum(), delmsg);
                }
            } else if (uri.getFetchStatus() == HttpStatus.SC_NOT_MODIFIED) {
                // unchanged so we don't fetch it or send it for feeding.  We do record that it is seen though.
                markPageAsSeen(uri, docIdUri);
                numUrisNotFedDueToNotModifiedSince.incrementAndGet();
            } else {
                feedPage(uri, docIdUri);
            }
        } catch (IOException e) {
            log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "IO Error during crawl");
        } catch (BradatoException e) {
            if (e.getErrorCode().equals(ConnectorError.CRAWL_STOPPED)) {
                crawler.abortCrawl(HeritrixCrawler.StopCrawlCode.BY_USER_REQUEST, null, null);
                return ProcessResult.PROCEED;
            }
            log.warn(e);
        }

        return ProcessResult.PROCEED;
    }

    private void markPageAsSeen(ProcessorURI uri, String docIdUri) throws BradatoException {
        crawlerPersistenceHandler.markAsSeen(docIdUri);
    }

    private void feedPage(final ProcessorURI uri, String docIdUri) throws IOException, BradatoException {

        String metaRobots = (String) uri.getData().get("meta-robots");
        if (metaRobots != null) {
            if (!config.isIgnoreRobots()) {
                // uh-oh, the page may have requested that it not be indexed for obey robots
                if (metaRobots.toLowerCase().indexOf("noindex") >= 0) {
                    log.debug("Skipping indexing of uri as it has meta-robots noindex set and ignoreRobots=false: %s",
                                            uri);
                    return;
                }
            }
        }

        String excludeMatch = SiteHarvesterUtils.findMatch(docIdUri, config.getStoreExcludeRules());

        if (excludeMatch != null) {
            log.debug("Skipping indexing of document %s as it matched store exclude rule %s", uri, excludeMatch);
            return;
        }

        // Calculate the mimetype
        SiteHarvesterUtils.ContentType contentType = SiteHarvesterUtils.parseContentType(uri.getContentType());
        String mimeType = contentType.getMimeType();

        // If we're configured to exclude the robots file then do so.
        if (config.isStoreExcludeRobots()
            && (SiteHarvesterUtils.isRobotsFile(uri) || SiteHarvesterUtils.isSitemapsFile(crawler, uri))) {
            log.debug("Skipping indexing of document %s as storeExcludeRobots is true and this is a robots or sitemap file", uri);
            return;
        }

        List<Pair<CrawlerConfig.MatchType, String>> mimetypeIncludeRules = config.getMimetypeIncludeRules();
        // A null or empty rule list accepts every mime type. Once rules exist, a page with no mime
        // type is rejected.
        if (mimetypeIncludeRules != null && mimetypeIncludeRules.size() > 0
                && (mimeType == null || SiteHarvesterUtils.findMatch(mimeType, mimetypeIncludeRules) == null)) {
            // not in the accepted mime types, so skip the URI
            log.debug("Skipping indexing of document %s as mime type '%s' is not in the mime type include rules", uri, mimeType);
            return;
        }

        RecordingInputStream recis = uri.getRecorder().getRecordedInput();
        // Only a length of exactly zero is skipped here.
        if (0 == recis.getResponseContentLength()) {
            log.debug("Skipping indexing of document %s as it contains no content", uri);
            return;
        }

        // See if we can determine a canonical version of this page so we don't store duplicate data
        String canonicalPage = getCanonicalPage(uri, uri.getHttpMethod().getResponseHeaders());
        // A page naming itself as canonical, compared ignoring case, is treated as having no
        // canonical page. It is therefore not skipped below and gets no canonical.uri field.
        if (canonicalPage != null && canonicalPage.equalsIgnoreCase(uri.toString())) {
            // this is already canonical - ignore it
            canonicalPage = null;
        }
        // check ingestNonCanonicalPages : if it's false and the uri has a canonical value that differs from it then we
        // skip this
        if (!config.isIngestNonCanonicalPages()) {
            if (canonicalPage != null) {
                log.debug("Skipping indexing of non-canonical page %s that references canonical page %s due to configuration option",
                                        uri, canonicalPage);
                return;
            }
        }
        // check config.isIngestMetaRedirectPages : if it's false and the URI is a redirect page, skip it.
        boolean hasMetaRedirect = foundMetaRedirect(uri);
        if (!config.isIngestMetaRedirectPages() && hasMetaRedirect) {
            log.debug("Skipping indexing of meta-refresh redirect page %s due to configuration option", uri);
            return;
        }

        // made it this far?  OK, we are going to index this document.
        log.trace("Proceeding with processing accepted document. URI=%s docid=%s.", uri, docIdUri);
        BradatoDocument doc = new BradatoDocument(docIdUri);

        // set a few other nice fields from the URL
        doc.setField("http.execution", getHttpExecution(uri));
        CrawlerStoreProcessorUtils.setCrawlerStoreExpectedDocFields(doc, crawler.getCrawlName(), CrawlerStoreApi.CrawlPhase.content, docIdUri);
        doc.setField("mimetype", mimeType);
        String encoding = BradatoExtractorHTML.getProtoHtmlEncoding(uri);
        if (encoding != null) {
            doc.setField("encoding", encoding);
        }
        doc.setField("size", Long.valueOf(uri.getContentLength()));
        doc.setField("hostname", uri.getUURI().getHost());
        doc.setField("response.downloadtime", Long.valueOf(uri.getFetchCompletedTime() - uri.getFetchBeginTime()));
        if (canonicalPage != null) {
            doc.setField("canonical.uri", canonicalPage);
        }

        if (config.isIncludeHttpHeaders()) {
            for (Header h : uri.getHttpMethod().getRequestHeaders()) {
                doc.setField("request_" + h.getName() + "_httpheader", h.getValue());
            }
            for (Header h : uri.getHttpMethod().getResponseHeaders()) {
                doc.setField("response_" + h.getName() + "_httpheader", h.getValue());
            }
        }

        List<Link> crawlerStoreOutlinks = createCrawlerStoreOutlinks(uri);

        // When the HTML extractor produced a string, it is re-encoded with the page encoding if
        // one is known. Otherwise the raw response body is replayed from the recorder, starting
        // after the headers. The checksum is taken over whichever bytes result, so it follows the
        // extracted form for HTML.
        byte[] bodyBytes = null;
        String body = BradatoExtractorHTML.getExtractedHtmlString(uri);
        if (body != null) {
            if (encoding != null) {
                bodyBytes = body.getBytes(encoding);
            } else {
                bodyBytes = IOUtils.getBytes(body);
            }
        } else {
            log.trace("URL[%s] Getting raw data from stream", uri);
            ReplayInputStream replayis = null;
            ByteArrayOutputStream sContent = new ByteArrayOutputStream();
            try {
                replayis = recis.getReplayInputStream();
                replayis.setToResponseBodyStart();
                replayis.readContentTo(sContent);
            } finally {
                if (replayis != null) {
                    replayis.close();
                }
            }

            bodyBytes = sContent.toByteArray();
        }

        String checksum = SiteHarvesterUtils.calculateCheckSum(bodyBytes);
        CrawlerIncrementalInfo previousCrawlInfo = CrawlerStoreProcessorUtils.getPreviousCrawlInfo(uri);
        // Feed when checksums are disabled, no earlier crawl is recorded, or the content changed.
        // Because of short-circuiting, forceFetchAndRefeed is consulted only when none of those
        // holds.
        if (!config.isUseChecksum() || previousCrawlInfo == null || !isSameChecksum(checksum, previousCrawlInfo)
            || crawlerPersistenceHandler.forceFetchAndRefeed((CrawlURI) uri)) {
            String lastModifiedValue = null;
            // Last-Modified and ETag are passed on as null when the response lacks them.
            Header lastModifiedHeader = uri.getHttpMethod().getResponseHeader("Last-Modified");
            if (lastModifiedHeader != null) {
                lastModifiedValue = lastModifiedHeader.getValue();
            }
            String etagValue = null;
            Header etagHeader = uri.getHttpMethod().getResponseHeader("ETag");
            if (etagHeader != null) {
                etagValue = etagHeader.getValue();
            }

            crawlerPersistenceHandler.feed(docIdUri, crawlerStoreOutlinks, previousCrawlInfo,
                                                        lastModifiedValue, etagValue, checksum, doc, bodyBytes);
            numUrisFed.incrementAndGet();
        } else {
            log.debug("Skipping feeding of content for %s because the content checksum is the same as the previous crawl", uri);
            // Unchanged content is still marked as seen, as with a 304, so the page counts as
            // present in this crawl.
            crawlerPersistenceHandler.markAsSeen(docIdUri);
            numUrisNotFedDueToChecksum.incrementAndGet();
        }
    }

    private String getHttpExecution(final ProcessorURI curi) {
        if (SiteHarvesterUtils.isJavaScriptResult(curi)) {
            return "javascript";
        }
        return "static";
    }

    @Override
    public String report() {
        StringBuilder ret = new StringBuilder();
        ret.append("Processor: com.bradato.siteharvester.crawler.heritrix.writer.BradatoWriterProcessor\n");
        ret.append("  Function:          Content writer to Bradato Index\n");
        ret.append("  ProcessorURIs handled: " + numUrisHandled.get() + "\n");
        ret.append("  ProcessorURIs sent to index: " + numUrisFed.get() + "\n");
        ret.append("  ProcessorURIs with unchanged content (checksum): " + numUrisNotFedDueToChecksum.get() + "\n");
        ret.append("  ProcessorURIs with unchanged content (If-Modified-Since Not-Modified): " + numUrisNotFedDueToNotModifiedSince.get() + "\n");

        // Everything handled but neither fed nor counted as unchanged is reported here. That
        // covers 404s, every early return in feedPage, and URIs whose processing threw. Example:
        // 100 handled, 60 fed, 20 same checksum, 10 not-modified gives 10 skipped. The four
        // counters are read one at a time, so during a crawl the figure can mix counts taken at
        // slightly different moments.
        long skipped = numUrisHandled.get() - numUrisFed.get() - numUrisNotFedDueToChecksum.get()
                       - numUrisNotFedDueToNotModifiedSince.get();
        ret.append("  ProcessorURIs skipped due to store exclude filters: " + skipped + "\n\n");

        return ret.toString();
    }

    private boolean isSameChecksum(String md5Hex, CrawlerIncrementalInfo previousCrawlInfo) {
        return StringUtils.equals(md5Hex, previousCrawlInfo.getChecksum());
    }

    /**
     * Determine all of the links on the page and create a list of {@link Link} objects suitable for use in setting the
     * Crawler store forward-linking information.
     * 
     * @param uri the uri to pull links from.
     * @return null if there are no links or a list of {@link Link} objects
     */
    private List<Link> createCrawlerStoreOutlinks(final ProcessorURI uri) {
        // The list is created lazily, so null means no outlink passed the URL filters. Each anchor
        // text yields its own Link with the same destination. An HTMLLinkContext with an empty
        // anchor list adds nothing, which can leave an empty, non-null list.
        List<Link> ret = null;
        for (org.archive.modules.extractor.Link link : uri.getOutLinks()) {
            //For the link destination, we want to pass a reasonable id value that can be tested
            //efficiently in UrlStore
            String fixedLink = SiteHarvesterUtils.canonicalizeUrlForDocId(link.getDestination().toString(),config);
            //skip urls that wouldn't pass the filters
            if(!BradatoDecideRule.applyUrlFilteringRules(fixedLink, config,null)) {
                log.trace("ignoring outlink for crawl storage because it doesn't pass uri filtering rules - %s",fixedLink);
                continue;
            }
            List<String> anchorText = null;
            if (link.getContext() instanceof HTMLLinkContext) {
                anchorText = ((HTMLLinkContext) link.getContext()).getAnchorText();
            }
            if (ret == null) {
                ret = new ArrayList<Link>();
            }
            if (anchorText != null) {
                for (String at : anchorText) {
                    ret.add(new Link(fixedLink, at));
                }
            } else {
                ret.add(new Link(fixedLink, null));
            }
        }

        return ret;
    }

    /**
     * Look for a meta redirect instruction on the page being processed.
     */
    private boolean foundMetaRedirect(ProcessorURI uri) {
        return BradatoHeritrixUtils.getMetaRefreshRedirect(uri) != null;
    }

    /**
     * See if the URI for this page has a canonical representation. Use this code in case content is duplicated between
     * pages on the site and one page indicates the canonical location of the referenced page. If one is found,
     * return it
     * 
     * If the page is processed by our html extractor, then it is set as a field in the ProcessorURI. If the content is
     * non-HTML, then we need to go through part of the response headers looking for a 'link' response header
     * 
     * @param uri
     * @return String of canonical version of page or null
     */
    private String getCanonicalPage(ProcessorURI uri, Header[] responseHeaders) {
        // A canonical page found by the HTML extractor takes precedence over any Link response
        // header.
        if (BradatoExtractorHTML.hasCanonicalPage(uri)) {
            String canonicalPage = BradatoExtractorHTML.getCanonicalPage(uri);
            if (canonicalPage != null) {
                return canonicalPage;
            }
        }

        if (responseHeaders != null) {
            // format of the link: <url>;\sparam="value"+
            // for instance: <http://www.example.com/url.html>;\srel="canonical"
            for (Header h : responseHeaders) {
                if ("link".equalsIgnoreCase(h.getName())) {
                    String value = h.getValue();
                    if (value != null) {
                        Matcher matcher = null;
                        Matcher m = HTTP_HEADER_CANONICAL_LINK_PATTERN_DOUBLE_QUOTE.matcher(value);
                        if (m.find()) {
                            matcher = m;
                        } else {
                            m = HTTP_HEADER_CANONICAL_LINK_PATTERN_SINGLE_QUOTE.matcher(value);
                            if (m.find()) {
                                matcher = m;
                            }
                        }

                        if (matcher != null) {
                            return matcher.group(1);
                        }
                    }
                }
            }
        }

        // no canonical entry
        return null;
    }

    /**
     * Wraps the settings given to the parent writer so that WriterPoolProcessor.COMPRESS always
     * reads as false. Every other key is passed straight to the wrapped provider.
     */
    private static class ForceState implements StateProvider {
        private final StateProvider base;

        public ForceState(StateProvider base) {
            this.base = base;
        }

        @Override
        public <T> T get(Object module, Key<T> key) {
            // Keys are compared by identity with the COMPRESS constant, not by equals.
            if (key == WriterPoolProcessor.COMPRESS) {
                return (T) Boolean.FALSE;
            }
            return base.get(module, key);
        }
    }
}
