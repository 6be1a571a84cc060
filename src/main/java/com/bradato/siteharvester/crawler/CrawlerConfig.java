/*
 * Holds the parameters of one site crawl as a mutable bean whose fields start at the defaults set
 * inline, and derives two values from them. getIncludeDomains merges the explicitly added domains
 * with the lowercased domains of every seed and sitemap URL; a bad seed makes it fail, while a bad
 * sitemap is skipped. generateIncrementalCrawlChecksum turns a chosen subset of fields into
 * name=value strings through the private newprop overloads, sorts them, and hashes the joined
 * text, so two crawls can be compared by one int. Setters store references as given, and seedUrls
 * has no default, so it must be set before getIncludeDomains is called.
 */
package com.bradato.siteharvester.crawler;

import com.bradato.model.BradatoRuntimeException;
import com.bradato.model.error.ConnectorError;
import com.bradato.platform.util.Pair;
import com.bradato.siteharvester.connector.AuthenticationList;
import com.bradato.siteharvester.util.AdvancedPattern;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * This class describes the crawl parameters for a site crawl.
 * 
 */
public class CrawlerConfig {

    /**
     * Used only by getIncludeDomains, to note a sitemap URL whose domain could not be parsed.
     */
    private static final BradatoLogger log = BradatoLogger
            .getLogger(CrawlerConfig.class);

    /**
     * Types of matching that can be performed on the URL.
     */
    public enum MatchType {
        /**
         * The string starts with the value.
         */
        STRING_STARTS_WITH,
        /**
         * The string exactly matches the pattern described by the value.
         */
        STRING_PATTERN_MATCH,
        /**
         * The string contains the value.
         */
        STRING_CONTAINS,
        /**
         * The string ends with the value.
         */
        STRING_EXTENSION
    }

    // Core
    private String name;
    /**
     * No initializer, so this stays null until setSeedUrls is called; getIncludeDomains iterates
     * it without a null check and would then throw NullPointerException.
     */
    private List<String> seedUrls;
    /**
     * Starts as an empty list, so getIncludeDomains adds no sitemap domains unless a list is set.
     */
    private List<String> sitemapUrls = new ArrayList<String>();
    /**
     * Part of the incremental checksum; the default is hashed as maxCrawlDepth=0.
     */
    private int maxCrawlDepth = 0;

    // Identification
    private String userAgent = null;
    /**
     * None of the identification fields enter generateIncrementalCrawlChecksum, so changing only
     * these leaves the checksum unchanged.
     */
    private String contactUri = null;
    private String jobDescription = null;
    private String operatorName = null;
    private String operatorEmail = null;

    // Processing
    private boolean ingestNonCanonicalPages = false;
    private boolean ingestMetaRedirectPages = false;
    /**
     * Has no initializer and so defaults to 0; it is one of the fields hashed into the incremental
     * checksum.
     */
    private int metaRedirectThreshold;
    private boolean ignoreRobots = false;
    private boolean processJavaScript = false;
    /**
     * Unlike processJavaScript, this timeout, the wait time and the click-handler and pseudo-URL
     * switches below are not hashed into the incremental checksum.
     */
    private int scriptExecutionTimeout = 5;
    private int scriptBackgroundExecutionWaitTime = 10;
    private boolean processJavaScriptClickHandlers = false;
    private boolean processJavaScriptPseudoUrls = false;

    // Authentication
    private AuthenticationList authenticationMethods = null;
    /**
     * The proxy host, port and both authentication lists are left out of the incremental checksum.
     */
    private AuthenticationList proxyAuthenticationMethods = null;
    private String proxyHost = null;
    private int proxyPort = -1;

    // HTTP
    private boolean includeHttpHeaders = false;

    // Throttles
    private int parallelThreadsPerHost = 1;

