/*
 * Extends the Heritrix HTTP fetcher with settings read from the crawl configuration: timeouts,
 * proxy, basic/digest and form logins, conditional-GET headers and an optional JavaScript
 * rendering pass. initialTasks has to run first, because it finds the crawler by job name and
 * fills the fields that every later hook reads. configureHttp sets up the commons-httpclient
 * instance and registers credentials. populateCredentials starts a form login for a matching URL
 * only while no unexpired marker cookie exists for that form. After the normal fetch, innerProcess
 * may render a successful HTML page again in a browser executor that gets cookies copied from the
 * main client, and it stores the result in the URI's data map.
 */
package com.bradato.siteharvester.crawler.heritrix.framework;

import com.bradato.crawlerstore.store.CrawlerPageInfo;
import com.bradato.model.error.ConnectorError;
import com.bradato.model.error.PlatformError;
import com.bradato.platform.util.Pair;
import com.bradato.siteharvester.authentication.credential.CustomFormBasedMethod;
import com.bradato.siteharvester.authentication.executor.AuthenticationMethodExecutor;
import com.bradato.siteharvester.authentication.executor.CookieDiffer;
import com.bradato.siteharvester.authentication.executor.FormBasedMethodExecutor;
import com.bradato.siteharvester.authentication.executor.HttpAuthenticationUtils;
import com.bradato.siteharvester.connector.AuthenticationList;
import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.CrawlerPersistenceHandler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.crawler.heritrix.processor.crawlerstore.CrawlerStoreProcessorUtils;
import com.bradato.siteharvester.jscrawler.BrowserExecutor;
import com.bradato.siteharvester.jscrawler.HtmlUnitBrowserExecutor;
import com.bradato.siteharvester.jscrawler.factory.BrowserExecutorFactory;
import com.bradato.siteharvester.util.AdapterUtils;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.textextraction.html.ProtoHtmlProcessor;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.io.IOUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.io.ReplayInputStream;
import org.archive.modules.ProcessorURI;
import org.archive.modules.credential.BasicOrDigestMethod;
import org.archive.modules.credential.FormBasedMethod;
import org.archive.modules.fetcher.FetchHTTP;
import org.archive.net.UURI;
import org.archive.settings.Sheet;
import org.archive.state.Key;
import org.archive.state.KeyManager;
import org.archive.state.StateProvider;

public class BradatoFetchHttp extends FetchHTTP {

	/**
	 * Header names matched case-insensitively in setConditionalGetHeader to choose the conditional
	 * header being built.
	 */
	public static final String LAST_MODIFIED = "Last-Modified";
	public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
	public static final String ETAG = "ETag";
	public static final String IF_NONE_MATCH = "If-None-Match";

	private static final long serialVersionUID = 2780150731005121507L;

	private static final BradatoLogger log = BradatoLogger.getLogger(BradatoFetchHttp.class);

	/**
	 * A null proxyHost means no proxy; handleConnectException aborts the crawl only when this is
	 * set.
	 */
	private transient String proxyHost;
	private transient int proxyPort;
	/**
	 * Becomes true once any basic/digest credential, host or proxy, is registered;
	 * populateCredentials uses it as the default for every request.
	 */
	private transient boolean doHttpAuth = false;
	/**
	 * Filled by configureHttpAuthentication in configuration order; populateCredentials uses the
	 * first entry whose regex matches, and the JavaScript client receives the whole list.
	 */
	private transient List<FormBasedMethod> formAuths = new ArrayList<FormBasedMethod>();
	/**
	 * Held in seconds: configureHttp multiplies it by 1000, while getTimeout and the browser
	 * executor receive it unchanged.
	 */
	private transient int fetchTimeout;

