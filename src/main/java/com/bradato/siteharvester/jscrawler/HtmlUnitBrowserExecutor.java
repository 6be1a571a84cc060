package com.bradato.siteharvester.jscrawler;

import com.bradato.platform.util.Pair;
import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.htmlunit.BradatoHttpWebConnection;
import com.bradato.siteharvester.htmlunit.ScriptDownloadInterceptor;
import com.bradato.siteharvester.jscrawler.exception.EncodingHandler;
import com.bradato.siteharvester.jscrawler.exception.EncodingHandlerImpl;
import com.bradato.siteharvester.jscrawler.exception.ErrorListener;
import com.bradato.siteharvester.jscrawler.exception.MetaRedirectHandler;
import com.bradato.siteharvester.jscrawler.htmlunitextends.BradatoCrawlerWebClient;
import com.bradato.siteharvester.jscrawler.htmlunitextends.HtmlUnitCookieManagerExtention;
import com.bradato.siteharvester.jscrawler.htmlunitextends.HttpClientWebConnection;
import com.bradato.siteharvester.jscrawler.htmlunitextends.LinkGatheringFalsifyingWebConnection;
import com.bradato.util.ObjectUtils;
import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.IncorrectnessListener;
import com.gargoylesoftware.htmlunit.NicelyResynchronizingAjaxController;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebWindow;
import com.gargoylesoftware.htmlunit.html.DomElement;
import com.gargoylesoftware.htmlunit.html.FrameWindow;
import com.gargoylesoftware.htmlunit.html.HtmlAnchor;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlOption;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlSelect;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.log4j.Logger;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;

/**
 * Configured through setters, then used by execute; each execute call builds and closes its own
 * WebClient, so only these settings carry over between fetches.
 */
public class HtmlUnitBrowserExecutor implements BrowserExecutor {
    private static Logger log = Logger.getLogger(HtmlUnitBrowserExecutor.class);
    /**
     * Shared by every WebClient this class builds; both handlers only log at trace level, so CSS
     * and HTML parse complaints never surface as errors.
     */
    private static final NoOpCssErrorHandler NOOP_CSS_ERROR_HANDLER = new NoOpCssErrorHandler();
    private static final NoOpIncorrectnessListener NOOP_INCORRECTNESS_LISTENER = new NoOpIncorrectnessListener();

    private boolean crawlClickHandlers = false;
    private boolean crawlPseudoUrls = false;
    /**
     * In seconds; getWebClient applies it only when positive, so the default -1 keeps the HtmlUnit
     * client's own timeout.
     */
    private long fetchTimeout = -1;
    /**
     * Handed to WebClient.setJavaScriptTimeout; a script that overruns it is reported through
     * ErrorListener as ERR_SCRIPT_EXE_TIMEOUT.
     */
    private long scriptExecutionTimeout = 5000;
    /**
     * Milliseconds passed to waitForBackgroundJavaScript after the page loads; jobs still pending
     * after this wait flag the page as partially executed.
     */
    private long backgroundScriptExeWaitTime = 10000;
    /**
     * When null or empty, execute installs no ScriptDownloadInterceptor, so every script is
     * downloaded.
     */
    private List<Pair<CrawlerConfig.MatchType, String>> scriptExcludeRules;

    /**
     * Passed through the static BradatoHttpWebConnection.setMaxFilesize at the start of each
     * execute; an IOException whose message contains "Max" is then mapped to
     * FileSizeLimitExceededException.
     */
    private long maxFileSize = MAX_FILE_SIZE;  
    private BrowserVersion browserVersion = BrowserVersion.FIREFOX_17;
    
    /**
     * Never null, because setEncodingHandler ignores a null argument and keeps the current
     * handler.
     */
    private EncodingHandler encodingHandler = new EncodingHandlerImpl();

    /**
     * Copied onto the HtmlUnitCookieManagerExtention created for each fetch.
     */
    private String cookieSpecPolicy = "rfc2109";

    /**
     * Exact node names: getLink keeps only these elements, while getClickHandlerResults skips
     * them, so an onclick on one of these tags is handled in addToList instead.
     */
    private static final List<String> STANDARD_LINK_TYPES = ObjectUtils.newList(new String[]{"a", "img", "link", "form",
            "area", "frame", "iframe"});

    @Override
    public long getBackgroundScriptExeWaitTime() {
        return backgroundScriptExeWaitTime;
    }

    @Override
    public void setBackgroundScriptExeWaitTime(long backgroundScriptExeWaitTime) {
        this.backgroundScriptExeWaitTime = backgroundScriptExeWaitTime;
    }

    @Override
    public void setScriptExecutionTimeout(long pScriptExecutionTimeout) {
        scriptExecutionTimeout = pScriptExecutionTimeout;
    }

    @Override
    public long getScriptExecutionTimeout() {
        return scriptExecutionTimeout;
    }

    @Override
    public void setFetchTimeout(long pFetchTimeout) {
        fetchTimeout = pFetchTimeout;
    }

    @Override
    public long getFetchTimeout() {
        return fetchTimeout;
    }

    public void setScriptExcludeRules(List<Pair<CrawlerConfig.MatchType, String>> pScriptExcludeRules) {
        scriptExcludeRules = pScriptExcludeRules;
    }

    public List<Pair<CrawlerConfig.MatchType, String>> getScriptExcludeRules() {
        return scriptExcludeRules;
    }

    public boolean isCrawlClickHandlers() {
        return crawlClickHandlers;
    }