    /**
     * The minimum time delay between requests for the same host.
     * The crawler is designed to be polite so it enforces a time delay between requests for the same host.
     * This value is the minimum number of milliseconds the crawler should wait between each download from the server.
     */
    private long minDelayPerPagePerHost = 0L;
    /**
     * The maximum time delay between requests for the same host.
     * The crawler is designed to be polite so it enforces a time delay between requests for the same host.
     * This value is the maximum number of milliseconds the crawler should wait between each download from the server.
     */
    private long maxDelayPerPagePerHost = 0L;
    /**
     * Defaults to 50; this limit, the two delay bounds and parallelThreadsPerHost are all left out
     * of the incremental checksum.
     */
    private long maxConsecutiveErrorsPerHost = 50L;

    // URL Rules
    private List<Pair<MatchType, String>> urlIncludeRules = new ArrayList<Pair<MatchType, String>>();
    /**
     * Each rule pairs a MatchType with its value; all seven rule lists start empty and are hashed
     * by the list overload of newprop, which sorts the rendered rules, so the order of rules
     * within a list does not change the checksum.
     */
    private List<Pair<MatchType, String>> urlExcludeRules = new ArrayList<Pair<MatchType, String>>();
    private List<Pair<MatchType, String>> mimetypeIncludeRules = new ArrayList<Pair<MatchType, String>>();
    private List<Pair<MatchType, String>> storeExcludeRules = new ArrayList<Pair<MatchType, String>>();
    private List<Pair<MatchType, String>> scriptExcludeRules = new ArrayList<Pair<MatchType, String>>();
    private List<Pair<MatchType, String>> processJavaScriptIncludeRules = new ArrayList<Pair<MatchType, String>>();
    private List<Pair<MatchType, String>> processJavaScriptExcludeRules = new ArrayList<Pair<MatchType, String>>();

    // URL Transformation Rules
    private boolean urlParameterSortingNormalization = true;
    private boolean urlSeparatorCleanup = true;
    /**
     * The LinkedHashMap keeps the insertion order of the default rules built by
     * SiteHarvesterUtils; neither these rules nor the two normalization switches above are part of
     * the incremental checksum.
     */
    private LinkedHashMap<AdvancedPattern, String> docIdRewriteRules = SiteHarvesterUtils.toPatternMap(SiteHarvesterUtils.createDefaultSessionIdRewriteRules());

    // Domains.
    // The includeDomains field contains additional include domains above and beyond the domain of each seed.
    private Set<String> includeDomains = new HashSet<String>();

    // Misc Attributes
    private int urlExcludeNumSegments = 20;
    /**
     * Both segment limits, 20 and 5 by default, are hashed into the incremental checksum.
     */
    private int urlExcludeNumRepeatingSegments = 5;

    /**
     * No initializer, so false by default; hashed into the incremental checksum.
     */
    private boolean storeExcludeRobots;
    
    /**
     * In seconds, so the default of 300 is five minutes.
     */
    private int fetchTimeout = 300;

    /**
     * useChecksum, enableIfModifiedSince, enableIfNoneMatch and maxRedirects are hashed into the
     * incremental checksum, while fetchTimeout, deleteCompletedJobs and the queue and DNS switches
     * are not.
     */
    private boolean useChecksum = true;

    private boolean deleteCompletedJobs = true;

    private boolean enableIfModifiedSince = true;

    private boolean enableIfNoneMatch = false;

    private boolean useMemoryQueues = false;

    private boolean disableDnsLookups = false;

    private boolean disableMultipleDnsLookups = false;