	private transient boolean processJavaScript = false;
	/**
	 * Milliseconds; initialTasks replaces both defaults with configured seconds times 1000, so a
	 * setting of 30 becomes 30000.
	 */
	private transient long scriptExecutionTimeout = 5000; // 5s
	private transient long scriptBackgroundExecutionWaitTime = 10000; // 10s
	private transient List<Pair<CrawlerConfig.MatchType, String>> scriptExcludeRules;
	private transient boolean processClickHandlers = false;
	private transient boolean processPseudoUrls = false;


    private transient HeritrixCrawler crawler;

    private transient boolean enableIfModifiedSince;
    private transient boolean enableIfNoneMatch;
    private transient CrawlerConfig config;
    private transient CrawlerPersistenceHandler crawlerPersistenceHandler;

    /**
     * When true, shouldProcess skips the base class check and accepts only http and https URIs.
     */
    private boolean disableDnsLookups;

    static {
    	// Registers this class with KeyManager once, when the class loads.
    	KeyManager.addKeys(BradatoFetchHttp.class);
    }

    /**
     * One 4.x client per fetch thread, created lazily by configureHttpJavaScript, so concurrent
     * renderings never share a client.
     */
    private transient ThreadLocal<DefaultHttpClient> javaScriptClient = new ThreadLocal<>();

    @Override
    public void initialTasks(StateProvider defaults) {
    	// The cast requires defaults to be a Sheet; the crawl name is the key for finding this
    	// job's crawler.
    	final String job = ((Sheet)defaults).getSheetManager().getCrawlName();
        this.crawler = HeritrixEngine.getInstance().getCrawler(job);
        this.config = this.crawler.getConfiguration();
        this.crawlerPersistenceHandler = this.crawler.getCrawlerPersistenceHandler();
        this.proxyHost = this.config.getProxyHost();
    	this.proxyPort = this.config.getProxyPort();
    	this.fetchTimeout = this.config.getFetchTimeout();
    	this.processJavaScript = this.config.isProcessJavaScript();
    	this.scriptExecutionTimeout = 1000L * this.config.getScriptExecutionTimeout();
    	this.scriptBackgroundExecutionWaitTime = 1000L * this.config.getScriptBackgroundExecutionWaitTime();
    	this.scriptExcludeRules = this.config.getScriptExcludeRules();
    	this.processClickHandlers = this.config.isProcessJavaScriptClickHandlers();
    	this.processPseudoUrls = this.config.isProcessJavaScriptPsuedoUrls();
    	this.enableIfModifiedSince = this.config.isEnableIfModifiedSince();
    	this.enableIfNoneMatch = this.config.isEnableIfNoneMatch();
    	this.disableDnsLookups = this.config.isDisableDnsLookups();
        super.initialTasks(defaults);
    }

	@Override
	protected void configureHttp(final int soTimeout, final String addressStr, final String proxy, final int port) {
		// The soTimeout argument is ignored in favour of the configured seconds, so 20 becomes
		// 20000 ms; the proxy arguments are likewise replaced by the configured proxy.
		int timeout = this.fetchTimeout * 1000; // convert to millis
		super.configureHttp(timeout, addressStr, this.proxyHost, this.proxyPort);
		// The lenient browser-compatibility policy accepts cookies that stricter RFC policies
		// would reject.
		getHttp().getParams().setCookiePolicy("compatibility");
		if (this.config.getAuthenticationMethods() != null) {
			configureHttpAuthentication(getHttp(), this.config.getAuthenticationMethods());
		}
		if(this.config.getProxyAuthenticationMethods() != null) {
			configureProxyAuthentication(getHttp(), this.config.getProxyAuthenticationMethods());
		}
	}
    