    /**
     * Should pages be crawled looking clicks "invoked" on items in their DOM?
     * 
     * @param crawlClickHandlers
     */
    public void setCrawlClickHandlers(boolean crawlClickHandlers) {
        this.crawlClickHandlers = crawlClickHandlers;
    }

    public boolean isCrawlPseudoUrls() {
        return crawlPseudoUrls;
    }

    /**
     * Set to true when <a href=javascript:foo>bar</a> links should be crawled.
     * 
     * @param crawlPseudoUrls
     */
    public void setCrawlPseudoUrls(boolean crawlPseudoUrls) {
        this.crawlPseudoUrls = crawlPseudoUrls;
    }

    public BrowserVersion getBrowserVersion() {
        return browserVersion;
    }

    public void setBrowserVersion(BrowserVersion browserVersion) {
        this.browserVersion = browserVersion;
    }

    @Override
    public EncodingHandler getEncodingHandler() {
        return encodingHandler;
    }

    @Override
    public void setEncodingHandler(EncodingHandler encodingHandler) {
        // A null handler is ignored rather than stored, so getEncodingHandler can be passed to the
        // connection without a null check.
        if (null != encodingHandler) {
            this.encodingHandler = encodingHandler;
        }
    }

    @Override
    public void setHtmlMaxFileSize(long maximumFileSize) {
        maxFileSize = maximumFileSize;
    }
    
    @Override
    public long getHtmlMaxFileSize(){
    	return maxFileSize;
    }
    

    @Override
    public void setCookieSpecPolicy(String pCookieSpecPolicy) {
        cookieSpecPolicy = pCookieSpecPolicy;
    }

