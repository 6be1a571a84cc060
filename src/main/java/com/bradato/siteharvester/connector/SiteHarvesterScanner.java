/*
 * Configures and launches a website crawl for one connector. Every crawl setting is a bean
 * property, and the annotations expose these properties to a configuration form and to a readable
 * management view. validateConfiguration requires seeds or sitemaps and fills in a default user
 * agent. start then resolves the crawl name and the crawler store, checks the deleted-page delay
 * against that store, copies every property into a fresh CrawlerConfig, wires a persistence
 * handler and hands all of it to a HeritrixCrawler. The crawlName and crawlerStore fields are
 * written by both start and reset, so their values carry over from one run to the next.
 */
package com.bradato.siteharvester.connector;

import com.bradato.app.Bradato;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.connector.AbstractScanner;
import com.bradato.connector.ResettableScanner;
import com.bradato.connector.TestModeAware;
import com.bradato.crawlerstore.store.CrawlerStoreApi;
import com.bradato.model.BradatoException;
import com.bradato.model.ConfigurationOption;
import com.bradato.model.ConfigurationOptionInfo;
import com.bradato.model.error.ConfigurationError;
import com.bradato.model.error.ConnectorError;
import com.bradato.platform.util.Pair;
import com.bradato.platform.util.jmx.Readable;
import com.bradato.sdk.server.annotation.ScannerInfo;
import com.bradato.shared.siteharvester.exposedapi.SiteHarvesterApiImpl;
import com.bradato.siteharvester.crawler.BradatoCrawlerPersistenceHandler;
import com.bradato.siteharvester.crawler.Crawler;
import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.CrawlerConfig.MatchType;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.archive.modules.credential.AuthenticationMethod;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * This class is used to schedule and run the Site Harvester crawl which downloads web pages
 */
@ScannerInfo (suggestedWorkflow="webSiteIngest")
@ConfigurationOptionInfo(displayName = "Site Harvester Connector",
description = "Kicks off crawl jobs and manages the feeding of extracted data downstream.",
groups=
{
		@ConfigurationOptionInfo.Group(path="Scanner", propertyNames= {"seeds","includeDomains","sitemaps","ignoreRobots","crawlDepth","maxConsecutiveErrorsPerHost","advancedProcessing","deletedPageDelay","metaRedirectThreshold","enableIfModifiedSince","enableIfNoneMatch","deleteCompletedJobs"}),
		@ConfigurationOptionInfo.Group(path={"Crawling Options","Operator Info"}, propertyNames= {"userAgent","contactUri","operatorName","operatorEmail"}),
		@ConfigurationOptionInfo.Group(path={"Crawling Options","Includes"}, propertyNames= {"uriIncludeStartsWith","uriIncludePatterns","uriIncludeContains"}),
		@ConfigurationOptionInfo.Group(path={"Crawling Options","Excludes"}, propertyNames= {"uriExcludeStartsWith","uriExcludePatterns","uriExcludeContains","uriExcludeNumRepeatingSegments","uriExcludeNumSegments","uriExcludeExtensions"}),
		@ConfigurationOptionInfo.Group(path={"Crawling Options","URI Normalization"}, propertyNames= {"uriParameterSorting","urlSeparatorCleanup","docIdRewriteRules"}),
		@ConfigurationOptionInfo.Group(path={"Crawling Options","Proxy"}, propertyNames= {"proxyHost","proxyPort","proxyAuthenticationMethods"}),
		@ConfigurationOptionInfo.Group(path={"Crawling Options","Performance"}, propertyNames= {"parallelThreadsPerHost","minDelayPerPagePerHost","maxDelayPerPagePerHost","fetchTimeout","useMemoryQueues"}),
		@ConfigurationOptionInfo.Group(path={"Crawling Options","JavaScript"}, propertyNames= {"processJavaScript","processJavaScriptPseudoUrls","processJavaScriptClickHandlers","scriptExecutionTimeout","scriptBackgroundExecutionWaitTime","processJavaScriptIncludePatterns","processJavaScriptExcludePatterns","scriptExcludePatterns"}),
		@ConfigurationOptionInfo.Group(path={"Crawling Options","Authentication"}, propertyNames= {"authenticationMethods"}),
		@ConfigurationOptionInfo.Group(path={"Crawling Options","Expert"}, propertyNames= {"fullFeedGeneration","maxRedirects","crawlName","jobDescription","includeHttpHeaders","disableDnsLookups","disableMultipleDnsLookups","advancedProcessingWaitForCompletionTimeout"}),
		@ConfigurationOptionInfo.Group(path="Crawl Storage Options", propertyNames= {"storeNonCanonicalPages","storeMetaRedirectPages","storeMimeTypes","storeExcludePatterns","storeExcludeContains","storeExcludeStartsWith","storeExcludeRobots","storeExcludeExtensions"}),
		
})
public class SiteHarvesterScanner extends AbstractScanner implements HasAuthenticationList, TestModeAware, ResettableScanner {
	// Default crawl-exclusion extensions. The Arrays.asList call that builds the default
	// uriExcludeExtensions wraps this array without copying it. That list is therefore fixed-size:
	// add and remove throw UnsupportedOperationException, and set() writes straight into this
	// static array, which is shared by every instance still on the default.
	// getDefaultUriExcludeExtensions hands out a clone instead.
	private static final String[] DEFAULT_URI_EXCLUDE_EXTENSIONS = {
		"jpg", "jpeg", "ico", "tif", "png", "bmp", "gif", "wmf",
		"avi", "mpg", "wmv", "wma", "ram", "asx", "asf",
		"mp3", "wav", "ogg", 
		"vmarc", "tar", "iso", "img", "rpm",
		"cab", "rar", "ace", "exe", "java", "jar", "prz", "wrl",
		"midr", "ps", "ttf", "mso",
		"class", "dll", "so", "bin", "biz",
		"cgi", "com", "dcr", "fb", "flv", "fm", "ics", "mov", "svg"
		};
	
	// Default store-exclusion extensions, wrapped by Arrays.asList in the same way as the crawl
	// defaults. They become STRING_EXTENSION entries of the store-exclude rules only, not of the
	// crawl-exclude rules, so they decide what is stored rather than what is fetched.
	private static final String[] DEFAULT_STORE_EXCLUDE_EXTENSIONS = {
		"swf", "css", "js"
		};
	
	// Null until setCrawlName runs or setCrawlNameVariable copies the connector name in. Once
	// filled, nothing in start or reset clears it. A later run therefore keeps the first resolved
	// name even if the connector name changes afterwards.
	private String crawlName = null;

	// Seeds and sitemaps together must hold at least one entry, which validateConfiguration
	// enforces; either list may be null or empty on its own. Both list objects are handed to
	// CrawlerConfig as they are, without copying.
	private List<String> seeds = new ArrayList<String>();
	private List<String> sitemaps = new ArrayList<String>();
	
	// Final and created empty. isRuntimeSitemapHttpUri only reads it, matching by exact string
	// equality through HashSet.contains.
	private final Set<String> runtimeSitemapHttpUris = new HashSet<String>();

	private boolean storeMetaRedirectPages = false;
	private int metaRedirectThreshold = 3;
	private boolean storeNonCanonicalPages = true;

	// Starts with two literal MIME type strings. At start each entry goes through
	// SiteHarvesterUtils.toPatternList and reaches the crawler as a STRING_PATTERN_MATCH include
	// rule. An empty list produces an empty MIME include list.
	private List<String> storeMimeTypes = ObjectUtils.newList("text/html", "application/pdf");

	private List<String> storeExcludeStartsWith = new ArrayList<String>();
	private List<String> storeExcludePatterns = new ArrayList<String>();
	private List<String> storeExcludeContains = new ArrayList<String>();
	// The same fixed-size, array-backed default as the crawl extensions. Replacing it through
	// setStoreExcludeExtensions drops all three defaults unless the caller includes them again.
	private List<String> storeExcludeExtensions = Arrays.asList(DEFAULT_STORE_EXCLUDE_EXTENSIONS);
	private boolean storeExcludeRobots = true;


	private List<String> uriExcludeStartsWith = new ArrayList<String>();
	private List<String> uriExcludePatterns = new ArrayList<String>();
	private List<String> uriExcludeContains = new ArrayList<String>();
	