    /**
     * Depends on formAuths and the main client already being configured by configureHttp, because
     * it copies basic settings and form logins from them.
     */
    private DefaultHttpClient configureHttpJavaScript() {
    	//lazily create one 4.x DefaultHttpClient per thread for JavaScript crawling
    	if(javaScriptClient.get() == null) {
    		final DefaultHttpClient c = AdapterUtils.createHttpClient(this.config);
        	AdapterUtils.configureBasicHttp(getHttp(), c);
        	AdapterUtils.configureProxy(c, this.proxyHost, this.proxyPort);
        	AdapterUtils.configureSSL(c);
        	AdapterUtils.configureHttpAuthentication(c, this.formAuths, this.config.getAuthenticationMethods());
        	AdapterUtils.configureProxyAuthentication(c, this.config.getProxyAuthenticationMethods());
		    log.trace("Creating and storing HttpClient for Thread [%s]", Thread.currentThread().getName());
    		this.javaScriptClient.set(c);
    	}
		return this.javaScriptClient.get();
    }

    /**
     * Each basic/digest entry is scoped by host, port and realm; any other type is logged and
     * skipped. It also sets doHttpAuth, which turns on authentication for ordinary requests too.
     */
    private void configureProxyAuthentication(final HttpClient http, final AuthenticationList authList) {
    	for(final Object auth : authList.getMethods()) {
    		if(auth instanceof BasicOrDigestMethod) {
    			final BasicOrDigestMethod method = (BasicOrDigestMethod) auth;
    			http.getState().setProxyCredentials(new AuthScope(method.getHost(), method.getPort(), method.getRealm()),
    	        		new UsernamePasswordCredentials(method.getLogin(), method.getPassword()));
    			this.doHttpAuth = true;
    		} else {
    			log.error(PlatformError.CONFIGURATION_ERROR,
                        "Only BasicOrDigestMethod proxy authentication supported - Ignoring invalid proxy authentication type supplied: %s",
                        auth.getClass().getName());
    		}
    	}
    }

    /**
     * Splits entries three ways: basic/digest become client credentials, form methods are queued
     * for populateCredentials, and anything else is logged and ignored.
     */
    private void configureHttpAuthentication(final HttpClient http, final AuthenticationList authList) {
    	for(final Object auth : authList.getMethods()) {
    		if(auth instanceof BasicOrDigestMethod) {
    			final BasicOrDigestMethod method = (BasicOrDigestMethod) auth;
    			http.getState().setCredentials(new AuthScope(method.getHost(), method.getPort(), method.getRealm()),
    	        		new UsernamePasswordCredentials(method.getLogin(), method.getPassword()));
    			this.doHttpAuth = true;
    		} else if(auth instanceof FormBasedMethod) {
                this.formAuths.add((FormBasedMethod) auth);
    		} else {
    			log.error(PlatformError.CONFIGURATION_ERROR,
                    "Ignoring invalid authentication type supplied: %s",
                    auth.getClass().getName());
    		}
    	}
    }
	
    protected boolean populateCredentials(final ProcessorURI curi, final HttpMethod method) {
    	boolean doAuth = this.doHttpAuth;
        String url = curi.getUURI().toString();
        for(final FormBasedMethod formAuth : this.formAuths) {
        	String regex = formAuth.getNeedToLoginRegex();
        	if(StringUtils.isBlank(regex)) {
        		regex = ".*";
        	}
        	Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        	if(pattern.matcher(url).matches()) {
        		// doFormAuthentication logs in only when its marker cookie is absent or expired,
        		// so later matches return without posting again.
        		doFormAuthentication(curi.getBaseURI(), formAuth);
                doAuth = true;
                break;
        	}
        }
        method.setDoAuthentication(doAuth);
        return doAuth;
    }

    protected void promoteCredentials(final ProcessorURI curi, final HttpMethodBase method) {
        // no-op
    }
	
    /**
     * A 401 counts as failure even though it is positive; every other positive status, including
     * 404 or 500, counts as a fetch, and zero or negative codes do not.
     */
    protected boolean isSuccessfulFetch(final ProcessorURI curi) {
        int statusCode = curi.getFetchStatus();
        if(statusCode == 401) {
        	return false;
        }
        return statusCode > 0;
    }
	