    @Override
    public String getCookieSpecPolicy() {
        return cookieSpecPolicy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageInfo execute(AbstractHttpClient pHttpClient, String pUrl, String suggestedEncoding)
            throws StandardHttpStatusCodeException, BrowserScriptExecutionTimeoutException, InvalidURLException,
            InvalidRequestPageException, UnknownException, FileSizeLimitExceededException, InvalidInputException {

        // The end times start at -1 to mark steps not yet reached; the finally block fills any
        // still negative with the current time so the logged durations stay meaningful after an
        // early exception.
        WebClient webClient = null;
        
        HtmlPage htmlPage = null;
        PageInfo pageInfo = null;
        long fetchStartTime=0, fetchEndTime=-1, waitForJSEndTime=-1, pageInfoEndTime=-1;
        HtmlUnitCookieManagerExtention cookieManager = null;
        try {
            // Runs before validatePrerequiste, so the redirect check there passes for any client;
            // a null URL or a missing cookie store still fails. The parameter stays false on the
            // caller's client afterwards.
            disableRedirect(pHttpClient);
            validatePrerequiste(pUrl, pHttpClient);
            log.trace("URL[" + pUrl + "] Preparing to fetch webpage");
            webClient = getWebClient(pHttpClient, pUrl);
            // HtmlUnit's requests go out through the caller's HttpClient, which is why redirects
            // are turned off on that client as well as in the WebClient.
            HttpClientWebConnection httpClientWebconnection = new HttpClientWebConnection(webClient, pHttpClient);
            if (scriptExcludeRules != null && !scriptExcludeRules.isEmpty()) {
                httpClientWebconnection.setScriptInterceptor(new ScriptDownloadInterceptor(scriptExcludeRules));
            }
            BradatoHttpWebConnection.setMaxFilesize(getHtmlMaxFileSize());
            // The same suggestedEncoding is later stored as the detected encoding on whatever
            // PageInfo is returned.
            httpClientWebconnection.setForcedEncoding(suggestedEncoding);
            httpClientWebconnection.setEncodingHandler(getEncodingHandler());
            
            webClient.setWebConnection(httpClientWebconnection);
            // Wraps the connection and installs itself; the click passes switch it to falsifying.
            new LinkGatheringFalsifyingWebConnection(webClient);

            // The cookie manager reads and writes the HttpClient's cookie store, which is why
            // validatePrerequiste rejects a client without one.
            cookieManager = new HtmlUnitCookieManagerExtention(pHttpClient);
            cookieManager.setCookieSpecPolicy(getCookieSpecPolicy());
            webClient.setCookieManager(cookieManager);
            log.trace("WebClient cookies enabled=" + cookieManager.isCookiesEnabled() + " cookies: "
                    + cookieManager.getCookies());
            // new URL(pUrl) is where a syntactically bad URL first fails, with
            // MalformedURLException, which the catch below turns into InvalidURLException.
            log.trace("WebClient cookies for URL[" + pUrl + "]: " + cookieManager.getCookies(new URL(pUrl)));
            log.trace("URL[" + pUrl + "] Setup done. Initiate to fetch webpage details. Before Get page: "
                    + System.currentTimeMillis() + " millis");
            fetchStartTime = System.currentTimeMillis();
            // Because redirects are disabled, a 3xx response does not get followed;
            // handleHttpStatusCodeException expects it to arrive as
            // FailingHttpStatusCodeException. A response that is not HTML fails the HtmlPage
            // assignment with ClassCastException.
            htmlPage = webClient.getPage(pUrl);
            fetchEndTime = System.currentTimeMillis();
            log.trace("URL[" + pUrl + "] Retrieve web page completed in " + (fetchEndTime - fetchStartTime) + "ms");

            // Only a script timeout with an empty DOM aborts here; other recorded errors are
            // judged later by updatePageInfoWithPartialScriptExecStatus.
            handleErrorIfAny((ErrorListener) webClient.getJavaScriptErrorListener(), htmlPage);
            log.trace("URL[" + pUrl
                    + "] Errors checked. Wait for background script execution, if any, for defined time.");
            // Runs after handleErrorIfAny, so a timeout recorded during this wait never throws; it
            // can only mark the page as partial.
            waitForJSExecution(pUrl, webClient, (ErrorListener) webClient.getJavaScriptErrorListener());
            waitForJSEndTime = System.currentTimeMillis();
            log.trace("URL[" + pUrl + "] Javascript execution completed in " + (waitForJSEndTime - fetchEndTime) + "ms");
            log.trace("URL[" + pUrl + "] No errors. Parse the fetched paged details and prepare pageinfo");
            // Only the download span is passed as the time to download, not the script wait.
            pageInfo = getPageInfo(pUrl, htmlPage, (fetchEndTime - fetchStartTime), webClient);
            pageInfoEndTime = System.currentTimeMillis();
            log.trace("URL[" + pUrl + "] Extracted page info in " + (pageInfoEndTime - waitForJSEndTime) + "ms");

        } catch (FailingHttpStatusCodeException e) {
            // A 301 to 307 status other than 304 produces a redirect PageInfo that is returned
            // normally; any other status is rethrown from the handler.
            pageInfo = handleHttpStatusCodeException(pUrl, e);
        } catch (MalformedURLException e) {
            log.debug("URL[" + pUrl + "] Invalid URL exception");
            throw new InvalidURLException(ERR_URL_INVALID, e.getMessage());
        } catch (ClassCastException e) {
            log.debug("URL[" + pUrl + "] Invalid request page exception. Expected is Html page.");
            throw new InvalidRequestPageException(ERR_INVALID_REQUEST_PAGE, e.getMessage()
                    + ". Requested Page is not a valid HTML page");
        } catch (IOException e) {
            log.debug("URL[" + pUrl + "] IO exception. " + e.getMessage());
            // HandleIOException always throws, so this path returns no PageInfo.
            HandleIOException(e);
        } finally {
            // Log performance metrics
        	
        	if (pageInfo != null){
        		// Set on both normal and redirect PageInfo objects.
        		pageInfo.setDetectedEncoding(suggestedEncoding);
        	}
        	
        	if (fetchEndTime < 0) {
        		fetchEndTime = System.currentTimeMillis();
        	}
        	if (waitForJSEndTime < 0) {
        		waitForJSEndTime = System.currentTimeMillis();
        	}
        	if (pageInfoEndTime < 0) {
        		pageInfoEndTime = System.currentTimeMillis();
        	}

        	// Example: start 1000, fetch end 1400, script end 1900, extraction end 2000 give
        	// Retrieve 400ms, Execute JS 500ms, Extract 100ms and Total 1000ms.
        	long fetchElapsed = fetchEndTime - fetchStartTime;
        	long jsElapsed = waitForJSEndTime - fetchEndTime;
        	long pageInfoElapsed = pageInfoEndTime - waitForJSEndTime;
        	long totalTime = pageInfoEndTime - fetchStartTime;
        	log.debug(String.format("URL[%s] Retrieve: %dms / Execute JS: %dms / Extract: %dms / Total: %dms", pUrl, fetchElapsed, jsElapsed, pageInfoElapsed,totalTime));
        	
        	
        	// Wall-clock time of the HtmlUnit javascript execution.
        	if (pageInfo != null) {
        		// The recorded span runs from the start of the download to the end of link
        		// extraction, so it covers more than script execution alone.
        		pageInfo.setJsBeganTime(fetchStartTime);
        		pageInfo.setJsCompletedTime(pageInfoEndTime);
        	}

            if (webClient != null) {
                // Runs after extraction is finished, because the clicks in getClickHandlerResults
                // and processLinkClick still need live windows.
                closeWebClientJobsWindows(webClient);
                webClient = null;
            }

            if (null != pageInfo) {
                // Redirect PageInfo objects built by handleHttpStatusCodeException hold no
                // extracted links, so only the NONE branch reports an outlink count.
                if (RedirectType.NONE == pageInfo.getRedirectType()) {
                    log.debug("URL[" + pUrl + "] Partial execution: " + pageInfo.getPartialScript() + ". Number outlinks:"
                            + pageInfo.getLinks().size() + ". Elapsed time: " + (fetchEndTime - fetchStartTime) + "ms");
                } else {
                    log.debug("URL[" + pUrl + "] Redirect type: " + pageInfo.getRedirectType().toString()
                            + ". Redirect URL[" + pageInfo.getRedirectUrl() + "] Elapsed time: " + (fetchEndTime - fetchStartTime)
                            + "ms");
                }
            }
        }
        return pageInfo;
    }

    /**
     * Jobs are removed and each job manager shut down before the windows close, so no timer keeps
     * running after the fetch. Any exception is logged and swallowed so that this cleanup in
     * execute's finally block never replaces the result or the exception already on its way out.
     */
    protected void closeWebClientJobsWindows(WebClient client) {
        try {
            List<WebWindow> windows = client.getWebWindows();
            for (WebWindow ww : windows) {
                ww.getJobManager().removeAllJobs();
                ww.getJobManager().shutdown();
            }
            client.closeAllWindows();
        } catch (Exception e) {
            log.warn("Exception shutting down HtmlUnit WebClient objects: " + e.getMessage(), e);
        }
    }

    /**
     * Checks run in order: null URL, redirects still enabled on the client, then missing cookie
     * store; the first failure throws InvalidInputException.
     */
    private void validatePrerequiste(String pUrl, AbstractHttpClient httpClient) throws InvalidInputException {
        if (null == pUrl) {
            log.error("URL[null] Error code = " + ERR_URL_NULL + ". Error Message = Request URL is null");
            throw new InvalidInputException(ERR_INVALID_INPUT, "Request URL is null");
        }

        // Reads the same parameter that disableRedirect writes.
        if (httpClient.getParams().isParameterTrue("http.protocol.handle-redirects")) {
            throw new InvalidInputException(
                    ERR_INVALID_INPUT,
                    "Redirection on HttpClient object must be disabled to capture redirection on requested page");
        }

        if (null == httpClient.getCookieStore()) {
            throw new InvalidInputException(ERR_INVALID_INPUT,
                    "HttpClient object must contain cookie store. HtmlUnit requires cookie store to get/add cookie.");
        }
    }

    /**
     * Changes the caller's client in place, so the client keeps redirects disabled after execute
     * returns.
     */
    private void disableRedirect(AbstractHttpClient pHttpClient) {
        pHttpClient.getParams().setParameter("http.protocol.handle-redirects", false);
    }

    /**
     * Handle IO exception separately for FileSizeLimitExceededException
     * 
     * @param e
     *            - IOException generated by the HttpClientWebConnection call
     * @throws FileSizeLimitExceededException
     *             - thrown if the content fetched exceeds the maximum limit
     * @throws UnknownException
     *             - Thrown if any other IOException happens
     */
    private void HandleIOException(IOException e) throws FileSizeLimitExceededException, UnknownException{
    	 // The test is a case-sensitive substring match on the message; a null message, or one
    	 // without "Max", becomes UnknownException with the original message.
    	 if( e.getMessage() != null && e.getMessage().contains("Max"))
    	       throw new FileSizeLimitExceededException(ERR_EXCEEDED_MAX_FILE_SIZE, e.getMessage());
    	 else
    		 throw  new UnknownException(ERR_UNKNOWN, e.getMessage());
    	
    }
    
    /**
     * Example: 302 yields a PageInfo of type STATUS_302 with the Location header as its URL, while
     * 304, 308 or 404 are logged and rethrown as StandardHttpStatusCodeException.
     */
    private PageInfo handleHttpStatusCodeException(String pUrl, FailingHttpStatusCodeException e)
            throws StandardHttpStatusCodeException {
        // Statuses 301 to 307 but 304 become a PageInfo holding the redirect type and the Location
        // header, which may be null. All other statuses are rethrown.
        if (e.getStatusCode() >= 301 && e.getStatusCode() <= 307 && e.getStatusCode() != 304) {
            PageInfo pageInfo = new PageInfo();
            // 304 cannot reach setRedirectType because the range check above excludes it.
            setRedirectType(pageInfo, e.getStatusCode());
            pageInfo.setRedirectUrl(e.getResponse().getResponseHeaderValue("Location"));
            log.warn("URL[" + pUrl + "] Redirect Status: " + e.getStatusCode() + " - " + e.getMessage());
            return pageInfo;
        } else {
            log.error("URL[" + pUrl + "] Error Status: " + e.getStatusCode() + " - " + e.getMessage());
            throw new StandardHttpStatusCodeException(e);
        }
    }

    /**
     * Always returns 0 when it does not throw. It throws only for ERR_SCRIPT_EXE_TIMEOUT when the
     * page's XML is empty; a timeout on a page that has content only logs, and any other error
     * code passes through untouched.
     */
    private int handleErrorIfAny(ErrorListener errListener, HtmlPage htmlPage) throws BrowserScriptExecutionTimeoutException {
        if (errListener == null) {
            return 0;
        }

        switch (errListener.getError()) {
        case ERR_SCRIPT_EXE_TIMEOUT:
            log.error("URL[" + errListener.getScriptUrl() + "] Error code: " + ERR_SCRIPT_EXE_TIMEOUT + " - Script failed to execute within timeout ("
                    + getScriptExecutionTimeout() + "/" + errListener.getExecutionTime() + ")");
            if (htmlPage.asXml().isEmpty()) {
                throw new BrowserScriptExecutionTimeoutException(ERR_SCRIPT_EXE_TIMEOUT, "Script failed to execute within timeout ("
                        + getScriptExecutionTimeout() + "/" + errListener.getExecutionTime() + ")");
            }
            break;
        default:
            break;
        }

        return 0;
    }

    /**
     * Casts and uses errListener without a null check, so it relies on getWebClient having
     * installed an ErrorListener.
     */
    private void waitForJSExecution(String pUrl, WebClient webClient, ErrorListener errListener) {
        log.trace("URL[" + pUrl + "] waitForJSExecution webClient:" + webClient);
        // Blocks for up to the configured milliseconds and returns how many jobs are still
        // pending, so a value above 0 means scripts were still queued or running when the wait
        // ended.
        long jobsRemaining = webClient.waitForBackgroundJavaScript(getBackgroundScriptExeWaitTime());
        log.trace("URL[" + pUrl + "] JobsRemaining in current execution: " + jobsRemaining);
        if (jobsRemaining > 0) {
            log.warn("URL[" + pUrl + "] Error code: " + ERR_BACKGROUND_SCRIPT_EXE_TIMEOUT + " - Background script execution timeout exceeded ("
                    + getBackgroundScriptExeWaitTime() + "ms)");
            // An earlier error code takes precedence: a script load failure recorded during the
            // page load stays as the reported error and is not replaced by the background timeout.
            if (0 == errListener.getError()) {
                errListener.setError(ERR_SCRIPT_EXE_TIMEOUT);
                errListener.setScriptLoadErrorMsg("Background script execution timeout exceeded ("
                        + getBackgroundScriptExeWaitTime() + "ms)");
            }
        }
    }

    /**
     * The order matters: redirect details are read from the client before
     * updatePageInfoWithAnchors runs clicks that clear and reset the client's redirect URL.
     */
    private PageInfo getPageInfo(String pUrl, HtmlPage pHtmlPage, long pTimeToDownload, WebClient webClient) {
        PageInfo pageInfo = new PageInfo();
        pageInfo.setTimeToDownLoad(pTimeToDownload);
        // The DOM snapshot is taken after the background-script wait, so it reflects script
        // changes made within that wait.
        pageInfo.setDom(pHtmlPage.asXml());

        updatePageInfoWithPartialScriptExecStatus(pUrl, pageInfo, pHtmlPage,
                (ErrorListener) webClient.getJavaScriptErrorListener());
        updatePageInfoWithRedirect(pUrl, pageInfo, pHtmlPage, (MetaRedirectHandler) webClient.getRefreshHandler(),
                (BradatoCrawlerWebClient) webClient);
        updatePageInfoWithAnchors(pUrl, pageInfo, pHtmlPage, webClient);
        return pageInfo;
    }

    /**
     * A load failure always marks the page partial. A timeout does so only with a non-empty DOM:
     * for example, a background-job timeout on an empty page sets the error code but leaves the
     * flag false.
     */
    private void updatePageInfoWithPartialScriptExecStatus(String pUrl, PageInfo pageInfo, HtmlPage pHtmlPage,
            ErrorListener errListener) {
        int err = errListener.getError();

        if (ERR_SCRIPT_LOAD_FAILED == err) {
            log.debug("URL[" + pUrl + "] Partial script execution detected (script load failure): " + err + " ["
                    + errListener.getScriptUrl() + "]");
            pageInfo.setPartialScript(true);
        } else if (ERR_SCRIPT_EXE_TIMEOUT == err && !pHtmlPage.asXml().isEmpty()) {
            log.debug("URL[" + pUrl + "] Partial script execution detected (timeout failure after HTML downloaded): " + err);
            pageInfo.setPartialScript(true);
        }
    }

    /**
     * Reads the redirect URL that the client recorded during the page load; the click processing
     * that runs afterwards clears this value.
     */
    private void updatePageInfoWithRedirect(String pUrl, PageInfo pageInfo, HtmlPage pHtmlPage,
            MetaRedirectHandler metaRedirectHandler, BradatoCrawlerWebClient webClient) {
        // A JavaScript redirect takes priority over a META refresh redirect.
        if (null != webClient.getRedirectURL()) {
            log.debug("URL[" + pUrl + "] Page redirect with JavaScript redirection: " + webClient.getRedirectURL());
            pageInfo.setRedirectType(RedirectType.JAVASCRIPT);
            pageInfo.setRedirectUrl(webClient.getRedirectURL());
        } else if (null != metaRedirectHandler.getRedirectURL()) {
            log.debug("URL[" + pUrl + "] Page redirect with Meta redirection: " + metaRedirectHandler.getRedirectURL());
            pageInfo.setRedirectType(metaRedirectHandler.getRedirectType());
            pageInfo.setRedirectUrl(metaRedirectHandler.getRedirectURL());
            // Only META refresh redirects carry a threshold, taken from the refresh handler.
            pageInfo.setRedirectThreshold(metaRedirectHandler.getRedirectThreshold());
        }
    }

    /**
     * 304 never arrives here; any other unlisted code only logs a warning and leaves the redirect
     * type as it was.
     */
    private void setRedirectType(PageInfo pageInfo, int statusCode) {
        switch (statusCode) {
        case 301:
            pageInfo.setRedirectType(RedirectType.STATUS_301);
            break;
        case 302:
            pageInfo.setRedirectType(RedirectType.STATUS_302);
            break;
        case 303:
            pageInfo.setRedirectType(RedirectType.STATUS_303);
            break;
        case 305:
            pageInfo.setRedirectType(RedirectType.STATUS_305);
            break;
        case 306:
            pageInfo.setRedirectType(RedirectType.STATUS_306);
            break;
        case 307:
            pageInfo.setRedirectType(RedirectType.STATUS_307);
            break;
        default:
            log.warn("unexpected redirect type " + statusCode);
            break;
        }
    }

    /**
     * Every step appends to the same link list and nothing removes duplicates; a canonical link
     * element, for example, is added once by getLink and again by getCanonicals.
     */
    private void updatePageInfoWithAnchors(String pUrl, PageInfo pageInfo, HtmlPage pHtmlPage, WebClient webClient) {

        getLink(pUrl, pageInfo, pHtmlPage);
        getCanonicals(pUrl, pageInfo, pHtmlPage);
        getSelectOptionValues(pUrl, pageInfo, pHtmlPage);
        getClickHandlerResults(pUrl, pageInfo, pHtmlPage, webClient);
        getInnerContent(pUrl, pageInfo, pHtmlPage, webClient);
        log.debug(String.format("URL[%s] Total number link(s) found: %d", pHtmlPage.getUrl().toString(), pageInfo.getLinks().size()));
    }

    /**
     * Visits only the frames of the top page, one level deep, and skips frames whose content is
     * not HTML; canonicals are not gathered from frames.
     */
    private void getInnerContent(String pUrl, PageInfo pageInfo, HtmlPage pHtmlPage, WebClient webClient) {
        List<FrameWindow> window = pHtmlPage.getFrames();
        for (int i = 0; i < window.size(); i++) {
            Page page = window.get(i).getEnclosedPage();
            if (page instanceof HtmlPage) {
                HtmlPage innerHtmlPage = (HtmlPage) page;

                getLink(pUrl, pageInfo, innerHtmlPage);
                getSelectOptionValues(pUrl, pageInfo, innerHtmlPage);
                getClickHandlerResults(pUrl, pageInfo, innerHtmlPage, webClient);
            }
        }
    }

    /**
     * Collects the elements whose node name appears in STANDARD_LINK_TYPES, then passes them to
     * addToList; if none match, addToList is not called.
     */
    private void getLink(String pUrl, PageInfo pageInfo, HtmlPage pHtmlPage) {
        List<HtmlElement> htmlElements = new ArrayList<>();
        Iterable<HtmlElement> elements = pHtmlPage.getHtmlElementDescendants();
        for (HtmlElement e : elements) {
            if (!STANDARD_LINK_TYPES.contains(e.getNodeName()))
                continue;
            htmlElements.add(e);
        }
        if (!htmlElements.isEmpty()) {
            addToList(pUrl, pageInfo, htmlElements, pHtmlPage);
        }
    }

    /**
     * Does nothing unless click handlers are crawled. Otherwise it clicks each element outside
     * STANDARD_LINK_TYPES that has a non-empty onclick while the connection is falsifying, so
     * requests caused by a click are recorded as the last link instead of being loaded. The
     * finally block turns falsifying off again even if a click throws.
     */
    private void getClickHandlerResults(String pUrl, PageInfo pageInfo, HtmlPage pHtmlPage, WebClient webClient) {
        if (!isCrawlClickHandlers()) {
            return;
        }

        try {
            // Make the connection only record the requested links instead of loading them
            ((LinkGatheringFalsifyingWebConnection) webClient.getWebConnection()).setFalsifying(true);

            Iterable<HtmlElement> elements = pHtmlPage.getHtmlElementDescendants();
            List<HtmlElement> onclicks = null;
            for (HtmlElement e : elements) {
                if (STANDARD_LINK_TYPES.contains(e.getNodeName()))
                    continue;

                String onClickAttr = e.getOnClickAttribute();
                if ((onClickAttr != null) && (onClickAttr.length() > 0)) {
                    if (onclicks == null) {
                        onclicks = new ArrayList<>();
                    }
                    onclicks.add(e);
                }
            }
            if (onclicks != null) {
                for (HtmlElement htmlElem : onclicks) {
                    ((LinkGatheringFalsifyingWebConnection) webClient.getWebConnection()).setLastLink(null);
                    HtmlPage p = null;
                    try {
                        log.trace("URL[" + pUrl + "] Processing click handler '" + htmlElem + "'");
                        // The three false arguments click with shift, ctrl and alt released. Only
                        // IOException is caught; the HtmlPage cast or any other exception from the
                        // click leaves the method.
                        p = (HtmlPage) htmlElem.click(false, false, false);
                    } catch (IOException e1) {
                        log.warn("URL[" + pUrl + "] Error processing click handler  '" + htmlElem + "'");
                    }

                    String lastLink = ((LinkGatheringFalsifyingWebConnection) webClient.getWebConnection()).getLastLink();
                    // We can also get here by redirection off the webclient
                    if (lastLink == null && p != null)
                        lastLink = ((BradatoCrawlerWebClient) p.getWebClient()).getRedirectURL();

                    if (lastLink != null) {
                        String resultingUrl = lastLink;

                        // Clear the state off the link so we don't accidentally situate
                        // ourselves in a loop if we find a redirect link
                        ((BradatoCrawlerWebClient) pHtmlPage.getWebClient()).setRedirectURL(null);

                        try {
                            // Resolves a relative request against the page; an unparsable result
                            // skips the element.
                            resultingUrl = pHtmlPage.getFullyQualifiedUrl(lastLink).toString().trim();
                        } catch (MalformedURLException e) {
                            continue;
                        }

                        // validateURL serves only as a pass or fail check here; the stored link is
                        // resultingUrl, not the re-encoded string.
                        String validatedUrl = validateURL(resultingUrl);
                        if (null == validatedUrl) {
                            continue;
                        }
                        LinkInfo linkInfo = new LinkInfo();
                        linkInfo.setAnchorLink(resultingUrl);
                        // We could potentially encounter buttons with text contents.
                        linkInfo.setAnchorText(htmlElem.getTextContent().trim());
                        pageInfo.getLinks().add(linkInfo);
                    }
                }
            }
        } finally {
            ((LinkGatheringFalsifyingWebConnection) webClient.getWebConnection()).setFalsifying(false);
        }
    }

    private void getSelectOptionValues(String pUrl, PageInfo pageInfo, HtmlPage pHtmlPage) {
        List<DomElement> selectElements = pHtmlPage.getElementsByTagName("select");

        if (!selectElements.isEmpty()) {
            List<HtmlOption> filtered = new ArrayList<>();

            for (DomElement e : selectElements) {
                if (e instanceof HtmlSelect) {
                    HtmlSelect s = (HtmlSelect) e;
                    List<HtmlOption> options = s.getOptions();
                    if ((options != null) && !options.isEmpty()) {
                        for (HtmlOption o : options) {
                            filtered.add(o);
                        }
                    }
                }
            }

            if (!filtered.isEmpty()) {
                for (HtmlOption o : filtered) {
                    String link = o.getValueAttribute() != null ? o.getValueAttribute() : o.getTextContent() != null ? o
                            .getTextContent().trim() : null;
                    // With no text content, the anchor text falls back to the link string as it
                    // stood before resolution.
                    String text = o.getTextContent() != null ? o.getTextContent().trim() : link;

                    if (link == null)
                        continue;

                    try {
                        link = pHtmlPage.getFullyQualifiedUrl(link).toString().trim();
                    } catch (MalformedURLException e) {
                        continue;
                    }

                    String validatedUrl = validateURL(link);
                    if (null == validatedUrl) {
                        continue;
                    }

                    LinkInfo linkInfo = new LinkInfo();
                    linkInfo.setAnchorLink(link);
                    linkInfo.setAnchorText(text);
                    pageInfo.getLinks().add(linkInfo);
                }
            }
        }
    }

    /**
     * Matches link elements whose rel attribute is exactly "canonical", case-sensitive. The first
     * match's raw href becomes the page's canonical, and every match is also added as an ordinary
     * link.
     */
    private void getCanonicals(String pUrl, PageInfo pageInfo, HtmlPage pHtmlPage) {
        Iterable<HtmlElement> elements = pHtmlPage.getHtmlElementDescendants();
        List<HtmlElement> filtered = new ArrayList<>();

        for (HtmlElement e : elements) {
            if (("link".equals(e.getNodeName())) && e.hasAttribute("rel") && ("canonical".equals(e.getAttribute("rel")))) {
                filtered.add(e);
            }
        }
        if (!filtered.isEmpty()) {
            pageInfo.setCanonical(filtered.get(0).getAttribute("href"));
            addToList(pUrl, pageInfo, filtered, pHtmlPage);
        }
    }

    /**
     * Takes the URL from href, then src, then action, using the first attribute present. Elements
     * with none of these, or with an empty value, add nothing.
     */
    private void addToList(String pUrl, PageInfo pageInfo, List<HtmlElement> domElements, HtmlPage pHtmlPage) {
        for (HtmlElement e : domElements) {
            String link = null;

            if (e.hasAttribute("href")) {
                link = e.getAttribute("href");
            } else if (e.hasAttribute("src")) {
                link = e.getAttribute("src");
            } else if (e.hasAttribute("action")) {
                link = e.getAttribute("action");
            }

            String onClickAttr = e.hasAttribute("onclick") ? e.getAttribute("onclick") : null;

            // Example: an anchor with href "javascript:foo()", 16 characters long, passes the
            // length test against 11 and is clicked. A bare "javascript:" fails that test and
            // falls to the next branch, where resolution or validateURL drops it.
            if (crawlPseudoUrls && (link != null) && (e instanceof HtmlAnchor) && link.length() > "javascript:".length()
                    && link.toLowerCase().startsWith("javascript:")) {
                // Link controlled via javascript link href any pseudo-url
                // (e.g. javascript:foo())
                HtmlAnchor a = (HtmlAnchor) e;
                LinkInfo pseudoLink = processLinkClick(pUrl, pHtmlPage, a);
                if (pseudoLink != null) {
                    pageInfo.getLinks().add(pseudoLink);
                }
            } else if ((null != link) && !link.isEmpty()) {
                try {
                    link = pHtmlPage.getFullyQualifiedUrl(link).toString().trim();
                } catch (MalformedURLException e1) {
                    continue;
                }

                String validatedUrl = validateURL(link);
                if (null == validatedUrl) {
                    continue;
                }
                // With click handlers crawled, an anchor that has an onclick is clicked rather
                // than recorded by its href; if the click reveals no URL, the anchor adds nothing,
                // not even its href.
                if (crawlClickHandlers && (onClickAttr != null) && e instanceof HtmlAnchor) {
                    // Link controlled by onClick handler
                    HtmlAnchor a = (HtmlAnchor) e;
                    LinkInfo onclickControlledLink = processLinkClick(pUrl, pHtmlPage, a);
                    if (onclickControlledLink != null) {
                        pageInfo.getLinks().add(onclickControlledLink);
                    }
                } else {
                    LinkInfo linkInfo = new LinkInfo();
                    linkInfo.setAnchorLink(link);
                    linkInfo.setAnchorText(extractAnchorText(e));
                    pageInfo.getLinks().add(linkInfo);
                }
            }
        }
    }

    /**
     * For img and area elements the alt text is preferred; every other element, or an image
     * without alt, uses its trimmed text content.
     */
    private String extractAnchorText(DomElement domElem) {
        String nodeName = domElem.getNodeName();
        if ("img".equals(nodeName) || "area".equals(nodeName)) {
            if (domElem.hasAttribute("alt")) {
                return domElem.getAttribute("alt").trim();
            }
        }
        return domElem.getTextContent().trim();
    }

    /**
     * Saves and clears the client's redirect URL and switches the connection to falsifying, then
     * clicks. The target is taken first from a redirect URL a script set, then from the
     * connection's last link, then from the new page's URL when it differs from the current one.
     * The finally block restores the saved redirect URL and turns falsifying off. The link is
     * stored as found, without resolution or validateURL.
     */
    private LinkInfo processLinkClick(String pUrl, HtmlPage pHtmlPage, HtmlAnchor a) {
        String linkUrl;
        String origRedirect = null;
        try {
            origRedirect = ((BradatoCrawlerWebClient) pHtmlPage.getWebClient()).getRedirectURL();
            ((BradatoCrawlerWebClient) pHtmlPage.getWebClient()).setRedirectURL(null);
            ((LinkGatheringFalsifyingWebConnection) ((BradatoCrawlerWebClient) pHtmlPage.getWebClient()).getWebConnection())
                    .setFalsifying(true);

            HtmlPage p = null;
            try {
                log.trace(String.format("URL[%s] Clicking link '%s'", pUrl, a.getHrefAttribute()));
                // Any exception from the click is logged and swallowed; p stays null, but a
                // redirect or last link recorded before the failure can still be reported.
                p = (HtmlPage) a.click(false, false, false);
            } catch (Exception e) {
                log.warn(String.format("URL[%s] Error clicking link '%s'", pUrl, a), e);
            }
            linkUrl = ((BradatoCrawlerWebClient) pHtmlPage.getWebClient()).getRedirectURL();
            if (linkUrl == null) {
                linkUrl = ((LinkGatheringFalsifyingWebConnection) ((BradatoCrawlerWebClient) pHtmlPage.getWebClient())
                        .getWebConnection()).getLastLink();
            }
            if ((linkUrl == null) && (p != null)) {
                String clickedUrl = p.getUrl() != null ? p.getUrl().toString() : null;
                if (clickedUrl != null) {
                    // If the link we clicked was a link to the same page we're already on, maybe it's a AJAX in-page link (JS manipulates DOM to show/hide content)
                    if (!pHtmlPage.getUrl().toString().equals(clickedUrl)) {
                        linkUrl = clickedUrl;
                    }
                }
            }
            if (linkUrl == null) {
                return null;
            }
            LinkInfo linkInfo = new LinkInfo();
            linkInfo.setAnchorLink(linkUrl);
            linkInfo.setAnchorText(a.getTextContent().trim());
            return linkInfo;
        } finally {
            ((BradatoCrawlerWebClient) pHtmlPage.getWebClient()).setRedirectURL(origRedirect);
            ((LinkGatheringFalsifyingWebConnection) ((BradatoCrawlerWebClient) pHtmlPage.getWebClient()).getWebConnection())
                    .setFalsifying(false);
        }
    }

    String validateURL(String pURL) {
        if (pURL.toLowerCase().startsWith("javascript")) {
            return null;
        }
        URL url = null;
        URI uri = null;
        boolean retval = true;

        try {
            // URI has stricter requirements than URL, so validate the URL to remove malformed links 
            url = new URL(pURL);
            uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(),
                    url.getRef());
        } catch (MalformedURLException | URISyntaxException e) {
            log.warn("URL[" + pURL + "] Invalid URL. Cannot be added to list of extracted links.");
            retval = false;
        }
        if (!retval) {
            return null;
        }

        return uri.toString();
    }