	private List<String> uriExcludeExtensions = Arrays.asList(DEFAULT_URI_EXCLUDE_EXTENSIONS);
	// Both segment limits go unchanged to setUrlExcludeNumRepeatingSegments and
	// setUrlExcludeNumSegments. This class applies no range check, so zero or negative values pass
	// through as given.
	private int uriExcludeNumRepeatingSegments = 5;
	private int uriExcludeNumSegments = 20;

	private List<String> uriIncludeStartsWith = new ArrayList<String>();
	private List<String> uriIncludePatterns = new ArrayList<String>();
	private List<String> uriIncludeContains = new ArrayList<String>();
	// Validated only at start, not in the setter. A domain that isValidDomain rejects aborts the
	// crawl before any bean lookup happens.
	private List<String> includeDomains = new ArrayList<String>();
	// crawlDepth goes unchanged to setMaxCrawlDepth and maxRedirects to setMaxRedirects. The -1
	// and 0 meanings given in the option text are applied downstream, not here.
	private int crawlDepth = 20;
	private int maxRedirects = 10;
	
	// Built once per instance by SiteHarvesterUtils. setDocIdRewriteRules replaces it with a
	// LinkedHashMap copy, so rule order follows the iteration order of the map passed in. A null
	// argument leaves this field null.
	private LinkedHashMap<String,String> docIdRewriteRules = SiteHarvesterUtils.createDefaultSessionIdRewriteRules();
	private boolean uriParameterSorting = true;
	private boolean urlSeparatorCleanup = true;

	private boolean enableIfModifiedSince = true;
	private boolean enableIfNoneMatch = false;

	// Stays null until validateConfiguration fills in the default agent string. contactUri feeds
	// that default and is also passed separately to the config through setContactUri.
	private String userAgent = null;
	private String contactUri = null;
	private String jobDescription = "";
	private String operatorName = "";
	private String operatorEmail = "";

	
	private boolean ignoreRobots = false;
	private boolean processJavaScript = false;
	private int scriptExecutionTimeout = 5;
	private int scriptBackgroundExecutionWaitTime = 10;
	private List<String> processJavaScriptIncludePatterns = new ArrayList<String>();
	private List<String> processJavaScriptExcludePatterns = new ArrayList<String>();
	private List<String> scriptExcludePatterns = new ArrayList<String>();
	private boolean processJavaScriptClickHandlers = false;
	private boolean processJavaScriptPseudoUrls = false;

	// Both lists reach CrawlerConfig as given, null included. The deprecated
	// setAuthenticationMethod replaces the first one with a one-element list.
	private AuthenticationList authenticationMethods = null;
	private AuthenticationList proxyAuthenticationMethods = null;

	private String proxyHost = null;
	// The defaults of a null host and port -1 are passed through unchanged; this class gives them
	// no meaning of its own.
	private int proxyPort = -1;
	
	private boolean includeHttpHeaders=false;
	
	private int parallelThreadsPerHost = 1;
	// Both delays are copied unchanged into the config at each start.
	private long minDelayPerPagePerHost = 1000;
	private long maxDelayPerPagePerHost = 5000;
	private long maxConsecutiveErrorsPerHost = 50;
	private int fetchTimeout = 300;
	private boolean deleteCompletedJobs = false;
	
	// Filled by setCrawlStoreVariable from the "crawlerStore" bean only when advancedProcessing is
	// true, or directly by setCrawlerStore. setCrawlStoreVariable only ever assigns this field and
	// never resets it. A store obtained on one run therefore stays in place for later runs even
	// after advancedProcessing is switched off.
	private CrawlerStoreApi crawlerStore;
	private boolean advancedProcessing = true;
	// A string such as "1", "2h" or "-1". start reads its number with getLeadingInteger and
	// requires a crawler store whenever that number is 0 or more. The raw string, not the parsed
	// number, is what reaches the persistence handler.
	private String deletedPageDelay = "1";
	private boolean useMemoryQueues = false;
	private boolean disableDnsLookups = true;
	private boolean disableMultipleDnsLookups = false;
	// Paired with the configuration checksum in setConfigurationFingerprint. It has an effect only
	// when a crawler store is wired in outside test mode.
	private int fullFeedGeneration = 1;
	
	// Marked transient, so Java serialization skips it. Only setInTestMode writes it, and start
	// reads it.
	private transient boolean inTestMode;
	
	// The default -1 is forwarded to setWaitForCompletionTimeout only when a crawler store is
	// attached outside test mode.
	private int advancedProcessingWaitForCompletionTimeout=-1;
	

	// Calls the base validation first, so its errors take precedence. Then fails with
	// MISSING_PROPERTY when seeds and sitemaps are each null or empty; one non-empty list is
	// enough. userAgent is filled in only when it is null, so any value the user set is kept,
	// including a blank one.
	@Override
	protected void validateConfiguration() throws BradatoException {
		super.validateConfiguration();
		
		//  Validate crawl seeds and set default user agent
		if ((seeds == null || seeds.size() == 0) && (sitemaps ==null || sitemaps.size() == 0)) {
			throw new BradatoException(ConfigurationError.MISSING_PROPERTY, "Property 'seeds' or 'sitemaps' is required");
		}

		// contactInfo stays empty unless StringUtils.isNotBlank accepts contactUri. For a
		// contactUri of "ops-page" it becomes " +ops-page", which is spliced in just before the
		// closing parenthesis of the default agent string.
		String contactInfo = "";
		if (StringUtils.isNotBlank(contactUri)) {
			contactInfo = " +" + contactUri; 
		}

		if (userAgent == null) {
			userAgent = "Mozilla/5.0 (compatible; heritrix/2.0.2.aie" + contactInfo + ")";
		}
	}


	@Override
	public void setInTestMode(boolean inTestMode) {
		if ( inTestMode )
			log.info("Running connector in 'Save & Test' mode");
		log.debug("inTestMode set to %b", inTestMode);
		this.inTestMode = inTestMode;
	}
	