	@Override
	protected void handleConnectException(final HttpMethodBase method, final ProcessorURI curi, final ConnectException e) {
		// With a proxy configured, a connect failure aborts the whole crawl with INTERNAL_ERROR;
		// the base handling still runs afterwards.
		if(this.proxyHost != null) {
			final String errorString = String.format("A connection failure occurred connecting to %s with a configured proxy of %s:%d.  Is the proxy misconfigured or down?", 
					curi, this.proxyHost, this.proxyPort);
			this.crawler.abortCrawl(HeritrixCrawler.StopCrawlCode.INTERNAL_ERROR, errorString, e);
		}
		super.handleConnectException(method, curi, e);
	}
    
    /**
     * Only logs a warning, naming the realm from the request's host auth state.
     */
    protected void handle401(final HttpMethod method, final ProcessorURI curi) {
        log.warn(PlatformError.CONFIGURATION_ERROR, "BASIC or DIGEST credentials required but not found for URI %s on realm %s", 
        		curi, method.getHostAuthState().getRealm());
    }

    protected int getTimeout(final ProcessorURI curi) {
    	return this.fetchTimeout;
    }

    /**
     * With DNS lookups disabled, "http" and "https" are the only schemes accepted; dns:, ftp: or
     * any other scheme is rejected.
     */
    @Override
    protected boolean shouldProcess(final ProcessorURI curi) {
    	if(this.disableDnsLookups) {
    		String scheme = curi.getUURI().getScheme();
        	if(!scheme.equals("http") && !scheme.equals("https")) {
        		return false; // unsupported scheme
        	}
        	return true;
    	} else {
    		//do regular Heritrix scheme check
    		return super.shouldProcess(curi);
    	}
    }
	
	@Override
	protected void innerProcess(final ProcessorURI curi) throws InterruptedException {
		log.trace("URL[%s] Fetching URL", curi);
		// The JavaScript pass runs after the normal fetch because it needs that fetch's status,
		// content type and recorded body.
		super.innerProcess(curi);
		if(isProcessJavaScript(curi)) {
			innerProcessJavaScript(curi);
		}
	}
	
	/**
	 * Accepts a URI only if JavaScript processing is on, the fetch counted as successful, the page
	 * is 2xx HTML, it passes the include rules and no exclude rule matches. For example, with
	 * include rules present but none matching, includeFound becomes null, the exclude rules are
	 * never checked, and the URI is rejected.
	 */
	private boolean isProcessJavaScript(final ProcessorURI curi) {
		if(this.processJavaScript) {
			boolean successfulFetch = isSuccessfulFetch(curi);
			boolean suitableForJS = this.isSuitableForJSCrawling(curi);
			if(successfulFetch && suitableForJS) {
				String uri = curi.getUURI().toString();
				// Include rule check
				String includeFound = "don't exist";
				if (this.config.getProcessJavaScriptIncludeRules().size() > 0) {
					includeFound = SiteHarvesterUtils.findMatch(uri,
							this.config.getProcessJavaScriptIncludeRules());
				}
				// Exclude rule check
				String excludeFound = null;
				if (includeFound != null && this.config.getProcessJavaScriptExcludeRules().size() > 0) {
					excludeFound = SiteHarvesterUtils.findMatch(uri,
							this.config.getProcessJavaScriptExcludeRules());
				}
				// Overall decision
				boolean accept = includeFound != null && excludeFound == null;
				if (log.isDebugEnabled())  {
					log.debug("Bradato JS crawler Include/Exclude Rules: %s the URI %s - because %s %s", 
							accept? "accept" : "reject", 
							uri, 
							excludeFound == null ? "include rules" : "exclude rules", 
							excludeFound == null ? (includeFound == null ? "exist but none match" : includeFound) : excludeFound);
				}
				return accept;
			}
	    }
	    return false;
	}
	
