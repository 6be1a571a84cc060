/*
 * Lets the crawl configuration turn robots handling off: initialTasks reads the ignore-robots flag
 * from the crawler found by crawl name, and getType then reports IGNORE when that flag is set and
 * otherwise defers to the superclass.
 */
package com.bradato.siteharvester.crawler.heritrix.framework;

import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;

import org.archive.modules.net.RobotsHonoringPolicy;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;

public class BradatoRobotsHonoringPolicy extends RobotsHonoringPolicy
    implements Initializable {

  private static final long serialVersionUID = -617742775922319003L;
  /**
   * Stays false until initialTasks runs, so the superclass's type applies before then.
   */
  private boolean ignoreRobots;

  public void initialTasks(StateProvider defaults) {
    String job = ((Sheet) defaults).getSheetManager().getCrawlName();
    HeritrixCrawler crawler = HeritrixEngine.getInstance().getCrawler(job);
    CrawlerConfig config = crawler.getConfiguration();
    this.ignoreRobots = config.isIgnoreRobots();
  }

  /**
   * {@inheritDoc}
   * @see org.archive.modules.net.RobotsHonoringPolicy#getType(org.archive.state.StateProvider)
   */
  @Override
  public Type getType(StateProvider context) {
    if (this.ignoreRobots) {
      return RobotsHonoringPolicy.Type.IGNORE;
    } else {
      return super.getType(context);
    }
  }

}
