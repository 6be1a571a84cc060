/*
 * Stand-in for Heritrix 2.0's WorkQueueFrontier (served by no registry): a frontier of per-class-key
 * work queues. Members and hooks are in place; scheduling and handing out URIs are written with the
 * crawl runtime.
 */
package org.archive.crawler.frontier;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.crawler.framework.Frontier;
import org.archive.crawler.frontier.precedence.QueuePrecedencePolicy;
import org.archive.state.Initializable;
import org.archive.state.Key;
import org.archive.state.StateProvider;

/**
 * A frontier keeping one {@link WorkQueue} per class key in {@link #allQueues} for the whole job.
 * {@link #schedule} drops URIs already seen (compared in canonical form; a forced fetch is always
 * taken), sets the class key from the queue assignment policy and enqueues on
 * {@link #getQueueFor}; prerequisites go ahead of the URI waiting for them. {@link #next} serves a
 * ready queue's head, waiting {@link #politenessDelayFor} between fetches from one queue (negative:
 * the queue's URIs are not crawled). {@link #finished} dequeues and calls a doJournal* hook. A
 * RuntimeException while doing so goes to {@link #handleRuntimeException}, except
 * {@link WorkQueue.SkippableUriRuntimeException}, which skips the URI.
 */
public abstract class WorkQueueFrontier implements Frontier, Serializable, Initializable {

	private static final long serialVersionUID = 1L;

	/** The most URIs a queue may hand out; -1 for no limit. */
	public static final Key<Long> QUEUE_TOTAL_BUDGET = Key.make(Long.valueOf(-1));

	/** The policy told of each new queue. */
	public static final Key<QueuePrecedencePolicy> QUEUE_PRECEDENCE_POLICY = Key.make(new QueuePrecedencePolicy());

	/** Every queue of the job by class key; lock it to look up and create a queue as one step. */
	protected final Map<String, WorkQueue> allQueues = new ConcurrentHashMap<String, WorkQueue>();

	/** The job's settings, set by {@link #initialTasks}; handed to each new queue. */
	protected transient StateProvider manager;

	/**
	 * Keeps the job's settings in {@link #manager} and loads the seeds.
	 */
	@Override
	public void initialTasks(StateProvider provider) {
		throw new UnsupportedOperationException("not yet written");
	}

	@Override
	public void schedule(CrawlURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}

	@Override
	public CrawlURI next() throws InterruptedException {
		throw new UnsupportedOperationException("not yet written");
	}

	@Override
	public void finished(CrawlURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * @return the queue for the URI's class key, created on first use and kept in
	 *         {@link #allQueues}
	 */
	protected abstract WorkQueue getQueueFor(CrawlURI uri);

	/**
	 * Closes the queues at the end of the job.
	 */
	protected void closeQueue() throws IOException {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * @return ms to wait after this URI before the next fetch from its queue; negative to crawl
	 *         nothing more from its server. The base waits 0.
	 */
	protected long politenessDelayFor(CrawlURI uri) {
		return 0;
	}

	/**
	 * Handles an unexpected exception in the frontier; the base rethrows it.
	 */
	protected void handleRuntimeException(RuntimeException e) {
		throw e;
	}

	/**
	 * Adds to the frontier's one-line report; the base adds nothing.
	 */
	protected void extraSingleLineReportTo(PrintWriter writer) {
	}

	/**
	 * Called when a URI was fetched; the base keeps no journal.
	 */
	protected void doJournalFinishedSuccess(CrawlURI uri) {
	}

	/**
	 * Called when a URI was let go without a fetch (e.g. excluded by robots.txt); the base keeps no
	 * journal.
	 */
	protected void doJournalDisregarded(CrawlURI uri) {
	}

	/**
	 * Called when a URI failed for good; the base keeps no journal.
	 */
	protected void doJournalFinishedFailure(CrawlURI uri) {
	}
}
