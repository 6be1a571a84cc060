/*
 * Rejects a URI when the shared utility finds the configured count of repeating segments in its
 * full string form. The count is read from the crawl configuration at initialization; other URIs,
 * and a null one, pass.
 */
package com.bradato.siteharvester.crawler.heritrix.deciderules;

import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.util.SiteHarvesterUtils;

import org.archive.modules.ProcessorURI;
import org.archive.modules.deciderules.DecideResult;
import org.archive.modules.deciderules.DecideRule;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;

/**
 * Reject any URI which has too many repeating segments from the
 * CrawlerConfig settings.
 *
 */
public class RepeatingPathDecideRule extends DecideRule implements Initializable {

    private static final long serialVersionUID = 251393149053650673L;
    /**
     * Set in initialTasks and handed unchanged to the utility for every URI.
     */
    private int excludeNumRepeatingSegments;
    
    @Override
    public void initialTasks(StateProvider global) {
        String job = ((Sheet)global).getSheetManager().getCrawlName();
        CrawlerConfig config = HeritrixEngine.getInstance().getCrawler(job).getConfiguration();
        this.excludeNumRepeatingSegments = config.getUrlExcludeNumRepeatingSegments();
    }

    @Override
    protected DecideResult innerDecide(ProcessorURI uri) {
        // A null URI passes, leaving the decision to the other rules.
        if (uri == null) {
            return DecideResult.PASS;
        }

        // The whole URI string, scheme and host included, is checked, not just the path.
        if (SiteHarvesterUtils.foundNumRepeatingSegments(uri.toString(), this.excludeNumRepeatingSegments)) {
            return DecideResult.REJECT;
        }

        return DecideResult.PASS;
    }
}