    private WebClient getWebClient(AbstractHttpClient pHttpClient, String url) {
        BradatoCrawlerWebClient webClient = new BradatoCrawlerWebClient(browserVersion, url);

        // The fetch timeout is in seconds, as the crawl configures it, and HtmlUnit's in
        // milliseconds; with none set, the caller's client keeps its own timeouts.
        // setThrowExceptionOnScriptError(false) routes script errors to ErrorListener instead of
        // aborting getPage.
        if (getFetchTimeout() > 0) {
            webClient.getOptions().setTimeout((int) (1000 * getFetchTimeout()));
        }
        webClient.getOptions().setThrowExceptionOnScriptError(false);
        // Passes the timeout in the units HtmlUnit expects for setJavaScriptTimeout, milliseconds,
        // with no conversion.
        webClient.setJavaScriptTimeout(getScriptExecutionTimeout());
        // Makes AJAX calls started from the page's main thread run synchronously, so their DOM
        // changes are present when the page load and clicks return.
        webClient.setAjaxController(new NicelyResynchronizingAjaxController());
        // This lets us control redirection
        webClient.getOptions().setRedirectEnabled(false);

        // Configure CSS error handling
        webClient.setCssErrorHandler(NOOP_CSS_ERROR_HANDLER);
        // Configure incorrectness handling
        webClient.setIncorrectnessListener(NOOP_INCORRECTNESS_LISTENER);

        // execute and getPageInfo cast the listener to ErrorListener, the refresh handler to
        // MetaRedirectHandler and the client to BradatoCrawlerWebClient. Changing any of these
        // types breaks those casts.
        webClient.setJavaScriptErrorListener(new ErrorListener());
        // Also the source of the META redirect type, URL and threshold read in
        // updatePageInfoWithRedirect.
        webClient.setRefreshHandler(new MetaRedirectHandler());

        return webClient;
    }