    private int maxRedirects = 10;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getSeedUrls() {
        return seedUrls;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up
     * here and in getIncludeDomains.
     */
    public void setSeedUrls(List<String> seedUrls) {
        this.seedUrls = seedUrls;
    }

    public List<String> getSitemapUrls() {
        return sitemapUrls;
    }

    public void setSitemapUrls(List<String> sitemapUrls) {
        this.sitemapUrls = sitemapUrls;
    }

    public int getMaxCrawlDepth() {
        return maxCrawlDepth;
    }

    public void setMaxCrawlDepth(int maxCrawlDepth) {
        this.maxCrawlDepth = maxCrawlDepth;
    }

    /**
     * Returns the live list, so a caller can add rules in place and the change reaches the next
     * checksum.
     */
    public List<Pair<MatchType, String>> getUrlIncludeRules() {
        return urlIncludeRules;
    }

    /**
     * A null list is accepted; the checksum renders it exactly as it renders an empty list.
     */
    public void setUrlIncludeRules(List<Pair<MatchType, String>> urlIncludeRules) {
        this.urlIncludeRules = urlIncludeRules;
    }

    public List<Pair<MatchType, String>> getUrlExcludeRules() {
        return urlExcludeRules;
    }

    public void setUrlExcludeRules(List<Pair<MatchType, String>> urlExcludeRules) {
        this.urlExcludeRules = urlExcludeRules;
    }

    public List<Pair<MatchType, String>> getMimetypeIncludeRules() {
        return mimetypeIncludeRules;
    }

    public void setMimetypeIncludeRules(List<Pair<MatchType, String>> mimetypeIncludeRules) {
        this.mimetypeIncludeRules = mimetypeIncludeRules;
    }

    public List<Pair<MatchType, String>> getStoreExcludeRules() {
        return storeExcludeRules;
    }

    public void setStoreExcludeRules(List<Pair<MatchType, String>> storeExcludeRules) {
        this.storeExcludeRules = storeExcludeRules;
    }

    public List<Pair<MatchType, String>> getScriptExcludeRules() {
        return scriptExcludeRules;
    }

    public void setScriptExcludeRules(List<Pair<MatchType, String>> scriptExcludeRules) {
        this.scriptExcludeRules = scriptExcludeRules;
    }

    public List<Pair<MatchType, String>> getProcessJavaScriptIncludeRules() {
        return processJavaScriptIncludeRules;
    }

    public void setProcessJavaScriptIncludeRules(List<Pair<MatchType, String>> processJavaScriptIncludeRules) {
        this.processJavaScriptIncludeRules = processJavaScriptIncludeRules;
    }

    public List<Pair<MatchType, String>> getProcessJavaScriptExcludeRules() {
        return processJavaScriptExcludeRules;
    }

    public void setProcessJavaScriptExcludeRules(List<Pair<MatchType, String>> processJavaScriptExcludeRules) {
        this.processJavaScriptExcludeRules = processJavaScriptExcludeRules;
    }

    public boolean isUrlParameterSortingNormalization() {
        return urlParameterSortingNormalization;
    }

    public void setUrlParameterSortingNormalization(boolean uriParameterSortingNormalization) {
        this.urlParameterSortingNormalization = uriParameterSortingNormalization;
    }

    public boolean isUrlSeparatorCleanup() {
        return urlSeparatorCleanup;
    }

    public void setUrlSeparatorCleanup(boolean urlSeparatorCleanup) {
        this.urlSeparatorCleanup = urlSeparatorCleanup;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getContactUri() {
        return contactUri;
    }

    public void setContactUri(String contactUri) {
        this.contactUri = contactUri;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOperatorEmail() {
        return operatorEmail;
    }

    public void setOperatorEmail(String operatorEmail) {
        this.operatorEmail = operatorEmail;
    }

    public boolean isIngestNonCanonicalPages() {
        return ingestNonCanonicalPages;
    }

    public void setIngestNonCanonicalPages(boolean ingestNonCanonicalPages) {
        this.ingestNonCanonicalPages = ingestNonCanonicalPages;
    }

    public boolean isIngestMetaRedirectPages() {
        return ingestMetaRedirectPages;
    }

    public void setIngestMetaRedirectPages(boolean ingestMetaRedirectPages) {
        this.ingestMetaRedirectPages = ingestMetaRedirectPages;
    }

    public boolean isIgnoreRobots() {
        return ignoreRobots;
    }

    public void setIgnoreRobots(boolean ignoreRobots) {
        this.ignoreRobots = ignoreRobots;
    }

    public boolean isProcessJavaScript() {
        return processJavaScript;
    }

    public void setProcessJavaScript(boolean processJavaScript) {
        this.processJavaScript = processJavaScript;
    }

    public int getScriptExecutionTimeout() {
        return scriptExecutionTimeout;
    }

    public void setScriptExecutionTimeout(int scriptExecutionTimeout) {
        this.scriptExecutionTimeout = scriptExecutionTimeout;
    }

    public int getScriptBackgroundExecutionWaitTime() {
        return scriptBackgroundExecutionWaitTime;
    }

    public void setScriptBackgroundExecutionWaitTime(int scriptBackgroundExecutionWaitTime) {
        this.scriptBackgroundExecutionWaitTime = scriptBackgroundExecutionWaitTime;
    }

    public boolean isProcessJavaScriptClickHandlers() {
        return processJavaScriptClickHandlers;
    }

    public void setProcessJavaScriptClickHandlers(boolean processJavaScriptClickHandlers) {
        this.processJavaScriptClickHandlers = processJavaScriptClickHandlers;
    }

    public boolean isProcessJavaScriptPsuedoUrls() {
        return processJavaScriptPseudoUrls;
    }

    public void setProcessJavaScriptPseudoUrls(boolean processJavaScriptPseudoUrls) {
        this.processJavaScriptPseudoUrls = processJavaScriptPseudoUrls;
    }

    public AuthenticationList getAuthenticationMethods() {
		return authenticationMethods;
	}

	public void setAuthenticationMethods(AuthenticationList authenticationMethods) {
		this.authenticationMethods = authenticationMethods;
	}

	public AuthenticationList getProxyAuthenticationMethods() {
		return proxyAuthenticationMethods;
	}

	public void setProxyAuthenticationMethods(AuthenticationList proxyAuthenticationMethods) {
		this.proxyAuthenticationMethods = proxyAuthenticationMethods;
	}

	public boolean isIncludeHttpHeaders() {
        return includeHttpHeaders;
    }

    public void setIncludeHttpHeaders(boolean includeHttpHeaders) {
        this.includeHttpHeaders = includeHttpHeaders;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public int getParallelThreadsPerHost() {
        return parallelThreadsPerHost;
    }

    public void setParallelThreadsPerHost(int parallelThreadsPerHost) {
        this.parallelThreadsPerHost = parallelThreadsPerHost;
    }

    public long getMinDelayPerPagePerHost() {
        return minDelayPerPagePerHost;
    }

    public void setMinDelayPerPagePerHost(long minDelayPerPagePerHost) {
        this.minDelayPerPagePerHost = minDelayPerPagePerHost;
    }

    public long getMaxDelayPerPagePerHost() {
        return maxDelayPerPagePerHost;
    }

    public void setMaxDelayPerPagePerHost(long maxDelayPerPagePerHost) {
        this.maxDelayPerPagePerHost = maxDelayPerPagePerHost;
    }

    public void setMaxConsecutiveErrorsPerHost(long maxErrors) {
        maxConsecutiveErrorsPerHost = maxErrors;
    }

    public long getMaxConsecutiveErrorsPerHost() {
        return maxConsecutiveErrorsPerHost;
    }

    /**
     * Replaces the whole set with lowercased copies of the given names, so getIncludeDomains
     * compares in one case; a null set or null entry throws NullPointerException. Example:
     * {Example.COM} becomes {example.com}.
     */
    public void setIncludeDomains(Set<String> domains) {
        includeDomains = new HashSet<String>();
        for (String d : domains) {
            includeDomains.add(d.toLowerCase());
        }
    }

    /**
     * Works on a copy, so adding seed and sitemap domains never changes the includeDomains field,
     * which the checksum hashes without them.
     */
    public Set<String> getIncludeDomains() {
        Set<String> domains = new HashSet<String>(includeDomains);
        // A seed whose domain cannot be parsed aborts the whole call with a
        // BradatoRuntimeException carrying CRAWL_FAILED and the seed text.
        for (String seed : seedUrls) {
            try {
                // Lowercasing matches the case used by setIncludeDomains; since domains is a set,
                // seeds yielding Foo.org and foo.org add a single entry.
                String domain = SiteHarvesterUtils.getDomain(seed).toLowerCase();
                if (!includeDomains.contains(domain)) {
                    domains.add(domain);
                }
            } catch (MalformedURLException ex) {
                throw new BradatoRuntimeException(ConnectorError.CRAWL_FAILED, ex, "Invalid seed '%s'.", seed);
            }
        }
        // Sitemap URLs are handled like seeds, except that a parse failure is only logged at debug
        // level and that sitemap is skipped.
        for (String sitemaps : sitemapUrls) {
            try {
                String domain = SiteHarvesterUtils.getDomain(sitemaps).toLowerCase();
                if (!includeDomains.contains(domain)) {
                    domains.add(domain);
                }
            } catch (MalformedURLException ex) {
                log.debug("Ignoring MalformedURLException for %s", sitemaps);
            }
        }
        // Example: includeDomains {extra.org} and one seed whose domain is Site.com give
        // {extra.org, site.com}.
        return domains;
    }

    public int getUrlExcludeNumSegments() {
        return urlExcludeNumSegments;
    }

    public void setUrlExcludeNumSegments(int num) {
        this.urlExcludeNumSegments = num;
    }

    public int getUrlExcludeNumRepeatingSegments() {
        return urlExcludeNumRepeatingSegments;
    }

    public void setUrlExcludeNumRepeatingSegments(int num) {
        this.urlExcludeNumRepeatingSegments = num;
    }

    public void setDocIdRewriteRules(LinkedHashMap<AdvancedPattern, String> rules) {
        this.docIdRewriteRules = rules;
    }

    public LinkedHashMap<AdvancedPattern, String> getDocIdRewriteRules() {
        return this.docIdRewriteRules;
    }

    public void setMetaRedirectThreshold(int threshold) {
        this.metaRedirectThreshold = threshold;
    }

    public int getMetaRedirectThreshold() {
        return this.metaRedirectThreshold;
    }

    public void setStoreExcludeRobots(boolean excludeRobots) {
        this.storeExcludeRobots = excludeRobots;
    }

    public boolean isStoreExcludeRobots() {
        return this.storeExcludeRobots;
    }

    public void setFetchTimeout(int timeoutInSeconds) {
        this.fetchTimeout = timeoutInSeconds;
    }

    public int getFetchTimeout() {
        return this.fetchTimeout;
    }

    public void setUseChecksum(boolean useChecksumForOptimizedFeeding) {
        this.useChecksum = useChecksumForOptimizedFeeding;
    }

    public boolean isUseChecksum() {
        return this.useChecksum;
    }

    public void setDeleteCompletedJobs(boolean doDelete) {
        this.deleteCompletedJobs = doDelete;
    }

    public boolean isDeleteCompletedJobs() {
        return this.deleteCompletedJobs;
    }

    public void setEnableIfModifiedSince(boolean enable) {
        this.enableIfModifiedSince = enable;
    }

    public boolean isEnableIfModifiedSince() {
        return this.enableIfModifiedSince;
    }

    public void setEnableIfNoneMatch(boolean enable) {
        this.enableIfNoneMatch = enable;
    }

    public boolean isEnableIfNoneMatch() {
        return this.enableIfNoneMatch;
    }

    public boolean isUseMemoryQueues() {
        return useMemoryQueues;
    }

    public void setUseMemoryQueues(boolean useMemoryQueue) {
        this.useMemoryQueues = useMemoryQueue;
    }

    public boolean isDisableMultipleDnsLookups() {
        return disableMultipleDnsLookups;
    }

    public void setDisableMultipleDnsLookups(boolean disableMultipleDnsLookups) {
        this.disableMultipleDnsLookups = disableMultipleDnsLookups;
    }

    public boolean isDisableDnsLookups() {
        return disableDnsLookups;
    }

    public void setDisableDnsLookups(boolean disableDnsLookups) {
        this.disableDnsLookups = disableDnsLookups;
    }

    public void setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    /**
     * Hashes the properties that are relevant for incremental crawling. This is used to detect if the
     * configuration is identical to an earlier crawl.
     *
     * @return a hash value for this configuration.
     */
    public int generateIncrementalCrawlChecksum() {
        // Only fields added to this list affect the result; seeds, sitemaps, user agent,
        // throttles, timeouts and rewrite rules are not added.
        List<String> propList = new ArrayList<String>();
        propList.add(newprop("maxCrawlDepth", this.maxCrawlDepth));
        propList.add(newprop("ingestNonCanonicalPages", this.ingestNonCanonicalPages));
        propList.add(newprop("ingestMetaRedirectPages", this.ingestMetaRedirectPages));
        propList.add(newprop("metaRedirectThreshold", this.metaRedirectThreshold));
        propList.add(newprop("ignoreRobots", this.ignoreRobots));
        propList.add(newprop("processJavaScript", this.processJavaScript));
        propList.add(newprop("includeHttpHeaders", this.includeHttpHeaders));

        // Each rule renders as MATCHTYPE/value; rules (STRING_STARTS_WITH, /b) and
        // (STRING_CONTAINS, a), in either order, sort to STRING_CONTAINS/a before
        // STRING_STARTS_WITH//b and are passed to StringUtils.join with a comma separator.
        propList.add(newprop("urlIncludeRules", this.urlIncludeRules));
        propList.add(newprop("urlExcludeRules", this.urlExcludeRules));
        propList.add(newprop("mimetypeIncludeRules", this.mimetypeIncludeRules));
        propList.add(newprop("storeExcludeRules", this.storeExcludeRules));
        propList.add(newprop("scriptExcludeRules", this.scriptExcludeRules));
        propList.add(newprop("processJavaScriptIncludeRules", this.processJavaScriptIncludeRules));
        propList.add(newprop("processJavaScriptExcludeRules", this.processJavaScriptExcludeRules));
        // Hashes only the explicitly added domains, sorted, not the seed-derived set that
        // getIncludeDomains returns.
        propList.add(newprop("includeDomains", this.includeDomains));
        propList.add(newprop("urlExcludeNumSegments", this.urlExcludeNumSegments));
        propList.add(newprop("urlExcludeNumRepeatingSegments", this.urlExcludeNumRepeatingSegments));
        propList.add(newprop("storeExcludeRobots", this.storeExcludeRobots));
        propList.add(newprop("useChecksum", this.useChecksum));
        propList.add(newprop("enableIfModifiedSince", this.enableIfModifiedSince));
        propList.add(newprop("enableIfNoneMatch", this.enableIfNoneMatch));
        propList.add(newprop("maxRedirects", this.maxRedirects));
        // Every entry begins with a distinct property name, so sorting orders the entries by name
        // and the add order above cannot affect the hash.
        Collections.sort(propList);   // Sort the properties so it is not order-sensitive.
        StringBuilder sb = new StringBuilder();
        // Each entry is followed by '&', including the last, so two entries a and b give a&b&.
        for (String parameter : propList) {
            sb.append(parameter);
            sb.append('&');
        }
        // String.hashCode yields a 32-bit int, so equal inputs always give equal checksums, but
        // different configurations can share one.
        return sb.toString().hashCode();
    }

    /**
     * A Set has no order to sort, so it is copied into a list and sorted, making the result
     * independent of HashSet iteration order.
     */
    private String newprop(String propname, Set<String> value) {
        ArrayList<String> values = new ArrayList<String>(value);
        Collections.sort(values);
        return propname + "=" + StringUtils.join(values, ",");
    }

    /**
     * A null list yields the same string as an empty one; each pair becomes its enum constant
     * name, a slash and the value, and the strings are sorted before joining.
     */
    private String newprop(String propname, List<Pair<MatchType, String>> value) {
        List<String> pairs = new ArrayList<String>();
        if (value != null) {
            Iterator<Pair<MatchType, String>> it = value.iterator();
            while (it.hasNext()) {
                Pair<MatchType, String> pair = it.next();
                pairs.add(pair.getFirst().name() + "/" + pair.getSecond());
            }
        }
        Collections.sort(pairs);
        return propname + "=" + StringUtils.join(pairs, ",");
    }

    /**
     * The boolean and int overloads use plain string concatenation, giving for example
     * ignoreRobots=false or maxRedirects=10.
     */
    private String newprop(String propname, boolean value) {
        return propname + "=" + value;
    }

    private String newprop(String propname, int value) {
        return propname + "=" + value;
    }

}
