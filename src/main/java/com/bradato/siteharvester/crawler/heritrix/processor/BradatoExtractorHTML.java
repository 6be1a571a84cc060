package com.bradato.siteharvester.crawler.heritrix.processor;

import com.bradato.model.error.ConnectorError;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.crawler.heritrix.processor.crawlerstore.CrawlerStoreProcessorUtils;
import com.bradato.siteharvester.jscrawler.BrowserExecutor;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.textextraction.html.HtmlLink;
import com.bradato.textextraction.html.ProtoHtmlProcessor;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.io.IOUtils;
import org.archive.io.ReplayInputStream;
import org.archive.modules.ProcessorURI;
import org.archive.modules.extractor.ExtractorHTML;
import org.archive.modules.extractor.HTMLLinkContext;
import org.archive.modules.extractor.Hop;
import org.archive.modules.extractor.Link;
import org.archive.net.UURI;
import org.archive.net.UURIFactory;
import org.archive.settings.Sheet;
import org.archive.state.StateProvider;

/**
 * An extension to the Heritrix ExtractorHTML processor that allows us to look at pages
 * using a headless browser and grab javascript links also.  By default, it will
 * delegate all of the work to ExtractorHTML but can also use an bradato javascript
 * capable html processor to do its link gathering.
 */
public class BradatoExtractorHTML extends ExtractorHTML {
    /**
     * Metadata key used to record the canonical page of a URI.
     */
    private static final String CURI_CANONICAL_LINK_METADATA = "canonical.link";
    /**
     * Pattern used to find the rel="canonical" strings in link tags; the only ones we care about.
     */
    private static final Pattern CANONICAL_PATTERN = Pattern.compile("rel=\"canonical\"|rel='canonical'", Pattern.CASE_INSENSITIVE);

    /**
     * Pattern used to parse out the href string in links when double quotes are used.
     */
    private static final Pattern HREF_PATTERN_DOUBLE_QUOTE = Pattern.compile("href=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);


    /**
     * Pattern used to parse out the href string in links when single quotes are used.
     */
    private static final Pattern HREF_PATTERN_SINGLE_QUOTE = Pattern.compile("href='([^']*)'", Pattern.CASE_INSENSITIVE);

    /**
     * Name of the HTML link element.
     * The attributes are not parsed out since they are saved in the href
     */
    public static final String LINK = "link";
    /**
     * Our logging object
     */
    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoExtractorHTML.class);

    /**
     * The threshold value (in seconds) in which we will allow meta redirects with refreshes
     * at or below this time. Refreshes above this will be ignored.
     */
    private int metaRedirectThreshold;


    private static final long serialVersionUID = -3096973032783382945L;
    /**
     * How many times we used the bradato proto HTML processor
     */
    private AtomicLong numberOfProtoHtmlProcessorCalls = new AtomicLong(0);

    /**
     * How many not-modified pages were filled in from the previous crawl info
     */
    private AtomicLong numNotModifedSincePages = new AtomicLong(0);
    /**
     * During setup, we read the meta redirect threshold from the crawler configuration.
     */
    @Override
    public void initialTasks(StateProvider global) {
        // The base setup runs first. The threshold comes from the configuration of the crawler
        // registered under this job's crawl name.
        super.initialTasks(global);

        String job = ((Sheet)global).getSheetManager().getCrawlName();
        HeritrixCrawler crawler = HeritrixEngine.getInstance().getCrawler(job);
        this.metaRedirectThreshold = crawler.getConfiguration().getMetaRedirectThreshold();
    }

    /* (non-Javadoc)
     * @see org.archive.crawler.extractor.ExtractorHTML#shouldProcess(org.archive.crawler.datamodel.CrawlURI)
     */
    @Override
    protected boolean shouldProcess(ProcessorURI uri) {
        // A 304 response is accepted here whatever the base check decides, so innerExtract can
        // restore outlinks from the previous crawl info.
        if (uri.getFetchStatus() == HttpStatus.SC_NOT_MODIFIED) {
            return true;
        }

        return super.shouldProcess(uri);
    }