	// Runs one crawl in a fixed order: resolve the crawl name, check the domains, look up the
	// crawler store, check the delay, then build and wire the crawler. Every check can throw
	// before a crawler is created, so a rejected configuration starts nothing. The final crawl
	// call receives a crawl name that setCrawlNameVariable has guaranteed is non-null.
	@SuppressWarnings("unchecked")
	@Override
	public void start() throws BradatoException {
		// Must run first, because createCrawlerConfiguration copies crawlName into the config and
		// crawl receives it at the end.
		setCrawlNameVariable();

		// Each include domain is checked with isValidDomain, and the first bad one aborts with
		// CRAWL_FAILED, naming that domain. A null includeDomains list throws NullPointerException
		// from this loop.
		for (String domainStr : this.includeDomains) {
			if (!SiteHarvesterUtils.isValidDomain(domainStr)) {
				throw new BradatoException(ConnectorError.CRAWL_FAILED, "Invalid domain in domain inclusions: '%s'.", domainStr);
			}
		}
		
		// The same context lookup as in reset. Its result serves both the crawler-store lookup and
		// the exposed-API bean lookup.
		PsbApplicationContext appCtx = Bradato.getInstance().getConfiguration().getApplicationContext();
		setCrawlStoreVariable(appCtx);

		// setCrawlStoreVariable has already run, so with advancedProcessing true the store is
		// either present or start has already thrown. Example: "2h" parses to 2, so with
		// advancedProcessing false and no store set through setCrawlerStore, start fails here.
		// "-1" parses to -1 and skips the requirement.
		if ( getLeadingInteger(deletedPageDelay) >= 0 && crawlerStore == null ) {
			throw new BradatoException(ConnectorError.CRAWL_FAILED_TO_START, "The deletedPageDelay is %s, but advanced processing is not enabled.  Either set deletedPageDelay to -1 or enable advanced processing.", deletedPageDelay);
		}

		// A new crawler is created on every start; nothing from an earlier run's crawler is
		// reused.
		Crawler crawler = new HeritrixCrawler(); 
		try{
			// The exposed API is optional. A missing SiteHarvesterApiImpl bean only logs a
			// configuration warning, and the crawl goes ahead without setExposedApi being called.
			SiteHarvesterApiImpl siteHarvesterApi = appCtx.getBean(SiteHarvesterApiImpl.class);
			crawler.setExposedApi(siteHarvesterApi);
		}catch(NoSuchBeanDefinitionException ex){
			log.warn(ConnectorError.CONFIGURATION_WARNING, "No SiteHarvesterApi ExposedApi bean found in the configuration.  External API calls to Site Harvester will not work.");
		}

		CrawlerConfig cfg = createCrawlerConfiguration();
		// Placed after createCrawlerConfiguration because that method copies the
		// deleteCompletedJobs field into the config. If the flag were set earlier, that copy would
		// overwrite it.
		if ( inTestMode ) {
			cfg.setDeleteCompletedJobs(true);
		}
		crawler.setConfiguration(cfg);

		// Taken from the finished config, after the test-mode change. It is logged, and it is
		// handed to the handler together with fullFeedGeneration only when a store is wired in.
		int connectorParameterChecksum = cfg.generateIncrementalCrawlChecksum();		
		log.debug("Parameter checksum for %s is %d", getConnectorName(), connectorParameterChecksum);

		// The handler always gets the message publisher. The store-related settings below are
		// added only when a crawler store exists and the run is not in test mode, so test runs
		// never pass the store to the handler.
		BradatoCrawlerPersistenceHandler crawlHandler = new BradatoCrawlerPersistenceHandler();
		crawlHandler.setMessagePublisher(this.getMessagePublisher());
		
		if ( crawlerStore != null && ! inTestMode ) {
			crawlHandler.setCrawlerStore(crawlerStore);
			crawlHandler.setDeletedPageDelay(deletedPageDelay);
			crawlHandler.setConfigurationFingerprint(connectorParameterChecksum, fullFeedGeneration);
			crawlHandler.setWaitForCompletionTimeout(advancedProcessingWaitForCompletionTimeout);
		} else if (inTestMode && crawlerStore != null) {
			// This branch only logs. The handler keeps no store, and deletedPageDelay, the
			// fingerprint and the wait timeout are not set on it.
			log.debug("Bypassing crawler store because this is being run in test mode and shouldn't modify the crawler store");
		}
		// Set on the crawler whether or not a store was attached, so pages are always published
		// through the handler.
		crawler.setCrawlerPersistenceHandler(crawlHandler);
		
		// The performance-monitoring client is attached only when the configuration manager
		// returns one. The getter is called twice, once to test the value and once to pass it.
		if(Bradato.getInstance().getConfigurationManager().getPerfmonClient()!=null){
			crawler.setPerfmonClient(Bradato.getInstance().getConfigurationManager().getPerfmonClient());
		}
		
		crawler.crawl(crawlName);
	}

	// Looks up the "crawlerStore" bean by name only when advancedProcessing is true, and turns a
	// missing bean into CRAWL_FAILED_TO_START. When advancedProcessing is false the field is left
	// as it was, so a store set earlier through setCrawlerStore or a previous run is kept.
	private void setCrawlStoreVariable(PsbApplicationContext appCtx) throws BradatoException {
		
		if ( advancedProcessing ) {
			try {
				// The cast assumes that the bean named "crawlerStore" implements CrawlerStoreApi.
				// A bean of another type would raise ClassCastException, which this catch does not
				// handle.
				crawlerStore = (CrawlerStoreApi) appCtx.getBean("crawlerStore");
			} catch ( NoSuchBeanDefinitionException e ) {
				throw new BradatoException(ConnectorError.CRAWL_FAILED_TO_START, "A crawlerStore is required to do advanced processing but can not be found.  Either set advancedProcessing to false or enable the crawlerStore feature.");
			}
		}
	}


	private void setCrawlNameVariable() throws BradatoException {
		// Fails only when both crawlName and the connector name are null. Example: with crawlName
		// null and connector name "news", crawlName becomes "news" for this run and every later
		// one.
		if ( crawlName == null &&  getConnectorName() == null ) {
			throw new BradatoException(ConfigurationError.MISSING_PROPERTY, "Missing property 'crawlName'");
		}
		if ( crawlName == null ) {
			crawlName = this.getConnectorName();
		}
	}
	
	// Reads the number out of a deletedPageDelay value by deleting every 'h', 'm', 's' and 'd'
	// character wherever it appears, then parsing what is left. "2h" gives 2, "30m" gives 30, "1d"
	// gives 1 and "-1" gives -1. Any other leftover character, spaces included, makes
	// Integer.parseInt throw NumberFormatException. A null value throws NullPointerException.
	// Neither is caught, so start() then fails with an unchecked exception rather than an
	// BradatoException.
	private int getLeadingInteger(String intStringWithExtra) {
		String justInts = intStringWithExtra.replaceAll("[hmsd]", "");
		return Integer.parseInt(justInts);
	}