	/**
	 * The client is obtained before cookies are copied into it, so the browser sees the session
	 * and login cookies the main client gathered.
	 */
	private void innerProcessJavaScript(final ProcessorURI curi) throws InterruptedException {
		DefaultHttpClient httpClient = configureHttpJavaScript();
		AdapterUtils.copyCookies(getHttp(), httpClient);
		String detectedEncoding = detectEncoding(curi);
		// The casts below depend on the factory returning an HtmlUnitBrowserExecutor for
		// "HtmlUnit".
		BrowserExecutor browserExecutor = BrowserExecutorFactory.getBrowserExecutor("HtmlUnit");
		// Long.MAX_VALUE lifts the page size limit for rendered pages.
		browserExecutor.setHtmlMaxFileSize(Long.MAX_VALUE);
		browserExecutor.setFetchTimeout(this.fetchTimeout);
		browserExecutor.setScriptExecutionTimeout(this.scriptExecutionTimeout);
		browserExecutor.setBackgroundScriptExeWaitTime(this.scriptBackgroundExecutionWaitTime);
		((HtmlUnitBrowserExecutor) browserExecutor).setCrawlClickHandlers(this.processClickHandlers);
	    ((HtmlUnitBrowserExecutor) browserExecutor).setCrawlPseudoUrls(this.processPseudoUrls);
	    ((HtmlUnitBrowserExecutor) browserExecutor).setScriptExcludeRules(this.scriptExcludeRules);
		BrowserExecutor.PageInfo pageInfo = null;
		// A rendering failure is only logged; pageInfo stays null and none of the js entries are
		// added to the URI's data.
		try {
			pageInfo = browserExecutor.execute(httpClient, curi.getUURI().toString(), detectedEncoding);
		} catch (BrowserExecutor.BrowserExecutorException e) {
			log.warn(PlatformError.UNHANDLED_EXCEPTION, e, "Unexpected error crawling JavaScript %s for URL[%s]", 
					e.getMessage(), curi);
		}
		if (pageInfo != null) {
			// The page info and its start and completion times go into the URI's data map under
			// these keys.
			curi.getData().put("jsPageInfo", pageInfo);
			curi.getData().put("js-began-time", pageInfo.getJsBeganTime());
			curi.getData().put("js-completed-time", pageInfo.getJsCompletedTime());
		}
	}
	