    /* (non-Javadoc)
     * @see org.archive.crawler.extractor.ExtractorHTML#innerExtract(org.archive.crawler.datamodel.CrawlURI)
     */
    @Override
    public boolean innerExtract(ProcessorURI curi) {

        //If the page is still not modified, just fill in the outlinks and pull from recorder
        if (curi.getFetchStatus() == HttpStatus.SC_NOT_MODIFIED) {
            // When no previous crawl info is available, a 304 falls through to the normal JS or
            // HTML processing below.
            if (CrawlerStoreProcessorUtils.populateUriWithPreviousCrawlInfo(curi)) {
                log.trace("URL[%s] Adding previous crawl outlinks to status 304 page", curi);
                this.numNotModifedSincePages.incrementAndGet();
                return true;
            }
        }

        //If the Javascript crawler was used, we needed to do a little more work
        if (curi.getData().get("jsPageInfo") != null) {
            // A successful JS parse replaces all other extraction, including the base extractor
            // and the proto processor. On an IOException, processing falls back to the default
            // path.
            try {
                doBradatoJSHtmlParsing(curi);
                return true;
            }
            catch (IOException e) {
                log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, e,
                        "HTML anchor text JS processing for %s failed. Default link processing is being used", curi);
            }
        }

        // The base extractor runs first so its outlinks already exist. The proto pass below merges
        // into them by destination, adding anchor text instead of duplicate links.
        boolean ret = super.innerExtract(curi);

        SiteHarvesterUtils.ContentType contentType = SiteHarvesterUtils.parseContentType(curi.getContentType());
        String mimeType = contentType.getMimeType();

        // This is a substring test, so a MIME type carrying extra text still counts as HTML. A
        // null MIME type skips the proto processing.
        if (mimeType != null && mimeType.contains("text/html")) {

            //Only successful responses with content are processed
            if ((curi.getFetchStatus() >= 200 && curi.getFetchStatus() < 300) && (curi.getContentLength() > 0)) {
                ReplayInputStream is = null;

                try {
                    // The counter is incremented before the stream is read, so it counts attempts,
                    // including ones that fail.
                    this.numberOfProtoHtmlProcessorCalls.incrementAndGet();
                    is = curi.getRecorder().getReplayInputStream();

                    //Position the stream at the start of the response body
                    is.setToResponseBodyStart();

                    //Process the HTML web page but note at this point we still don't know what
                    //the character set of the HTTP is.
                    ProtoHtmlProcessor proto = new ProtoHtmlProcessor(is);
                    // The charset from the Content-Type header is only a hint to detection and may
                    // be absent.
                    String suspectedEncoding = contentType.getCharset();

                    //Detect the character set and build the HTML string
                    proto.detectCharsetAndBuildHtmlString(suspectedEncoding);

                    String detectedEncoding = proto.getDetectedCharsetName();
                    doBradatoHtmlParsing(curi, proto, detectedEncoding);

                } catch (IOException e) {
                    log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, e,
                            "HTML anchor text processing for %s failed.  Default link processing is being used", curi);
                } finally {
                    if (is != null) {
                        // The replay stream is closed whether parsing succeeded or threw.
                        IOUtils.closeQuietly(is);
                    }
                }
            }