	// Builds a fresh CrawlerConfig from the current field values on every call. Scalar settings
	// are copied as they stand, the seed and sitemap lists are passed by reference, and every
	// filter list is turned into (MatchType, text) pairs. A null string list handed to the
	// two-argument toPair throws NullPointerException and aborts start.
	private CrawlerConfig createCrawlerConfiguration() throws BradatoException {
		
		CrawlerConfig config = new CrawlerConfig();
		config.setAuthenticationMethods(this.authenticationMethods);
		config.setProxyAuthenticationMethods(this.proxyAuthenticationMethods);
		config.setContactUri(contactUri);
		config.setIgnoreRobots(ignoreRobots);
		config.setProcessJavaScript(processJavaScript);
		config.setScriptExecutionTimeout(this.scriptExecutionTimeout);
		config.setScriptBackgroundExecutionWaitTime(this.scriptBackgroundExecutionWaitTime);
		config.setProcessJavaScriptClickHandlers(this.processJavaScriptClickHandlers);
		config.setProcessJavaScriptPseudoUrls(this.processJavaScriptPseudoUrls);
		config.setIncludeHttpHeaders(includeHttpHeaders);
		config.setIngestNonCanonicalPages(storeNonCanonicalPages);
		config.setIngestMetaRedirectPages(storeMetaRedirectPages);
		config.setMetaRedirectThreshold(metaRedirectThreshold);
		config.setJobDescription(jobDescription);
		config.setMaxCrawlDepth(crawlDepth);
		config.setMaxRedirects(maxRedirects);
		config.setMaxDelayPerPagePerHost(maxDelayPerPagePerHost);
		config.setMinDelayPerPagePerHost(minDelayPerPagePerHost);
		config.setMaxConsecutiveErrorsPerHost(maxConsecutiveErrorsPerHost);
		config.setFetchTimeout(fetchTimeout);
		config.setName(crawlName);
		config.setOperatorName(operatorName);
		config.setOperatorEmail(operatorEmail);
		config.setParallelThreadsPerHost(parallelThreadsPerHost);
		config.setProxyHost(proxyHost);
		config.setProxyPort(proxyPort);
		config.setUrlExcludeNumSegments(uriExcludeNumSegments);
		config.setUrlExcludeNumRepeatingSegments(uriExcludeNumRepeatingSegments);
		// Copies the field value. start may overwrite it afterwards with true for test runs.
		config.setDeleteCompletedJobs(deleteCompletedJobs);
		config.setUserAgent(userAgent);
		
		// The scanner's own seed and sitemap list objects go in without copying.
		config.setSeedUrls(seeds);
		config.setSitemapUrls(sitemaps);
		// The copy into a new HashSet drops duplicates and ordering; "example.com" listed twice
		// becomes one entry. A null list throws NullPointerException here.
		config.setIncludeDomains(new HashSet<String>(includeDomains));
		
		// Every MIME entry becomes a STRING_PATTERN_MATCH rule, so the MIME include list holds
		// pattern rules only.
		List<Pair<MatchType, String>> mimeIncludes = new ArrayList<Pair<MatchType, String>>();
		mimeIncludes.addAll(toPair(SiteHarvesterUtils.toPatternList(storeMimeTypes)));
		config.setMimetypeIncludeRules(mimeIncludes);
		
		// Include rules are appended in a fixed order: contains, then starts-with, then patterns.
		// For example, one contains entry "news" plus one pattern gives two pairs, with the
		// contains pair first.
		List<Pair<MatchType, String>> uriIncludes = new ArrayList<Pair<MatchType, String>>();
		uriIncludes.addAll(toPair(MatchType.STRING_CONTAINS, uriIncludeContains));
		uriIncludes.addAll(toPair(MatchType.STRING_STARTS_WITH, uriIncludeStartsWith));
		uriIncludes.addAll(toPair(SiteHarvesterUtils.toPatternList(uriIncludePatterns)));
		config.setUrlIncludeRules(uriIncludes);

		// Crawl excludes are appended as contains, starts-with, extension, then pattern. Store
		// excludes below place patterns before extensions. Each ordering is kept as the list order
		// in the config.
		List<Pair<MatchType, String>> uriExcludes = new ArrayList<Pair<MatchType, String>>();
		uriExcludes.addAll(toPair(MatchType.STRING_CONTAINS, uriExcludeContains));
		uriExcludes.addAll(toPair(MatchType.STRING_STARTS_WITH, uriExcludeStartsWith));
		uriExcludes.addAll(toPair(MatchType.STRING_EXTENSION, uriExcludeExtensions));
		uriExcludes.addAll(toPair(SiteHarvesterUtils.toPatternList(uriExcludePatterns)));
		config.setUrlExcludeRules(uriExcludes);

		List<Pair<MatchType, String>> storeExcludes = new ArrayList<Pair<MatchType, String>>();
		storeExcludes.addAll(toPair(MatchType.STRING_CONTAINS, storeExcludeContains));
		storeExcludes.addAll(toPair(MatchType.STRING_STARTS_WITH, storeExcludeStartsWith));
		storeExcludes.addAll(toPair(SiteHarvesterUtils.toPatternList(storeExcludePatterns)));
		storeExcludes.addAll(toPair(MatchType.STRING_EXTENSION, storeExcludeExtensions));
		config.setStoreExcludeRules(storeExcludes);

		// Script excludes and the two JavaScript lists accept only pattern entries, so every pair
		// they contribute is STRING_PATTERN_MATCH.
		List<Pair<MatchType, String>> scriptExcludes = new ArrayList<Pair<MatchType, String>>();
		scriptExcludes.addAll(toPair(SiteHarvesterUtils.toPatternList(scriptExcludePatterns)));
		config.setScriptExcludeRules(scriptExcludes);

		List<Pair<MatchType, String>> processJavaScriptIncludes = new ArrayList<Pair<MatchType, String>>();
		processJavaScriptIncludes.addAll(toPair(SiteHarvesterUtils.toPatternList(processJavaScriptIncludePatterns)));
		config.setProcessJavaScriptIncludeRules(processJavaScriptIncludes);

		List<Pair<MatchType, String>> processJavaScriptExcludes = new ArrayList<Pair<MatchType, String>>();
		processJavaScriptExcludes.addAll(toPair(SiteHarvesterUtils.toPatternList(processJavaScriptExcludePatterns)));
		config.setProcessJavaScriptExcludeRules(processJavaScriptExcludes);

		// The remaining flags are copied unchanged. The rewrite map goes through toPatternMap, so
		// its rules keep the insertion order that setDocIdRewriteRules gave the LinkedHashMap.
		config.setStoreExcludeRobots(storeExcludeRobots);
		config.setUrlParameterSortingNormalization(uriParameterSorting);
		config.setUrlSeparatorCleanup(urlSeparatorCleanup);
		config.setDocIdRewriteRules(SiteHarvesterUtils.toPatternMap(docIdRewriteRules));
		config.setEnableIfModifiedSince(enableIfModifiedSince);
		config.setEnableIfNoneMatch(enableIfNoneMatch);
		config.setUseMemoryQueues(useMemoryQueues);
		config.setDisableDnsLookups(disableDnsLookups);
		config.setDisableMultipleDnsLookups(disableMultipleDnsLookups);
		
		

		return config;
	}


	// Turns each Pattern back into its source text with pattern() and tags it
	// STRING_PATTERN_MATCH, so the config receives strings rather than Pattern objects. Input
	// order is kept, and an empty input yields an empty list.
	private Collection<? extends Pair<MatchType, String>> toPair(
			List<Pattern> list) 
	{
		 List<Pair<MatchType, String>>ret = new ArrayList<Pair<MatchType,String>>();
		 for (Pattern p : list) {
			 ret.add(new Pair<MatchType, String>(MatchType.STRING_PATTERN_MATCH, p.pattern()));
		}
		 return ret;
	}


	// Tags each string with the same match type, keeping order and duplicates. For example,
	// STRING_EXTENSION with ["css", "js"] gives two pairs. A null list throws NullPointerException
	// from the for-each loop.
	private Collection<? extends Pair<MatchType, String>> toPair(
			MatchType matchType, List<String> list) 
	{
		 List<Pair<MatchType, String>>ret = new ArrayList<Pair<MatchType,String>>();
		 for (String s : list) {
			 ret.add(new Pair<MatchType, String>(matchType, s));
		}
		 return ret;
	}

	/**
	 * @return the mimeTypes
	 */
	@Readable(
		desc="The list of regular expressions for document MIME types; if any of these regular expressions match the MIME type of a document, the document will be stored. If no mime types are specified, then all mime types will be stored.")
	@ConfigurationOption(
			longOpt="mime-types",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "Store Mime Types"
			)
	public List<String> getStoreMimeTypes() {
		return storeMimeTypes;
	}

	/**
	 * @param mimeTypes the mimeTypes to set
	 */
	public void setStoreMimeTypes(List<String> mimeTypes) {
		// Keeps the caller's list, not a copy, so later changes to that list are picked up at the
		// next start.
		this.storeMimeTypes = mimeTypes;
	}

	/**
	 * @return The map of Session ID rewrite rules
	 */
	@Readable(
			desc="The regular expression mappings to normalize unique docid's created from URI's.  " +
			"The default rule removes session IDs from the URL." +
			"  If overridden, make sure to include the session ID removal expression if desired." +
			" If session IDs are needed on the URL for all crawls, disable If-Modified-Since handling to avoid problems with incremental crawls." )
	@ConfigurationOption(
			longOpt="docid-rewrite-rules",
			formEntryClass="com.bradato.gwt.model.form.client.entries.String2StringMapEntry",
			displayName = "Doc ID Rewrite Rules"
			)
	public Map<String, String> getDocIdRewriteRules() {
		// Returns the live map rather than a copy. Changing it alters the rewrite rules used at
		// the next start.
		return docIdRewriteRules;
	}


	// Unlike the list setters, this copies the entries into a new LinkedHashMap, so later changes
	// to the caller's map are not seen. A null argument clears the field instead.
	public void setDocIdRewriteRules(Map<String,String> rules) {
		if ( rules == null ) {
			this.docIdRewriteRules = null;
			return;
		}
		this.docIdRewriteRules = new LinkedHashMap<String,String>();
		docIdRewriteRules.putAll(rules);
	}

	
	@Readable(
			desc="If true (not recommended), use in-memory queues for all URLs crawled.  The default is false."
			)
	@ConfigurationOption(displayName = "Use Memory Queues")
	public boolean isUseMemoryQueues() {
		// Read only at start, when it is copied into the config through setUseMemoryQueues.
		return useMemoryQueues;
	}
	public void setUseMemoryQueues(boolean useMemoryQueues) {
		this.useMemoryQueues = useMemoryQueues;
	}

	
	@Readable(
			desc="If true (not typically recommended), only do IP address lookup once per host.  " +
					"This will cause problems if IP addresses of hosts might change.  The default is false."
			)
	@ConfigurationOption(displayName = "Disable Multiple DNS Lookups")
	public boolean isDisableMultipleDnsLookups() {
		return disableMultipleDnsLookups;
	}
	public void setDisableMultipleDnsLookups(boolean disableMultipleDnsLookups) {
		this.disableMultipleDnsLookups = disableMultipleDnsLookups;
	}

	
	@Readable(
			desc="If false DNS lookups will be required before URIs are fetched for a host.  " +
					"The default is true."
			)
	@ConfigurationOption(displayName = "Disable DNS Lookups")
	public boolean isDisableDnsLookups() {
		// Copied into the config at each start. The field defaults to true.
		return disableDnsLookups;
	}


	
	public void setDisableDnsLookups(boolean disableDnsLookups) {
		this.disableDnsLookups = disableDnsLookups;
	}

	
	/**
	 * @return the parameterSorting
	 */
	@Readable(
			desc="If true, do URL normalization by sorting parameters prior to being crawled.  The default is true.")
	@ConfigurationOption(
			longOpt="uri-parameter-sorting",
			displayName = "URI Parameter Sorting"
			)
	public boolean isUriParameterSorting() {
		return uriParameterSorting;
	}