	/**
	 * Replays the recorded response from the start of its body and passes the Content-Type charset
	 * to the detector as a hint. An IOException gives a null result, and the stream is closed
	 * either way.
	 */
	private String detectEncoding(final ProcessorURI curi) {
		ReplayInputStream is = null;
		String detectedEncoding = null;
		try {
			is = curi.getRecorder().getReplayInputStream();
			is.setToResponseBodyStart();
			ProtoHtmlProcessor proto = new ProtoHtmlProcessor(is);
			SiteHarvesterUtils.ContentType contentType = SiteHarvesterUtils.parseContentType(curi.getContentType());
			String suspectedEncoding = contentType.getCharset();
			proto.detectCharsetAndBuildHtmlString(suspectedEncoding);
			detectedEncoding = proto.getDetectedCharsetName();
			log.trace("URL[%s] Suspected encoding is %s and detected encoding is %s", 
					curi, suspectedEncoding, detectedEncoding);
		} catch (IOException e) {
			log.warn(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Encoding detection for %s failed.", curi);
		} finally {
			if(is != null) {
				IOUtils.closeQuietly(is);
			}
		}
		return detectedEncoding;
	}
	
	private boolean isSuitableForJSCrawling(final ProcessorURI curi) {
        int status = curi.getFetchStatus();
        String contentType = curi.getContentType();
        // Needs a 2xx status and a content type containing "text/html": "text/html; charset=UTF-8"
        // passes, while "application/xhtml+xml" or a null type fails.
        boolean suitable = status >= 200 && status < 300 
        		&& contentType != null 
        		&& contentType.contains("text/html");
        log.trace("URL[%s] Suitable for JS crawling %s (status=%s, contentType=%s)", 
        		curi, suitable, status, contentType);
        return suitable;
    }
	
	/**
	 * targetHeader chooses the branch. Robots files and sitemaps always get a full fetch.
	 * Otherwise the header is set only when previous crawl info exists, the feature is enabled, a
	 * stored value exists, the earlier fetch had no redirects, and the persistence handler is not
	 * forcing a refetch.
	 */
	protected void setConditionalGetHeader(final ProcessorURI curi, final HttpMethod method, final Key<Boolean> setting,
			final String sourceHeader, final String targetHeader) {
		if(IF_MODIFIED_SINCE.equalsIgnoreCase(targetHeader)) {
			if(SiteHarvesterUtils.isRobotsFile(curi) || SiteHarvesterUtils.isSitemapsFile(this.crawler, curi)) {
				//never issue an If-Modified-Since header for
				//robots.txt files or regular xml sitemaps
				return;
			}
			CrawlerPageInfo prev = CrawlerStoreProcessorUtils.getPreviousCrawlInfo(curi);
	        if(prev != null && this.enableIfModifiedSince && prev.getIfModifiedSince() != null && !hasRedirects(prev) &&
	             !this.crawlerPersistenceHandler.forceFetchAndRefeed((CrawlURI) curi)){ 
	        	String since = prev.getIfModifiedSince();
	        	method.setRequestHeader(IF_MODIFIED_SINCE, since);
	        	log.trace("Setting If-Modified-Since header to %s on %s", since, curi);
	        }
		}
		if(IF_NONE_MATCH.equalsIgnoreCase(targetHeader)) {
			if(SiteHarvesterUtils.isRobotsFile(curi) || SiteHarvesterUtils.isSitemapsFile(this.crawler, curi)) {
				//never issue an If-None-Match header for
				//robots.txt files or regular xml sitemaps
				return;
			}
			CrawlerPageInfo prev = CrawlerStoreProcessorUtils.getPreviousCrawlInfo(curi);
	        if(prev != null && this.enableIfNoneMatch && prev.getIfNoneMatch() != null && !hasRedirects(prev) &&
	             !this.crawlerPersistenceHandler.forceFetchAndRefeed((CrawlURI) curi)){ 
	        	String etag = prev.getIfNoneMatch();
	        	method.setRequestHeader(IF_NONE_MATCH, etag);
	        	log.trace("Setting If-None-Match header to %s on %s", etag, curi);
	        }
		}
	}
	
	/**
	 * A null or empty redirect list counts as no redirects.
	 */
	private boolean hasRedirects(final CrawlerPageInfo prev) {
		return prev.getRedirects() != null && prev.getRedirects().size() > 0;
	}
	
	// Synchronized so that threads fetching matching URLs at once run one login, not one each.
	private synchronized void doFormAuthentication(final UURI baseUuri, final FormBasedMethod auth) {
		// In commons-httpclient the arguments are (domain, name, value), so this marker is named
		// by the form URI and each form URI gets its own marker. The lookup below matches it by
		// name, domain and path.
		final Cookie cookie = new Cookie("siteharvester", auth.getFormAuthUri(), "true");
        // The marker and the login cookies live in the main client's state, so ordinary fetches
        // share the session.
        final HttpClient http = getHttp();
        final HttpState state = http.getState();
        //check that we have a login cookie already
        Cookie foundCookie = Arrays.stream(state.getCookies()).filter(cookie::equals).findFirst().orElse(null);
        // An expiry date exists only when the form timeout is positive; a marker without one never
        // expires, so that login runs only once per crawl.
        if(foundCookie != null && foundCookie.getExpiryDate() != null && foundCookie.isExpired()) {
        	//expired, skip.  Treat as if it wasn't found
        	log.debug("Redoing form authentication because the form auth expired");
        	foundCookie = null;
        }
        if(foundCookie == null) {
        	try {
        		AuthenticationMethodExecutor formExec = null;
                if(auth instanceof CustomFormBasedMethod) {
                	formExec = ((CustomFormBasedMethod) auth).getAuthenticationExecutor();
                	log.info("A custom authentication method with the custom authenticator class %s is being used", formExec.getClass().getName());
                } else {
                	formExec = new FormBasedMethodExecutor();
                }
                // The login runs on its own thread but is joined at once, so the caller, which
                // holds this object's lock, waits until it finishes; an interrupt is logged and
                // the thread's interrupt flag is set again.
                final PostThread t = new PostThread(http, auth, formExec, baseUuri);
                t.start();
                try {
                    t.join();
                } catch (InterruptedException ie) {
                    log.error(ConnectorError.UNKNOWN_CRAWL_ERROR, "Interrupted waiting for form auth post thread");
                    Thread.currentThread().interrupt();
                }
        	} catch (Exception e) {
        		 log.error(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Error with form login URI %s", auth.getFormAuthUri());
        	} finally {
        		// mark the cookie in HTTPClient whether the login succeeded or not, so that we don't
                // try and authorize on subsequent visits to same host
                if(auth.getTimeout() > 0) {
                    // The timeout is in seconds: 600 expires the marker ten minutes later, after
                    // which the next matching URL logs in again.
                    cookie.setExpiryDate(new Date(System.currentTimeMillis() + (1000L * auth.getTimeout())));
                }
                // The marker is added even when the login failed, so no new attempt is made until
                // it expires.
                state.addCookie(cookie);
        	}
        }
	}
	
	//static worker thread class for executing a form login
	//with a specific authentication executor
	private static final class PostThread extends Thread {
		
        /**
         * All four values come from the constructor; run uses the client both for the login and
         * for the cookie snapshots.
         */
        private final HttpClient http;
        private AuthenticationMethodExecutor exec;
        private FormBasedMethod formMethod;
        private UURI baseUuri;
        
        public PostThread(final HttpClient http, final FormBasedMethod method, final AuthenticationMethodExecutor methodExec, final UURI baseUuri) {
            this.http = http;
            this.formMethod = method;
            this.exec = methodExec;
            this.baseUuri = baseUuri;
        }
        
        /**
         * Takes the client's cookies before and after the executor runs and logs each new or
         * modified cookie. A possible login failure reported by the differ is logged as a warning.
         * Exceptions are caught and logged here, so doFormAuthentication never sees them and still
         * adds its marker.
         */
        public void run() {
            try {
            	//attempt to get the cookies that are already present (if any)
                final Map<String,String> cookiesBeforeAuth = HttpAuthenticationUtils.getCookies(this.http);
                //now attempt to authenticate and report the cookies that changed
            	this.exec.execute(this.baseUuri, this.formMethod, this.http);
            	final Map<String,String> cookiesAfterAuth = HttpAuthenticationUtils.getCookies(this.http);
            	final CookieDiffer cookieDiffer = new CookieDiffer(cookiesBeforeAuth, cookiesAfterAuth);
            	for(final Map.Entry<String,String> entry : cookieDiffer.getNewCookies().entrySet()) {
            		log.info("New cookie [%s=%s] returned after call to authentication class %s for %s", entry.getKey(), entry.getValue(), 
            				this.exec.getClass().getName(), this.formMethod.getFormAuthUri());
            	}
            	for(final Map.Entry<String,String> entry : cookieDiffer.getModifiedCookies().entrySet()) {
            		log.info("Modified cookie [%s=%s] returned after call to authentication class %s for %s", entry.getKey(), entry.getValue(), 
            				this.exec.getClass().getName(), this.formMethod.getFormAuthUri());
            	}
            	if(cookieDiffer.hasPotentialLoginFailure()) {
            		log.warn(PlatformError.CONFIGURATION_ERROR, "No new cookies returned after call to authentication class %s on %s - the login may have failed",
            				this.exec.getClass().getName(), this.formMethod.getFormAuthUri());
            	}
            } catch (Exception e) {
            	log.error(ConnectorError.UNKNOWN_CRAWL_ERROR, e, "Form authentication failed");
            }
        }
	}
}