            // Any text/html page is reported as handled, even if the base extractor returned false
            // or the proto pass failed.
            ret = true;  //HTML pages are always reported as handled
        }

        return ret;
    }


    /**
     * Process using javascript crawler to pull all of the links
     *
     * @param curi
     * @throws IOException
     */
    private void doBradatoJSHtmlParsing(ProcessorURI curi) throws IOException
    {
        log.trace("URL[%s] Doing bradato JS html processing (path='%s')", curi, curi.getPathFromSeed());

        //Remove all outlinks - we are starting over
        curi.getOutLinks().clear();

        // The presence of this key was already checked in innerExtract, which is the only caller.
        BrowserExecutor.PageInfo pageInfo = (BrowserExecutor.PageInfo)curi.getData().get("jsPageInfo");

        String detectedEncoding = pageInfo.getDetectedEncoding();

        //Add plain outlinks (and attached anchors text)
        List<BrowserExecutor.LinkInfo> links = pageInfo.getLinks();

        //Record the canonical page
        String canonicalPage = pageInfo.getCanonical();
        if (canonicalPage != null) {
            try {
                UURI dest = UURIFactory.getInstance(curi.getUURI(), canonicalPage);
                canonicalPage = dest.getURI();
            } catch (URIException e) {
                log.trace("Failed to get full canonical page URI so using relative one [%s] - %s", canonicalPage, e);
            }
            curi.getData().put(CURI_CANONICAL_LINK_METADATA, canonicalPage);
        }

        // Outlinks were cleared above, so duplicates can only come from repeats within the
        // browser's own link list. A repeat only gains another anchor text.
        for (BrowserExecutor.LinkInfo linkInfo : links) {
            String anchorText = linkInfo.getAnchorText();
            String anchorLink = linkInfo.getAnchorLink();

            log.trace("URL[%s] JS crawler found link anchorText='%s', href='%s'", curi, anchorText, anchorLink);

            //If we already have this link, all we need to do is update the anchor text if necessary
            String linkAsUriStr = null;
            try {
                UURI linkAsUri = UURIFactory.getInstance(curi.getUURI(), anchorLink);
                linkAsUriStr = linkAsUri.toString();
            }
            catch (URIException e) {
                //Invalid links will throw exceptions and we can't do anything with them
                log.trace("URL[%s] Ignoring invalid link anchorText='%s', href='%s' - %s", curi, anchorText, anchorLink, e.getMessage());
                continue;
            }

            Link outLink = findOutlink(curi, linkAsUriStr);
            if (outLink == null) {
                //We do not already have this, so add it
                log.trace("URL[%s] Adding new HTML body outlink found by JS crawler '%s'", curi, linkAsUriStr);
                // Every new link is tagged as an a/href NAVLINK, wherever the browser found it.
                outLink = new Link(curi.getUURI(), linkAsUriStr, new HTMLLinkContext("a", "href"), Hop.NAVLINK);
                curi.getOutLinks().add(outLink);
                this.numberOfLinksExtracted.incrementAndGet();
            }

            ((HTMLLinkContext)outLink.getContext()).addAnchorText(anchorText);

        }

        //Add redirect from resided JS
        String redirUrl = pageInfo.getRedirectUrl();
        if (redirUrl != null) {
            int redirThreshold = pageInfo.getRedirectThreshold();
            BrowserExecutor.RedirectType redirType = pageInfo.getRedirectType();

            // Redirect types other than META and JAVASCRIPT reach the drop branch, and so do META
            // redirects whose refresh exceeds the configured threshold.
            if (!redirType.equals(BrowserExecutor.RedirectType.NONE) && (redirUrl!=null)) {

                //Only add meta redirect within the metaRedirectThreshold configuration
                if (redirType.equals(BrowserExecutor.RedirectType.META) && redirThreshold <= metaRedirectThreshold) {
                    //OK proceed
                    Link redirLink = new Link(curi.getUURI(), redirUrl, HTMLLinkContext.META, Hop.REFER);
                    curi.getOutLinks().add(redirLink);
                    log.trace("URL[%s] Adding new redirect (meta) link found by JS crawler %s", curi, redirLink);
                    this.numberOfLinksExtracted.incrementAndGet();
                } else if (redirType.equals(BrowserExecutor.RedirectType.JAVASCRIPT)) {
                    // JavaScript redirects are added regardless of the meta threshold, as
                    // speculative hops.
                    Link redirLink = new Link(curi.getUURI(), redirUrl, HTMLLinkContext.JS_MISC, Hop.SPECULATIVE);
                    curi.getOutLinks().add(redirLink);
                    log.trace("URL[%s] Adding new redirect (javascript) link found by JS crawler %s", curi,redirLink);
                    this.numberOfLinksExtracted.incrementAndGet();
                }
                else {
                    log.trace("URL[%s] Dropping redirect outlink %s (%s)", curi, redirUrl, redirType);
                }
            }
        }

        //Set the document characteristics for indexing later
        curi.getData().put("proto.html.string", pageInfo.getDom());
        // The same keys as the proto path are used, so readers of the HTML string and encoding do
        // not need to know which path produced them.
        curi.getData().put("proto.html.encoding", detectedEncoding);
    }

    /**
     * Uses the ProtoHtmlProcessor to pull links and record
     * where they were found in the HTML.  It also stores the generated HTML string.
     * @param curi
     * @param proto
     * @param detectedEncoding
     * @throws IOException
     */
    private void doBradatoHtmlParsing(ProcessorURI curi, ProtoHtmlProcessor proto, String detectedEncoding) throws IOException
    {
        // Unlike the JS path, outlinks are not cleared here; links are merged into those found by
        // the base extractor.
        log.trace("URL[%s] Doing bradato html processing", curi);

        //Now add all found links
        for (HtmlLink link : proto.getOutgoingLinks()) {
            log.trace("URL[%s] Proto processor found link %s", curi, link);

            //If we already have this link, all we need to do is update the anchor text if necessary
            String linkAsUriStr = null;
            try {
                UURI linkAsUri = UURIFactory.getInstance(curi.getUURI(), link.getHref());
                linkAsUriStr = linkAsUri.toString();
            }
            catch (URIException e) {
                //Invalid links will throw exceptions and we can't do anything with them
                log.trace("URL[%s] Ignoring invalid found link %s - %s", curi, link, e);
                continue;
            }

            // An existing HTML link to the same resolved destination is reused, so only its anchor
            // text is extended.
            Link outLink = findOutlink(curi, linkAsUriStr);
            if (outLink == null) {
                //We do not already have this, so add it
                outLink = new Link(curi.getUURI(), linkAsUriStr, new HTMLLinkContext("a", "href"), Hop.NAVLINK);
                curi.getOutLinks().add(outLink);
                log.trace("URL[%s] Adding new HTML body outlink found only by proto processor %s", curi, outLink);
                this.numberOfLinksExtracted.incrementAndGet();
            }

            ((HTMLLinkContext)outLink.getContext()).addAnchorText(link.getAnchorText());
        }

        //Set the document characteristics for indexing later
        curi.getData().put("proto.html.string", proto.getHtmlAsString());
        // A later proto or JS pass on the same URI overwrites these values.
        curi.getData().put("proto.html.encoding", detectedEncoding);
    }

    /**
     * Searches for a link already in the proessor outlinks and returns it.  If not available, it returns null.
     * @param curi
     * @param linkToFind
     * @return
     * @throws URIException
     */
    private Link findOutlink(ProcessorURI curi, String linkToFind) throws URIException {

        //See if we already have this link
        if (curi.getOutLinks() != null) {
            // Only HTMLLinkContext links can match, because callers cast the returned link's
            // context to add anchor text. Destinations are compared as exact strings.
            for (Link ol : curi.getOutLinks()) {
                if (ol.getContext() instanceof HTMLLinkContext) {
                    if (linkToFind.equals(ol.getDestination().toString())) {
                        return ol;
                    }
                }
            }
        }

        // Returns null when there are no outlinks or no match.
        return null;
    }

    /* (non-Javadoc)
     * @see org.archive.crawler.extractor.ExtractorHTML#processGeneralTag(org.archive.crawler.datamodel.CrawlURI, java.lang.CharSequence, java.lang.CharSequence)
     */
    @Override
    protected void processGeneralTag(ProcessorURI curi, CharSequence element, CharSequence cs) {
        // Normal tag handling always happens first. Only link tags with a canonical rel are
        // examined further.
        super.processGeneralTag(curi, element, cs);
        if (element != null &&
            element.toString().equalsIgnoreCase(LINK) &&
            hasCanonicalLink(cs))
        {
            // A double-quoted href is preferred. A single-quoted one is tried only when no
            // double-quoted href exists, and unquoted hrefs are never matched.
            Matcher matcher = null;
            Matcher doubleQuoteMatcher = HREF_PATTERN_DOUBLE_QUOTE.matcher(cs);
            if (doubleQuoteMatcher.find()) {
                matcher = doubleQuoteMatcher;
            } else {
                final Matcher singleQuoteMatcher = HREF_PATTERN_SINGLE_QUOTE.matcher(cs);
                if (singleQuoteMatcher.find()) {
                    matcher = singleQuoteMatcher;
                }
            }

            if (matcher != null) {
                String canonicalPage = matcher.group(1);

                try {
                    UURI dest = UURIFactory.getInstance(curi.getUURI(), canonicalPage);
                    canonicalPage = dest.getURI();
                } catch (URIException e) {
                    log.trace("Failed to get full canonical page URI so using relative one [%s] - %s", canonicalPage, e);
                }
                // A later canonical link tag on the same page overwrites the earlier value.
                curi.getData().put(CURI_CANONICAL_LINK_METADATA, canonicalPage);
            }
        }
    }

    @Override
    protected void handleMetaRefresh(ProcessorURI curi, String content) {
        // The delay is the integer before the first ';', for example "5; url=/next" or " 5 ; url=/next"
        // give 5. A missing semicolon, a leading ';' or an unparsable number all give 0, which counts
        // as immediate.
        int seconds = 0;
        if(content != null){
            int semicolon = content.indexOf(';');
            if(semicolon > 0){
                try{
                    seconds = Integer.parseInt(content.substring(0, semicolon).trim());
                }catch(NumberFormatException e){
                    seconds = 0;
                }
            }
        }
        // A refresh exactly at the threshold is still followed.
        if(this.metaRedirectThreshold >= seconds){
            super.handleMetaRefresh(curi, content);
        } else {
            log.trace("Ignoring meta refresh redirect directive on %s because the threshold %d is less than the refresh seconds of %d", curi, this.metaRedirectThreshold, seconds);
        }
    }


    /* (non-Javadoc)
     * @see org.archive.crawler.extractor.ExtractorHTML#report()
     */
    public String report() {
        StringBuilder ret = new StringBuilder();
        ret.append("Processor: com.bradato.siteharvester.crawler.heritrix.processor.BradatoExtractorHTML\n");
        ret.append("  Function:          Link extraction on HTML documents\n");
        ret.append("  ProcessorURIs handled: " + numberOfCURIsHandled.get() + "\n");
        ret.append("  ProcessorURIs handled by Bradato HTML processor: " + numberOfProtoHtmlProcessorCalls.get() + "\n");
        ret.append("  ProcessorURIs skipped (If-Modified-Since Not-Modified): " + this.numNotModifedSincePages.get() + "\n");
        ret.append("  Links extracted:   " + numberOfLinksExtracted.get() + "\n\n");
        return ret.toString();
    }


    private boolean hasCanonicalLink(final CharSequence cs)
    {
        // The match is null-safe, case-insensitive, accepts either quote style, and may occur
        // anywhere in the tag text.
        return cs != null && CANONICAL_PATTERN.matcher(cs).find();
    }

    /**
     * Used to test if a page has a canonical link
     * @param uri
     * @return
     */
    public static boolean hasCanonicalPage(ProcessorURI uri)
    {
        // This is true once either path has stored a canonical, even an unresolved relative one.
        return (uri.containsDataKey(CURI_CANONICAL_LINK_METADATA));
    }

    /**
     * Returns the link's url if a canonical one exist on a page
     * @param uri
     * @return
     */
    public static String getCanonicalPage(ProcessorURI uri)
    {
        return (String)uri.getData().get(CURI_CANONICAL_LINK_METADATA);

    }


    /**
     * Returns the extracted HTML outputted from Bradato's proto HTML processor
     * @param uri
     * @return
     */
    public static String getExtractedHtmlString(ProcessorURI uri)
    {
        return (String)uri.getData().get("proto.html.string");
    }

    /**
     * Clears all the proto HTML Heritrix keys used for this extractor.  You must chain your
     * processing calls however and wait for BradatoExtractorHTML to do its work prior to
     * calling this method.
     * @param uri
     */
    public static void clearProtoHtmlInfo(ProcessorURI uri)
    {
        uri.getData().remove("proto.html.encoding");
        uri.getData().remove("proto.html.string");
        uri.getData().remove("proto.html.string.2");
    }

    /**
     * Clears all the JS Info linked to a page.
     * @param uri
     */
    public static void clearJSCrawlerPageInfo(ProcessorURI uri)
    {
        uri.getData().remove("jsPageInfo");
    }

    /**
     * Returns the detected encoding of the character set of the page
     * @param uri
     * @return
     */
    public static String getProtoHtmlEncoding(ProcessorURI uri)
    {
        return SiteHarvesterUtils.getDetectedEncoding(uri);
    }

    /**
     * Empties the outlinks array of all values.
     *
     * @param uri
     */
    public static void clearOutLinks(ProcessorURI uri)
    {
        // This removes every outlink, including those from the base extractor, not only the JS
        // crawler's.
        uri.getOutLinks().clear();
    }
}
