/*
 * Rejects URIs whose path holds more slashes than the crawl's configured segment limit and passes
 * all others. The limit is read once from the crawler configuration when the rule is initialized.
 */
package com.bradato.siteharvester.crawler.heritrix.deciderules;

import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.util.BradatoLogger;

import org.apache.commons.httpclient.URIException;
import org.archive.modules.ProcessorURI;
import org.archive.modules.deciderules.DecideResult;
import org.archive.modules.deciderules.DecideRule;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;
import org.mule.util.StringUtils;

/**
 * Reject any URI which exceeds the max number of path segments from the
 * CrawlerConfig settings.
 *
 */
public class MaxPathSegmentsDecideRule extends DecideRule implements Initializable {

    private static final long serialVersionUID = 2722342353572118563L;
    private static BradatoLogger log = BradatoLogger.getLogger(MaxPathSegmentsDecideRule.class);

    /**
     * Zero or a negative value turns the check off.
     */
    private int excludeNumSegments;
    
    @Override
    public void initialTasks(StateProvider global) {
        // The sheet's crawl name selects this job's crawler in the engine, whose configuration
        // supplies the limit.
        String job = ((Sheet)global).getSheetManager().getCrawlName();
        CrawlerConfig config = HeritrixEngine.getInstance().getCrawler(job).getConfiguration();
        this.excludeNumSegments = config.getUrlExcludeNumSegments();
    }

    @Override
    protected DecideResult innerDecide(ProcessorURI uri) {
        if (uri != null && this.excludeNumSegments > 0) {
            try {
                String path = uri.getUURI().getPath();
                // Each slash counts as a segment, so with a limit of 2 the path /a/b (2 slashes)
                // passes while /a/b/c (3) is rejected; a trailing slash counts too.
                int numSlashes = StringUtils.countMatches(path, "/");
                if (numSlashes > this.excludeNumSegments) {
                    return DecideResult.REJECT;
                }
            }
            catch (URIException e) {
                log.trace("Failed to convert uri for max segment check: %s", uri);
            }
        }

        return DecideResult.PASS;
    }
}
