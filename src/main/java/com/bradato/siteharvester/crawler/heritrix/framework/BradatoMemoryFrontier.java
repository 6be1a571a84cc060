/*
 * Extends Heritrix's in-memory frontier so that work queues are database-backed queues under the
 * crawl's scratch directory, unless the crawl configuration asks for memory queues. initialTasks
 * binds the frontier to the crawler looked up by crawl name, and later methods rely on that
 * crawler: statistics are read from it, politeness delays and finish records go through its
 * per-server info, and runtime failures abort the crawl through it.
 */
package com.bradato.siteharvester.crawler.heritrix.framework;

import com.bradato.siteharvester.crawler.heritrix.HeritrixCrawler;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.siteharvester.crawler.heritrix.util.CrawlServerInfo;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.crawler.frontier.MemoryFrontier;
import org.archive.crawler.frontier.WorkQueue;
import org.archive.settings.Sheet;
import org.archive.state.KeyManager;
import org.archive.state.StateProvider;

/**
 * Bradato's extension of {@link MemoryFrontier}
 */
public class BradatoMemoryFrontier extends MemoryFrontier {

  static {
    // Registers the keys declared on this class with KeyManager as soon as the class is loaded.
    KeyManager.addKeys(BradatoMemoryFrontier.class);
  }

  private static final long serialVersionUID = 8482292610405672054L;

  private static final BradatoLogger log = BradatoLogger
      .getLogger(BradatoMemoryFrontier.class);

  /**
   * Both fields are transient and are set by initialTasks; until then crawler is null and
   * useMemoryQueues is false.
   */
  private transient HeritrixCrawler crawler;
  private transient boolean useMemoryQueues;

  @Override
  public void initialTasks(StateProvider defaults) {
    // The defaults are cast to Sheet to get the crawl name, which selects this crawl's crawler
    // from the engine singleton; both fields are set before the superclass's initialTasks runs.
    String job = ((Sheet) defaults).getSheetManager().getCrawlName();
    this.crawler = HeritrixEngine.getInstance().getCrawler(job);
    this.useMemoryQueues = this.crawler.getConfiguration().isUseMemoryQueues();
    super.initialTasks(defaults);
  }

  public long getNumNewPagesIndexed() {
    return this.crawler.getNumNewPagesIndexed();
  }

  public long getNumOldPagesDeleted() {
    return this.crawler.getNumOldPagesDeleted();
  }

  /**
   * The delay comes from the crawler's per-server info for this URI's server.
   */
  protected long politenessDelayFor(CrawlURI curi) {
    CrawlServerInfo cinfo = getCrawlServerInfo(curi);
    return cinfo.getDelay();
  }

  /**
   * Returns the work queue for the URI, backed by the database unless memory queues are configured.
   * {@inheritDoc}
   * @see org.archive.crawler.frontier.MemoryFrontier#getQueueFor(org.archive.crawler.datamodel.CrawlURI)
   */
  @Override
  protected WorkQueue getQueueFor(final CrawlURI curi) {

    if (this.useMemoryQueues) {
      return super.getQueueFor(curi);
    }
    // Use database for these URI's
    final String classKey = curi.getClassKey();
    WorkQueue wq;
    // The check and the creation happen under the allQueues lock, so two threads asking for the
    // same class key share one queue instead of each registering its own.
    synchronized (this.allQueues) {
      wq = this.allQueues.get(classKey);
      if (wq == null) {
        wq = new BradatoDatabaseWorkQueue(classKey, this.crawler.getScratchDirectory());
        // A new queue takes its budget from the URI's settings and is announced to the precedence
        // policy before it is published in allQueues.
        wq.setTotalBudget(curi.get(this, QUEUE_TOTAL_BUDGET));
        wq.setStateProvider(this.manager);
        wq.get(this, QUEUE_PRECEDENCE_POLICY)
            .queueCreated(wq);
        this.allQueues.put(classKey, wq);
      }
    }
    return wq;
  }

  /**
   * Closes all WorkQueues and calls super class.
   *
   * @throws IOException
   * @see org.archive.crawler.frontier.MemoryFrontier#closeQueue()
   */
  @Override
  protected void closeQueue() throws IOException {
    // Every registered queue is closed before the superclass's own shutdown.
    for (final Map.Entry<String, WorkQueue> entry : this.allQueues.entrySet()) {
      entry.getValue().close();
    }
    super.closeQueue();
  }