	/**
	 * @param doSorting the parameterSorting Boolean to set
	 */
	public void setUriParameterSorting(boolean doSorting) {
		// Copied at start through setUrlParameterSortingNormalization; the config method name
		// differs from this property name.
		this.uriParameterSorting = doSorting;
	}

	@Readable(
			desc="If true, do URL separator cleanup like removing extra double slashes.  The default is true.")
	@ConfigurationOption(displayName = "URI Separator Cleanup")
	public boolean isUrlSeparatorCleanup() {
		return urlSeparatorCleanup;
	}
	public void setUrlSeparatorCleanup(boolean urlSeparatorCleanup) {
		this.urlSeparatorCleanup = urlSeparatorCleanup;
	}
	
	@Readable(
			desc="If true and Advanced Processing is enabled, The HTTP If-Modified-Since optimization will be used on incremental crawls.  " +
					"If 'DocID Rewrite Rules' remove session identifiers needed for all crawls, then set this to 'false' so that incremental crawls will use the correct URL." )
	@ConfigurationOption(displayName = "Enable If-Modified-Since")
	public boolean isEnableIfModifiedSince() {
		return enableIfModifiedSince;
	}
	public void setEnableIfModifiedSince(boolean enableIfModifiedSince) {
		// Copied as given. Whether it takes effect depends on the crawler store being attached,
		// which this class does not check.
		this.enableIfModifiedSince = enableIfModifiedSince;
	}

	@Readable(
			desc="If true and Advanced Processing is enabled, The HTTP ETag/If-None-Match optimization will be used on incremental crawls.  ")
	@ConfigurationOption(displayName = "Enable ETag/If-None-Match")
	public boolean isEnableIfNoneMatch() {
		return enableIfNoneMatch;
	}

	public void setEnableIfNoneMatch(boolean enableIfNoneMatch) {
		this.enableIfNoneMatch = enableIfNoneMatch;
	}

	@Readable(
			desc="The list of 'starts with' strings for storage exclusions; " +
					"if the crawled URI starts with any of these strings, the URI will not be stored/indexed.")
	@ConfigurationOption(
			longOpt="store-exclude-starts-with",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "Store Exclude Starts With Strings"
			)
	public List<String> getStoreExcludeStartsWith() {
		return storeExcludeStartsWith;
	}

	public void setStoreExcludeStartsWith(List<String> storeExcludeStartsWith) {
		// Stored by reference. Each entry becomes a STRING_STARTS_WITH store-exclude rule at
		// start, placed after the contains rules.
		this.storeExcludeStartsWith = storeExcludeStartsWith;
	}


	@Readable(
			desc="The list of exclusion patterns; " +
			"if any of these regular expressions match the URI, the URI will not be stored/indexed." )
	@ConfigurationOption(
			longOpt="store-exclude-patterns",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "Store Exclude Patterns"
			)
	public List<String> getStoreExcludePatterns() {
		return storeExcludePatterns;
	}
	public void setStoreExcludePatterns(List<String> patterns) {
		// Each entry goes through toPatternList at start. Nothing here checks the expressions, so
		// a bad one can surface only when start builds the config.
		this.storeExcludePatterns = patterns;
	}

	@Readable(
			desc="The list of script exclusion patterns; " +
			"if any of these regular expressions match an external script URI, the external script will be ignored." )
	@ConfigurationOption(
			longOpt="script-exclude-patterns",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "Script Exclude Patterns"
			)
	public List<String> getScriptExcludePatterns() {
		return scriptExcludePatterns;
	}
	public void setScriptExcludePatterns(List<String> patterns) {
		// Script exclusion entries become the only entries of the script-exclude rules.
		this.scriptExcludePatterns = patterns;
	}

	@Readable(
			desc="The list of JavaScript crawler inclusion patterns; " +
			"if any are given, only a URI that one of these regular expressions matches will be crawled with the JavaScript crawler; the others will revert to the default crawler." )
	@ConfigurationOption(
			longOpt="javascript-uri-include-patterns",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "JavaScript Crawler Include Patterns"
			)
	public List<String> getProcessJavaScriptIncludePatterns() {
		return processJavaScriptIncludePatterns;
	}
	public void setProcessJavaScriptIncludePatterns(List<String> patterns) {
		// Stored by reference and read at start into processJavaScriptIncludeRules as pattern
		// rules.
		this.processJavaScriptIncludePatterns = patterns;
	}

	@Readable(
			desc="The list of JavaScript crawler exclusion patterns; " +
			"if any of these regular expressions match a URI, the URI will not be crawled with the JavaScript crawler but will revert to the default crawler." )
	@ConfigurationOption(
			longOpt="javascript-uri-exclude-patterns",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "JavaScript Crawler Exclude Patterns"
			)
	public List<String> getProcessJavaScriptExcludePatterns() {
		return processJavaScriptExcludePatterns;
	}
	public void setProcessJavaScriptExcludePatterns(List<String> patterns) {
		this.processJavaScriptExcludePatterns = patterns;
	}

	@Readable(
			desc="The list of 'contains' exclusion strings; " +
					"if the URI contains any of these strings, the URI will not be stored/indexed.")
	@ConfigurationOption(
			longOpt="store-exclude-contains",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "Store Exclude Contains Strings"
			)
	public List<String> getStoreExcludeContains() {
		return storeExcludeContains;
	}

	public void setStoreExcludeContains(List<String> storeExcludeContains) {
		// Stored by reference. The entries become the first STRING_CONTAINS group of the
		// store-exclude rules.
		this.storeExcludeContains = storeExcludeContains;
	}

	@Readable(
			desc="The list of extensions, that when matched against the URI, will not be stored/indexed. These are typically file " +
					"types that should be crawled because they may have outgoing links in them, but that should not be indexed."
			)
	@ConfigurationOption(
			longOpt="store-exclude-extensions",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "Store Exclude Extensions"
			)
	public List<String> getStoreExcludeExtensions() {
		return storeExcludeExtensions;
	}

	public void setStoreExcludeExtensions(List<String> storeExcludeExtensions) {
		// Replaces the whole list, including the defaults. To extend the defaults, start from
		// getDefaultStoreExcludeExtensions and add to that copy.
		this.storeExcludeExtensions = storeExcludeExtensions;
	}

	@Readable(
			desc="If true, robots.txt and sitemap files will not be stored/indexed." 
			)
	@ConfigurationOption(
			longOpt="store-exclude-robots",
			displayName = "Store Exclude Robots"
			)
	public boolean isStoreExcludeRobots() {
		return storeExcludeRobots;
	}

	public void setStoreExcludeRobots(boolean storeExcludeRobots) {
		// Copied to setStoreExcludeRobots near the end of createCrawlerConfiguration.
		this.storeExcludeRobots = storeExcludeRobots;
	}

	@Readable(
			desc="The list of 'starts with' crawl exclusion strings; " +
					"if the URI starts with any of these strings, the URI will not be crawled.")
	@ConfigurationOption(
			longOpt="uri-exclude-starts-with",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "URI Exclude Starts With Strings"
			)
	public List<String> getUriExcludeStartsWith() {
		return uriExcludeStartsWith;
	}

	public void setUriExcludeStartsWith(List<String> uriExcludeStartsWith) {
		// Stored by reference. The entries become STRING_STARTS_WITH crawl-exclude rules, placed
		// after the contains rules.
		this.uriExcludeStartsWith = uriExcludeStartsWith;
	}

