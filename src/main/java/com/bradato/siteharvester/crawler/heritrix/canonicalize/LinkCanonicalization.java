package com.bradato.siteharvester.crawler.heritrix.canonicalize;

import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.util.SiteHarvesterUtils;

import org.archive.modules.canonicalize.CanonicalizationRule;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;

/**
 * This class is used to apply Bradato's custom URL Canonicalization to the URLs
 * as they are discovered.
 *
 */
public class LinkCanonicalization implements Initializable, CanonicalizationRule {

    private CrawlerConfig config;

    @Override
    public void initialTasks(StateProvider defaults) {
        // The crawl name of the sheet is the job key for finding the owning HeritrixCrawler; the
        // defaults must be a Sheet or the cast throws ClassCastException.
        String job = ((Sheet)defaults).getSheetManager().getCrawlName();
        HeritrixCrawler crawler = HeritrixEngine.getInstance().getCrawler(job);
        this.config = crawler.getConfiguration();
    }

    @Override
    public boolean isEnabled(StateProvider context) {
        return true;
    }

    /**
     * Perform the canonicalization
     *
     * @param url
     *          the url to canonicalize
     */
    @Override
    public String canonicalize(String url, StateProvider context) {
        // Depends on initialTasks having run first, since config is null until then.
        return SiteHarvesterUtils.canonicalizeUrlForCrawling(url, this.config);
    }
}