  private CrawlServerInfo getCrawlServerInfo(CrawlURI curi) {
    return this.crawler.getCrawlServerInfo(curi);
  }

  @Override
  public CrawlURI next() throws InterruptedException {
    return super.next();
  }

  @Override
  public void schedule(CrawlURI caUri) {
    log.trace("Scheduling eligible URI %s", caUri);
    super.schedule(caUri);
  }

  /**
   * A null message becomes an empty string, so a bare IllegalStateException gives "Fatal error
   * encountered in frontier. java.lang.IllegalStateException "; the whole crawl is then aborted
   * with INTERNAL_ERROR.
   */
  protected void handleRuntimeException(RuntimeException e) {
    final String errorMessage = String.format("Fatal error encountered in frontier. %s %s", e.toString(),
      e.getMessage()!=null? e.getMessage() : "");
    this.crawler.abortCrawl(HeritrixCrawler.StopCrawlCode.INTERNAL_ERROR, errorMessage, e);
  }

  /* (non-Javadoc)
   * @see org.archive.crawler.frontier.AbstractFrontier#doJournalFinishedSuccess(org.archive.crawler.datamodel.CrawlURI)
   */
  @Override
  protected void doJournalFinishedSuccess(CrawlURI cURI) {
    // The logged duration is the fetch completion time minus the fetch begin time.
    log.debug("status %d %d %d %s", cURI.getFetchStatus(),
        cURI.getContentSize(), cURI.getFetchCompletedTime()
            - cURI.getFetchBeginTime(), cURI.toString().trim());
    // Success passes false here and failure passes true, so the per-server info can tell the
    // outcomes apart; the superclass journal runs afterwards.
    getCrawlServerInfo(cURI).recordFinish(cURI, false);
    super.doJournalFinishedSuccess(cURI);
  }

  /* (non-Javadoc)
   * @see org.archive.crawler.frontier.AbstractFrontier#doJournalDisregarded(org.archive.crawler.datamodel.CrawlURI)
   */
  @Override
  protected void doJournalDisregarded(CrawlURI cURI) {
    log.debug("robots-excluded %s", cURI.toString().trim());
    super.doJournalDisregarded(cURI);
  }

  /* (non-Javadoc)
   * @see org.archive.crawler.frontier.AbstractFrontier#doJournalFinishedFailure(org.archive.crawler.datamodel.CrawlURI)
   */
  @Override
  protected void doJournalFinishedFailure(CrawlURI cURI) {
    log.debug("%s %s", getFetchStatusString(cURI.getFetchStatus()),
        cURI.toString().trim());
    getCrawlServerInfo(cURI).recordFinish(cURI, true);
    super.doJournalFinishedFailure(cURI);
  }

  /**
   * The phase is appended only when the crawler reports one.
   */
  protected void extraSingleLineReportTo(PrintWriter writer) {
    String phase = crawler.getAdvancedProcessingPhase();
    if (phase != null) {
      writer.print(" - in advanced processing phase ["+phase+"]");
    }
  }
  /**
   * Maps a failed fetch status code to a readable name.
   * @param fetchStatus
   * @return String of correct error message.
   */
  private String getFetchStatusString (int fetchStatus) {
    // Only the listed negative codes have names; any other value, for example 404, becomes
    // "problem(404)".
    String s;
    switch (fetchStatus) {
    case -61:
      s = "failed-to-fetch-robots-txt";
      break;
    case -50:
      s = "prerequisites-not-satisfied";
      break;
    case -8:
      s = "too-many-retries";
      break;
    case -7:
      s = "unfetchable-uri";
      break;
    case -6:
      s = "domain-prerequiste-failure";
      break;
    case -5:
      s = "exception";
      break;
    case -4:
      s = "timeout";
      break;
    case -3:
      s = "connection-lost";
      break;
    case -2:
      s = "connection-failure";
      break;
    case -1:
      s = "domain-unresolvable";
      break;
    default:
      s = "problem(" + Integer.toString(fetchStatus) + ")";
    }
    return s;
  }
}