	@Readable(
			desc="The list of crawl exclusion patterns; " +
			"if any of these regular expressions match, the URI will not be crawled.")
	@ConfigurationOption(
			longOpt="uri-exclude-patterns",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "URI Exclude Patterns"
			)
	public List<String> getUriExcludePatterns() {
		return uriExcludePatterns;
	}

	public void setUriExcludePatterns(List<String> uriExcludePatterns) {
		// Entries become STRING_PATTERN_MATCH crawl-exclude rules appended after the extension
		// rules.
		this.uriExcludePatterns = uriExcludePatterns;
	}
	
	@Readable(
			desc="the list of 'contains' strings for crawl exclusions. " +
					"If the URI contains any of these strings, the URI will not be crawled.")
	@ConfigurationOption(
			longOpt="uri-exclude-contains",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "URI Exclude Contains Strings"
			)
	public List<String> getUriExcludeContains() {
		return uriExcludeContains;
	}

	public void setUriExcludeContains(List<String> uriExcludeContains) {
		this.uriExcludeContains = uriExcludeContains;
	}

	@Readable(
			desc="The list of URI extensions for crawl exclusions. " +
					"If the URI has one of these extensions, the URI will not be crawled.")
	@ConfigurationOption(
			longOpt="uri-exclude-extensions",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "URI Exclude Extensions"
			)
	public List<String> getUriExcludeExtensions() {
		return uriExcludeExtensions;
	}

	public void setUriExcludeExtensions(List<String> uriExcludeExtensions) {
		// Replaces all default extensions. To extend them, build the list from
		// getDefaultUriExcludeExtensions. A fixed-size list from Arrays.asList is accepted as is.
		this.uriExcludeExtensions = uriExcludeExtensions;
	}
	
	@Readable(desc="If the number of segments found in a URL equals or exceeds this amount, the URL will not be crawled.  " +
			"0 means any number of segments is allowed.  1 means 1 segment is allowed (example: http://www.example.com/one/file.html. " +
			"The default value is 20.")
	@ConfigurationOption(
			longOpt="uri-exclude-num-segments",
			displayName = "URI Exclude Num Segments"
			)
	public int getUriExcludeNumSegments() {
		return uriExcludeNumSegments;
	}

	public void setUriExcludeNumSegments(int num) {
		// No range check; the value reaches setUrlExcludeNumSegments unchanged at start.
		uriExcludeNumSegments = num;
	}
	

	@Readable(desc="If the number of repeating segments found in a URL equals or exceeds this amount, the URL will not be crawled.  " +
			"0 means any number of repeats is allowed.  1 means no repeats are allowed (example: http://www.example.com/a/a/b/...  The default value is 5.")
	@ConfigurationOption(
			longOpt="uri-exclude-num-repeating-segments",
			displayName = "URI Exclude Num Repeating Segments"
			)
	public int getUriExcludeNumRepeatingSegments() {
		return uriExcludeNumRepeatingSegments;
	}




	public void setUriExcludeNumRepeatingSegments(int num) {
		// No range check; the value reaches setUrlExcludeNumRepeatingSegments unchanged at start.
		uriExcludeNumRepeatingSegments = num;
	}
	

	@Readable(
			desc="The list of 'starts with' crawl inclusion strings. " +
					"If the URI starts with any of these strings, the URI will be crawled.")
	@ConfigurationOption(
			longOpt="uri-include-starts-with",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "URI Include Starts With Strings"
			)
	public List<String> getUriIncludeStartsWith() {
		return uriIncludeStartsWith;
	}

	public void setUriIncludeStartsWith(List<String> uriIncludeStartsWith) {
		// Entries become STRING_STARTS_WITH include rules, placed between the contains and pattern
		// groups.
		this.uriIncludeStartsWith = uriIncludeStartsWith;
	}

	@Readable(
			desc="The list of regular expressions for inclusion; " +
			"if any of these regular expressions match, the URI will be crawled.")
	@ConfigurationOption(
			longOpt="uri-include-patterns",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "URI Include Patterns"
			)
	public List<String> getUriIncludePatterns() {
		return uriIncludePatterns;
	}

	public void setUriIncludePatterns(List<String> uriIncludePatterns) {
		// Entries become the last group of the URI include rules.
		this.uriIncludePatterns = uriIncludePatterns;
	}

	
	@Readable(
			desc="The list of 'contains' strings for inclusion. " +
					"If the URI contains any of these strings, the URI will be crawled.")
	@ConfigurationOption(
			longOpt="uri-include-contains",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "URI Include Contains Strings"
			)
	public List<String> getUriIncludeContains() {
		return uriIncludeContains;
	}

	public void setUriIncludeContains(List<String> uriIncludeContains) {
		// Entries become the first group of the URI include rules.
		this.uriIncludeContains = uriIncludeContains;
	}
	

	@Readable(
			desc="If a URI found belongs to any of these domains, the URI will be crawled as long as it also satisfies other " +
					"include filters and no exclude filters. The domains of the seed URIs are automatically added to this " +
					"list")
	@ConfigurationOption(
			longOpt="include-domains",
			formEntryClass="com.bradato.gwt.model.form.client.entries.SortedStringListEntry",
			displayName = "Include Domains"
			)
	public List<String> getIncludeDomains() {
		return includeDomains;
	}

	public void setIncludeDomains(List<String> includeDomains) {
		// Not validated here; start checks each domain and then copies the list into a HashSet.
		this.includeDomains = includeDomains;
	}
	
	@ConfigurationOption(
			displayName = "Seed URIs",
			formEntryClass = "com.bradato.gwt.model.form.client.entries.StringListEntry",
			description = "The list of crawl seed URI's"
			)
	public List<String> getSeeds() {
		return seeds;
	}

	public void setSeeds(List<String> seeds) {
		// A null or empty list is accepted here. validateConfiguration rejects it only when
		// sitemaps is also null or empty.
		this.seeds = seeds;
	}

	@Readable(
			desc="The list of Sitemap XML files or URIs to use for crawl optimization (see http://www.sitemaps.org/)."
			+ "  Sitemaps specified in robots.txt are automatically used and do not need to be specified in this list."
			) 
	@ConfigurationOption(
			displayName = "Sitemap URIs",
			formEntryClass = "com.bradato.gwt.model.form.client.entries.StringListEntry"
	)
	public List<String> getSitemaps() {
		return sitemaps;
	}

	public void setSitemaps(List<String> sitemaps) {
		// Stored by reference, with the same either-or rule with seeds that validateConfiguration
		// applies.
		this.sitemaps = sitemaps;
	}

	public boolean isRuntimeSitemapHttpUri(String uri) {
		// Exact, case-sensitive string membership test against the final set.
		return this.runtimeSitemapHttpUris.contains(uri);
	}

	@Readable(
			desc=
				"When incremented, the next run of this connector will ignore if-modified-since " +
				"and checksum optimizations and re-crawl and re-feed all pages.  " +
				"It will also ignore deletedPageDelay and immediately delete any old pages not seen on the next crawl.  " +
				"This setting is primarily useful when all previous crawled documents have been deleted from the index for this connector.")
	@ConfigurationOption(
			displayName = "Full Feed Generation"
			)
	public int getFullFeedGeneration() {
		return fullFeedGeneration;
	}

	public void setFullFeedGeneration(int fullFeedGeneration) {
		// Read at start only when a store is attached, as the second argument of
		// setConfigurationFingerprint.
		this.fullFeedGeneration = fullFeedGeneration;
	}

	@Readable(
			desc=
				"The amount of time, in milliseconds, for each Advanced Processing phase to wait for completion of previous documents.  " +
				"Defaults to -1 (forever).  Only change the default after consultation with Bradato.")
	@ConfigurationOption(
			displayName = "Advanced Processing Wait Timeout"
			)
	public int getAdvancedProcessingWaitForCompletionTimeout() {
		return this.advancedProcessingWaitForCompletionTimeout;
	}

	public void setAdvancedProcessingWaitForCompletionTimeout(int advancedProcessingWaitForCompletionTimeout) {
		// Read at start only when a store is attached; otherwise the handler never receives it.
		this.advancedProcessingWaitForCompletionTimeout = advancedProcessingWaitForCompletionTimeout;
	}

