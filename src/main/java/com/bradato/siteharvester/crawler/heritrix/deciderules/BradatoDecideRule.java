package com.bradato.siteharvester.crawler.heritrix.deciderules;

import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.util.BradatoLogger;

import org.archive.modules.ProcessorURI;
import org.archive.modules.deciderules.PredicatedAcceptDecideRule;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.KeyManager;
import org.archive.state.StateProvider;

/**
 * 
 * Performs initial include/exclude URL checks and
 * enforces Max Crawl Depth and Max Redirects limits.
 * 
 */
public class BradatoDecideRule extends PredicatedAcceptDecideRule implements Initializable {

    private static final long serialVersionUID = 7635857423832634553L;
    private static transient BradatoLogger log = BradatoLogger.getLogger(BradatoDecideRule.class);

    private transient HeritrixCrawler crawler;

    /**
     * Cached crawler configuration; the initialTasks() method sets this up
     */
    private transient CrawlerConfig config;

    static {
        KeyManager.addKeys(BradatoDecideRule.class);
    }

    @Override
    public void initialTasks(StateProvider defaults) {
        String job = ((Sheet)defaults).getSheetManager().getCrawlName();
        crawler = HeritrixEngine.getInstance().getCrawler(job);
        // Cached once per rule instance; evaluate and applyUrlFilteringRules read this copy.
        config = crawler.getConfiguration();
    }

    @Override
    protected boolean evaluate(ProcessorURI puri) {
        String uri = puri.toString();
        String path = puri.getPathFromSeed();

        // See if the max crawl depth has been exceeded
        boolean withinLimits = SiteHarvesterUtils.isWithinMaxCrawlDepthAndRedirects(uri, path, config.getMaxCrawlDepth(), config.getMaxRedirects());

        // Include/exclude rules are consulted only when the depth and redirect limits pass, so a
        // URI over a limit is rejected without them.
        if (withinLimits) {
            withinLimits = applyUrlFilteringRules(uri, config, "Bradato Include/Exclude Rules");
        }

        return withinLimits;
    }

    /**
     * Verify the URL passes the include/exclude rules to be considered a valid
     * URL.  If URL should be rejected then this method will return false.
     *
     * @param uri URI to evaluate
     * @param config
     *          config for crawler
     * @param logPrefix
     *          set to null to disable all logging
     */
    public static boolean applyUrlFilteringRules(String uri, CrawlerConfig config, String logPrefix) {

        // Domain membership is checked first, so a URI outside every include domain is rejected
        // even when it is a robots.txt.
        String inDomain = SiteHarvesterUtils.findMatchingDomain(uri, config.getIncludeDomains());
        if (inDomain == null) {
            if (logPrefix != null) {
                log.debug("%s: reject the URI %s - because it is not in the list of domains to crawl", logPrefix, uri);
            }
            return false;
        }
        // Always include robots.txt.
        if (uri.endsWith("robots.txt")) {
            // Inside an included domain, robots.txt skips the include/exclude patterns. Matching
            // is by suffix, so any URI ending in "robots.txt" qualifies.
            if (logPrefix != null) {
                log.debug("%s: accept the URI %s - because it is a robots.txt", logPrefix, uri);
            }
            return true;
        }

        // A non-null marker meaning "no include rules configured", so an empty include list
        // accepts every URI. A null result from findMatch means no rule matched.
        String includeFound = "don't exist";
        String excludeFound = null;

        if (config.getUrlIncludeRules().size() > 0) {
            includeFound = SiteHarvesterUtils.findMatch(uri, config.getUrlIncludeRules());
        }

        // Exclude rules are looked at only for URIs the include step already accepted.
        if (includeFound != null && config.getUrlExcludeRules().size() > 0) {
            excludeFound = SiteHarvesterUtils.findMatch(uri, config.getUrlExcludeRules());
        }

        // Accept only when included and not excluded. Example: include rules exist but none match,
        // so includeFound is null, the URI is rejected and the log says "exist but none match".
        boolean accept = includeFound != null && excludeFound == null;
        if (logPrefix != null) {
            log.debug("%s: %s the URI %s - because %s %s", logPrefix, accept ? "accept" : "reject", uri,
                            (excludeFound == null ? "include rules" : "exclude rules"),
                            (excludeFound == null ?
                                            (includeFound == null ? "exist but none match" : includeFound) : excludeFound));
        }

        return accept;

    }

}
