package com.bradato.siteharvester.crawler.heritrix.framework;

import com.bradato.model.BradatoException;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.util.BradatoLogger;

import org.archive.crawler.framework.CrawlControllerImpl;
import org.archive.settings.Sheet;
import org.archive.state.KeyManager;
import org.archive.state.StateProvider;

/**
 * A special CrawlController to get a hold of the HeritrixCrawler instance and
 * register itself as that crawler's controller.
 *
 */
public class BradatoCrawlController extends CrawlControllerImpl {

    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoCrawlController.class);
    private static final long serialVersionUID = -3793441578244514190L;

    private transient HeritrixCrawler crawler;

    static {
        // Register the keys of the standard controller and of this class with the key manager.
        KeyManager.addKeys(CrawlControllerImpl.class);
        KeyManager.addKeys(BradatoCrawlController.class);
    }

    @Override
    public void initialTasks(StateProvider defaults) {
        String job = ((Sheet)defaults).getSheetManager().getCrawlName();
        this.crawler = HeritrixEngine.getInstance().getCrawler(job);
        // Registration happens before super.initialTasks, so the crawler already holds this
        // controller when the standard initialization runs.
        this.crawler.setController(this);

        super.initialTasks(defaults);
    }

    /*
     * Lets the HeritrixCrawler end its crawl before the controller stops.
     * @see org.archive.crawler.framework.CrawlControllerImpl#beginCrawlStop()
     */
    @Override
    public void beginCrawlStop() {
        try {
            // The crawler ends its crawl before the standard stop begins. A failure is only
            // logged, so the stop always goes on.
            this.crawler.endCrawl();
        }
        catch (BradatoException e) {
            log.warn(e);
        }
        super.beginCrawlStop();
    }


    public String getIncrementalModeDescription() {
        // crawler stays null until initialTasks has run.
        if (crawler == null) {
            return "none - no crawler found";
        }

        return crawler.getIncrementalModeDescription();
    }

}