	@Readable(
			desc="The name of the crawl.  By default this is the connector name.  This name is used by the crawler store and incremental processing and should only be changed on advice from Bradato.")
	@ConfigurationOption(
			longOpt="crawl-name",
			displayName = "Crawl Name"
			)
	public String getCrawlName() {
		return crawlName;
	}

	public void setCrawlName(String crawlName) {
		// Setting null lets the next start or reset fill the field from the connector name again.
		this.crawlName = crawlName;
	}

	@Readable(
			desc="The user agent for this crawl")
	@ConfigurationOption(
			longOpt="user-agent",
			displayName = "User Agent"
			)
	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		// Setting null lets validateConfiguration rebuild the default agent string from
		// contactUri.
		this.userAgent = userAgent;
	}

	@Readable(
			desc="The contact URI for this crawl.")
	@ConfigurationOption(
			longOpt="contact-uri",
			displayName = "Contact Uri"
			)
	public String getContactUri() {
		return contactUri;
	}

	public void setContactUri(String contactUri) {
		// Changing this after validateConfiguration has already filled userAgent does not update
		// that agent string; only the contactUri passed to the config changes.
		this.contactUri = contactUri;
	}

	@Readable(
			desc="The crawl job description")
	@ConfigurationOption(
			longOpt="job-description",
			displayName = "Job Description"
			)
	public String getJobDescription() {
		return jobDescription;
	}

	public void setJobDescription(String jobDescription) {
		this.jobDescription = jobDescription;
	}

	@Readable(
			desc="The name of this crawler's operator")
	@ConfigurationOption(
			longOpt="operator-name",
			displayName = "Operator Name"
			)
	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	@Readable(
			desc="The email address of this crawler's operator.")
	@ConfigurationOption(
			longOpt="operator-email",
			displayName = "Operator Email"
			)
	public String getOperatorEmail() {
		return operatorEmail;
	}

	public void setOperatorEmail(String operatorEmail) {
		this.operatorEmail = operatorEmail;
	}
	

	@Readable(
			desc="Maximum threshold that meta refresh redirect timeout value must be to consider this a redirect.  " +
					"-1 means never consider meta refreshes as redirects.  Default is 3 seconds.")
	@ConfigurationOption(
			longOpt="meta-redirect-threshold",
			displayName = "Meta Redirect Threshold"
			)
	public int getMetaRedirectThreshold() {
		return metaRedirectThreshold;
	}

	public void setMetaRedirectThreshold(int metaRedirectThreshold) {
		// Copied unchanged into setMetaRedirectThreshold.
		this.metaRedirectThreshold = metaRedirectThreshold;
	}

	@Readable(
			desc="Store source pages with meta refresh redirects in them, in the index.  " +
					"The default is false because the redirect destination pages are ingested." )
	@ConfigurationOption(
			longOpt="store-meta-redirect-pages",
			displayName = "Store Meta Redirect Pages"
			)
	public boolean isStoreMetaRedirectPages() {
		return storeMetaRedirectPages;
	}

	public void setStoreMetaRedirectPages(boolean storeMetaRedirectPages) {
		this.storeMetaRedirectPages = storeMetaRedirectPages;
	}

	@Readable(
			desc="Store non-canonical pages (link rel=\"canonical\") in the index.  " +
					"The default is true because many websites incorrectly use this link.  But if the site being crawled correctly uses this header, setting this to false may help reduce duplicate pages." 
			)
	@ConfigurationOption(
			longOpt="store-non-canonical-pages",
			displayName = "Store Non-Canonical Pages"
			)
	public boolean isStoreNonCanonicalPages() {
		return storeNonCanonicalPages;
	}

	public void setStoreNonCanonicalPages(boolean storeNonCanonicalPages) {
		// Copied into the config through setIngestNonCanonicalPages.
		this.storeNonCanonicalPages = storeNonCanonicalPages;
	}

	@Readable(
			desc="Ignore the site's robots.txt exclusion rules as well as meta robots noindex rules.  The default is false. " 
			)
	@ConfigurationOption(
			longOpt="ignore-robots",
			displayName = "Ignore Robots"
			)
	public boolean isIgnoreRobots() {
		return ignoreRobots;
	}

	public void setIgnoreRobots(boolean ignoreRobots) {
		this.ignoreRobots = ignoreRobots;
	}

	
	@Readable(
			desc="Have the crawler process JavaScript in returned pages.  " +
					"The default is false.  Setting to true will result in longer crawl times." 
			)
	@ConfigurationOption(
			longOpt="process-javascript",
			displayName = "Process JavaScript"
			)
	public boolean isProcessJavaScript() {
		return processJavaScript;
	}

	
	public void setProcessJavaScript(boolean processJavaScript) {
		// The script timing and handler flags below are copied into the config whatever this flag
		// is set to.
		this.processJavaScript = processJavaScript;
	}

	@Readable(
			desc="Set the timeout for javaScript procesing in returned pages in seconds.  " +
					"The default is 5." 
			)
	@ConfigurationOption(
			longOpt="javascript-timeout",
			displayName = "JavaScript Timeout"
			)
	public int getScriptExecutionTimeout() {
		return scriptExecutionTimeout;
	}

	public void setScriptExecutionTimeout(int scriptExecutionTimeout) {
		this.scriptExecutionTimeout = scriptExecutionTimeout;
	}

	
	@Readable(
			desc="Set the time in seconds to wait for background JavaScript processing to comlpete before terminating scripts.  " +
					"The default is 10." 
			)
	@ConfigurationOption(
			longOpt="javascript-background-wait-timeout",
			displayName = "JavaScript Background Wait Time"
			)
	public int getScriptBackgroundExecutionWaitTime() {
		return scriptBackgroundExecutionWaitTime;
	}

	public void setScriptBackgroundExecutionWaitTime(int scriptBackgroundExecutionWaitTime) {
		this.scriptBackgroundExecutionWaitTime = scriptBackgroundExecutionWaitTime;
	}

	
	@Readable(
			desc="While processing JavaScript, have the crawler additionally process JavaScript onclick event handlers in returned pages.  " +
					"The default is false.  Setting to true will result in longer crawl times." 
			)
	@ConfigurationOption(
			longOpt="process-javascript-onclick",
			displayName = "Process JavaScript onclick Event Handlers"
			)
	public boolean isProcessJavaScriptClickHandlers() {
		return processJavaScriptClickHandlers;
	}

	public void setProcessJavaScriptClickHandlers(
			boolean processJavaScriptClickHandlers) {
		this.processJavaScriptClickHandlers = processJavaScriptClickHandlers;
	}

	
	@Readable(
			desc="While processing JavaScript, have the crawler additionally process javascript: pseudo URL links in anchors " +
					"in returned pages.  The default is false.  Setting to true will result in longer crawl times." 
			)
	@ConfigurationOption(
			longOpt="process-javascript-pseudo-url",
			displayName = "Process JavaScript Pseudo-URL Anchors"
			)
	public boolean isProcessJavaScriptPseudoUrls() {
		return processJavaScriptPseudoUrls;
	}

	public void setProcessJavaScriptPseudoUrls(boolean processJavaScriptPseudoUrls) {
		this.processJavaScriptPseudoUrls = processJavaScriptPseudoUrls;
	}

	
	@Readable(
			desc="Delete the statistics for a crawl automatically once it completes.  " +
					"Defaults to false because users can delete these from the Site Harvester Admin UI.")
	@ConfigurationOption(
			displayName = "Delete Completed Jobs"
			)

	public boolean isDeleteCompletedJobs() {
		return deleteCompletedJobs;
	}

	public void setDeleteCompletedJobs(boolean deleteCompletedJobs) {
		// start overrides this with true in the config for test runs, whatever the field holds.
		this.deleteCompletedJobs = deleteCompletedJobs;
	}

	public CrawlerStoreApi getCrawlerStore() {
		// Returns whatever start, reset or setCrawlerStore last left here, possibly null.
		return crawlerStore;
	}

	public void setCrawlerStore(CrawlerStoreApi crawlerStore) {
		// A store set here also satisfies the deletedPageDelay check in start, even when
		// advancedProcessing is false.
		this.crawlerStore = crawlerStore;
	}

	@Readable(
			desc="Advanced Processing enables use of the crawler store for incremental handling as well as link cardinality and anchor text relevancy. " +
					"The default is true.")
	@ConfigurationOption(
			displayName = "Advanced Processing"
			)
	public boolean isAdvancedProcessing() {
		return advancedProcessing;
	}

	public void setAdvancedProcessing(boolean advancedProcessing) {
		// Controls only whether start and reset look up the "crawlerStore" bean. Switching it off
		// does not remove a store that was already obtained.
		this.advancedProcessing = advancedProcessing;
	}

	@Readable(
			desc="The integer delay (in days, hours, or minutes) to wait before pages not seen on subsequent runs are deleted. " +
					"Defaults to days, but a trailing 'h' or 'm' can be used to specify hours or minutes. " +
					"A value of -1 means never delete old pages.  0 means delete on the first scan that doesn't see a previously seen page. " +
					"Greater than 0 means delete this many days/hours/minutes after the page is first not seen. " +
					"The default is 1 day. Examples: 1, 1d, 2h, 30m.") 
	@ConfigurationOption(
			longOpt = "deleted-page-delay",
			displayName = "Deleted Page Delay"
			)
	public String getDeletedPageDelay() {
		return deletedPageDelay;
	}

	public void setDeletedPageDelay(String deletedPageDelay) {
		// Not parsed here. A value such as "1 d" or null fails only later, inside
		// getLeadingInteger during start.
		this.deletedPageDelay = deletedPageDelay;
	}

	@Readable(
			desc="The number of links the Site Harvester crawls from the seed before stopping. " +
					"If set to 0, only the seed pages are crawled.")
	@ConfigurationOption(
			longOpt="crawl-depth",
			displayName = "Crawl Depth"
			)
	public int getCrawlDepth() {
		return crawlDepth;
	}

	
	public void setCrawlDepth(int crawlDepth) {
		// Stored without checks and copied to setMaxCrawlDepth at start.
		this.crawlDepth = crawlDepth;
	}

	@Readable(
			desc="The maximum number of redirects to follow from a starting URI. If set to -1, any number of redirects is allowed.  The default is 10.")
	@ConfigurationOption(
			displayName = "Max Redirects"
			)
	public int getMaxRedirects() {
		return maxRedirects;
	}

	public void setMaxRedirects(int maxRedirects) {
		this.maxRedirects = maxRedirects;
	}

	
	@Override
	@Readable(
			desc="The AuthenticationList bean to use for BASIC/DIGEST and Form-based " +
					"authentication for the pages being crawled." )
	@ConfigurationOption(
			formEntryClass= "com.bradato.gwt.model.form.client.entries.SpringBeanNameEntry"
			)
	public AuthenticationList getAuthenticationMethods() {
		return authenticationMethods;
	}

	@Override
	public void setAuthenticationMethods(AuthenticationList authMethods) {
		// Replaces the whole list. The deprecated single-method setter also goes through here.
		this.authenticationMethods  = authMethods;
	}

	@Readable(
			desc="The AuthenticationList bean to use for BASIC/DIGEST proxy authentication if using a proxy server " +
					"and the proxy requires authentication." )
	@ConfigurationOption(
			formEntryClass= "com.bradato.gwt.model.form.client.entries.SpringBeanNameEntry"
			)
	public AuthenticationList getProxyAuthenticationMethods() {
		return proxyAuthenticationMethods;
	}

	public void setProxyAuthenticationMethods(AuthenticationList authMethods) {
		// Passed unchanged to setProxyAuthenticationMethods at start.
		this.proxyAuthenticationMethods  = authMethods;
	}


	/**
	 * Sets the authentication methods to be used for this scanner.
	 * The list will be set to a list with just the specified method.
	 * 
	 * @param authMethod the single authentication method to use
	 * @deprecated use {@link #setAuthenticationMethods(AuthenticationList)}
	 */
	@Deprecated
	public void setAuthenticationMethod(AuthenticationMethod authMethod) {
		// Builds a new one-element list and installs it through setAuthenticationMethods, so any
		// earlier list is discarded, not extended.
		AuthenticationList list = new AuthenticationList();
		list.add(authMethod);
		setAuthenticationMethods(list);
	}
	
	@ConfigurationOption(longOpt="includeHttpHeaders",
			displayName="Include HttpHeaders",
			description="If true, all HTTP request and response headers will be added to the BradatoDocument as individual fields"
			) 
	public boolean isIncludeHttpHeaders() {
		return includeHttpHeaders;
	}
	public void setIncludeHttpHeaders(boolean includeHttpHeaders) {
		this.includeHttpHeaders = includeHttpHeaders;
	}

	
	@ConfigurationOption(
			displayName = "HTTP Proxy Host",
			description = "Proxy host for all HTTP(S) traffic for this scanner")
	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	@ConfigurationOption(
			displayName = "HTTP Proxy Port",
			description = "Proxy port for all HTTP(S) traffic for this scanner")
	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		// Copied unchanged to setProxyPort at start.
		this.proxyPort = proxyPort;
	}
	
	@ConfigurationOption(
			displayName = "Parallel Threads Per Host",
			description = "The number of concurrent threads crawling pages from any single host.  Higher numbers will result in a faster crawl but may severly tax the remote system"
			)
	public int getParallelThreadsPerHost() {
		return parallelThreadsPerHost;
	}

	public void setParallelThreadsPerHost(int parallelThreadsPerHost) {
		// Copied unchanged to setParallelThreadsPerHost at start.
		this.parallelThreadsPerHost = parallelThreadsPerHost;
	}

	@ConfigurationOption(
			displayName = "Min Delay Per Host",
			description = "The minimum number of milliseconds to wait between page fetches for a single host, per thread."
			)
	public long getMinDelayPerPagePerHost() {
		return minDelayPerPagePerHost;
	}

	public void setMinDelayPerPagePerHost(long minDelayPerPagePerHost) {
		this.minDelayPerPagePerHost = minDelayPerPagePerHost;
	}

	@ConfigurationOption(
			displayName = "Max Delay Per Host",
			description = "The maximum number of milliseconds to wait between page fetches for a single host, per thread."
			)
	public long getMaxDelayPerPagePerHost() {
		return maxDelayPerPagePerHost;
	}

	public void setMaxDelayPerPagePerHost(long maxDelayPerPagePerHost) {
		this.maxDelayPerPagePerHost = maxDelayPerPagePerHost;
	}

	@ConfigurationOption(
			displayName = "Max Consecutive Errors Per Host",
			description = "The maximum number of consecutive 'server errors' allowed before crawling of that host is suspended."
			)
	public long getMaxConsecutiveErrorsPerHost() {
		return maxConsecutiveErrorsPerHost;
	}

	public void setMaxConsecutiveErrorsPerHost(long maxConsecutiveErrorsPerHost) {
		this.maxConsecutiveErrorsPerHost = maxConsecutiveErrorsPerHost;
	}

	@ConfigurationOption(
			displayName = "Fetch Timeout",
			description = "The maximum time to wait for a document to download, in seconds.  The default is 300 (5 minutes)."
			)
	public int getFetchTimeout() {
		return fetchTimeout;
	}

	public void setFetchTimeout(int fetchTimeout) {
		// Copied unchanged to setFetchTimeout at start.
		this.fetchTimeout = fetchTimeout;
	}

	public static String[] getDefaultUriExcludeExtensions() {
		// Returns a clone, so callers cannot modify the static default array through this method.
		return DEFAULT_URI_EXCLUDE_EXTENSIONS.clone();
	}
	
	public static String[] getDefaultStoreExcludeExtensions() {
		return DEFAULT_STORE_EXCLUDE_EXTENSIONS.clone();
	}

	@Override
	public void reset() throws BradatoException {
		setCrawlNameVariable();
		PsbApplicationContext appCtx = Bradato.getInstance().getConfiguration().getApplicationContext();
		setCrawlStoreVariable(appCtx);
		
		if ( this.crawlerStore != null ) {
			log.info("Reset initiated for connector %s", this.getConnectorName());
			this.crawlerStore.reset(crawlName);
			log.info("Reset finished for connector %s", this.getConnectorName());
		}
	}
}