    /**
     * Default <code>ErrorHandler</code> to use.
     */
    static class NoOpCssErrorHandler implements ErrorHandler {
        /**
         * All three callbacks only log at trace level and never throw, so CSS problems never stop
         * a page from loading.
         */
        @Override
        public void error(CSSParseException exception) throws CSSException {
            log.trace("CSS error: " + getMessage(exception));
        }

        @Override
        public void fatalError(CSSParseException exception) throws CSSException {
            log.trace("CSS fatal error: " + getMessage(exception));
        }

        @Override
        public void warning(CSSParseException exception) throws CSSException {
            log.trace("CSS warning: " + getMessage(exception));
        }

        private String getMessage(CSSParseException exception) {
            String uri = exception.getURI();
            int line = exception.getLineNumber();
            int col = exception.getColumnNumber();
            if (null == uri) {
                return "[" + line + ":" + col + "] " + exception.getMessage();
            }

            return "'" + uri + "' [" + line + ":" + col + "] " + exception.getMessage();
        }
    }

    /**
     * Logs each HtmlUnit incorrectness notice at trace level, with the origin appended when it is
     * not null.
     */
    static class NoOpIncorrectnessListener implements IncorrectnessListener {
        @Override
        public void notify(String s, Object origin) {
            log.trace("Incorrectness: " + s + " " + (origin != null ? origin : ""));
        }
    }

}
