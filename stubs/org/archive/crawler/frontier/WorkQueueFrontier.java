/*
 * Stand-in for Heritrix 2.0's WorkQueueFrontier (served by no registry): a frontier of per-class-key
 * work queues, with the already-seen check, politeness, prerequisites and the journal hooks.
 */
package org.archive.crawler.frontier;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.crawler.framework.Frontier;
import org.archive.crawler.frontier.precedence.QueuePrecedencePolicy;
import org.archive.modules.canonicalize.CanonicalizationRule;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.Key;
import org.archive.state.StateProvider;

/**
 * A frontier keeping one {@link WorkQueue} per class key in {@link #allQueues} for the whole job.
 * {@link #schedule} drops URIs already seen (compared in the form the job's canonicalization rules
 * give; a forced fetch is always taken), sets the class key from the job's queue assignment policy
 * and enqueues on {@link #getQueueFor}. {@link #next} hands out the head of a ready queue: one URI
 * per queue at a time, and not before {@link #politenessDelayFor} has passed since the end of the
 * queue's last fetch; a URI whose delay is negative is let go as a failure. {@link #finished}
 * queues a prerequisite ahead of the URI waiting for it (which stays at the head), or journals the
 * URI by its fetch status and dequeues it. A RuntimeException while doing so goes to
 * {@link #handleRuntimeException}, except {@link WorkQueue.SkippableUriRuntimeException}, which
 * skips the URI. The crawl is over when nothing is queued and nothing is in process.
 */
public abstract class WorkQueueFrontier implements Frontier, Serializable, Initializable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(WorkQueueFrontier.class.getName());

	/** Fetch status of a URI let go because its server is not to be crawled any more. */
	private static final int S_SERVER_GIVEN_UP = -6;
	/** Fetch status of a URI whose prerequisite could not be queued. */
	private static final int S_PREREQUISITE_UNSCHEDULABLE = -50;
	/** Fetch statuses of URIs let go without a fetch: out of scope, excluded by robots.txt. */
	private static final int S_OUT_OF_SCOPE = -5000;
	private static final int S_ROBOTS_PRECLUDED = -9998;

	/** The most URIs a queue may hand out; -1 for no limit. */
	public static final Key<Long> QUEUE_TOTAL_BUDGET = Key.make(Long.valueOf(-1));

	/** The policy told of each new queue. */
	public static final Key<QueuePrecedencePolicy> QUEUE_PRECEDENCE_POLICY = Key.make(new QueuePrecedencePolicy());

	/** Every queue of the job by class key; lock it to look up and create a queue as one step. */
	protected final Map<String, WorkQueue> allQueues = new ConcurrentHashMap<String, WorkQueue>();

	/** The job's settings, set by {@link #initialTasks}; handed to each new queue and URI. */
	protected transient StateProvider manager;

	/** Guards the queues' in-process flags and wake times, {@link #inProcess} and the end. */
	private final transient Object lock = new Object();
	private final Set<String> seen = ConcurrentHashMap.newKeySet();
	private transient List<CanonicalizationRule> canonicalizationRules;
	private transient QueueAssignmentPolicy queueAssignmentPolicy;
	private int inProcess;
	private volatile boolean terminated;

	/**
	 * Keeps the job's settings in {@link #manager} and finds the job's canonicalization rules and
	 * queue assignment policy among the Sheet's modules.
	 */
	@Override
	public void initialTasks(StateProvider provider) {
		this.manager = provider;
		this.canonicalizationRules = new ArrayList<CanonicalizationRule>();
		for (Object module : ((Sheet) provider).getModules()) {
			if (module instanceof CanonicalizationRule) {
				this.canonicalizationRules.add((CanonicalizationRule) module);
			} else if (module instanceof QueueAssignmentPolicy && this.queueAssignmentPolicy == null) {
				this.queueAssignmentPolicy = (QueueAssignmentPolicy) module;
			}
		}
		if (this.queueAssignmentPolicy == null) {
			throw new IllegalStateException("The job has no queue assignment policy");
		}
	}

	@Override
	public void schedule(CrawlURI uri) {
		if (this.terminated) {
			LOG.fine("Crawl over, not scheduling " + uri);
			return;
		}
		uri.setStateProvider(this.manager);
		if (!this.seen.add(canonicalize(uri)) && !uri.isForceFetch()) {
			return;
		}
		try {
			enqueue(uri, this.queueAssignmentPolicy.getClassKey(uri));
		} catch (WorkQueue.SkippableUriRuntimeException e) {
			LOG.warning("Skipping " + uri + ": " + e.getMessage());
		} catch (RuntimeException e) {
			if (this.terminated) {
				LOG.fine("Crawl over, not scheduling " + uri + ": " + e);
			} else {
				handleRuntimeException(e);
			}
		}
	}

	@Override
	public CrawlURI next() throws InterruptedException {
		for (WorkQueue queue = takeReadyQueue(); queue != null; queue = takeReadyQueue()) {
			boolean handedOut = false;
			try {
				CrawlURI uri = queue.peek(this);
				if (uri != null) {
					uri.setStateProvider(this.manager);
					if (politenessDelayFor(uri) >= 0) {
						handedOut = true;
						return uri;
					}
					LOG.fine("Server given up, dropping " + uri);
					uri.setFetchStatus(S_SERVER_GIVEN_UP);
					doJournalFinishedFailure(uri);
					queue.dequeue(this, uri);
				}
			} catch (IOException e) {
				handleRuntimeException(new IllegalStateException("Failed to read queue " + queue, e));
			} catch (RuntimeException e) {
				handleRuntimeException(e);
			} finally {
				if (!handedOut) {
					release(queue, 0);
				}
			}
		}
		return null;
	}

	@Override
	public void finished(CrawlURI uri) {
		WorkQueue queue = this.allQueues.get(uri.getClassKey());
		long wakeTime = 0;
		try {
			CrawlURI prerequisite = uri.getPrerequisiteUri();
			uri.setPrerequisiteUri(null);
			if (prerequisite != null && schedulePrerequisite(uri, prerequisite)) {
				return;
			}
			journal(uri);
			queue.dequeue(this, uri);
			if (uri.getFetchCompletedTime() > 0) {
				wakeTime = uri.getFetchCompletedTime() + Math.max(0, politenessDelayFor(uri));
			}
		} catch (WorkQueue.SkippableUriRuntimeException e) {
			LOG.warning("Skipping " + uri + ": " + e.getMessage());
		} catch (IOException e) {
			handleRuntimeException(new IllegalStateException("Failed to dequeue " + uri, e));
		} catch (RuntimeException e) {
			handleRuntimeException(e);
		} finally {
			release(queue, wakeTime);
		}
	}

	@Override
	public void terminate() {
		synchronized (this.lock) {
			this.terminated = true;
			this.lock.notifyAll();
		}
	}

	@Override
	public void close() throws IOException {
		closeQueue();
	}

	/**
	 * @return the queue for the URI's class key, created on first use and kept in
	 *         {@link #allQueues}
	 */
	protected abstract WorkQueue getQueueFor(CrawlURI uri);

	/**
	 * Ends the frontier at the end of the job and drops its queues; subclasses close the queues
	 * that hold resources before calling this.
	 */
	protected void closeQueue() throws IOException {
		terminate();
		this.allQueues.clear();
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

	private String canonicalize(CrawlURI uri) {
		String url = uri.toString();
		for (CanonicalizationRule rule : this.canonicalizationRules) {
			if (rule.isEnabled(this.manager)) {
				url = rule.canonicalize(url, this.manager);
			}
		}
		return url;
	}

	private void enqueue(CrawlURI uri, String classKey) {
		uri.setClassKey(classKey);
		try {
			getQueueFor(uri).enqueue(this, uri);
		} catch (IOException e) {
			throw new IllegalStateException("Failed to queue " + uri, e);
		}
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}

	/**
	 * Queues the prerequisite in the waiting URI's queue, ahead of it and without the seen check.
	 *
	 * @return true if the waiting URI stays at the head of its queue; false if it is to be let go
	 *         (the prerequisite could not be queued)
	 */
	private boolean schedulePrerequisite(CrawlURI waiting, CrawlURI prerequisite) {
		if (this.terminated) {
			return true;
		}
		prerequisite.setStateProvider(this.manager);
		this.seen.add(canonicalize(prerequisite));
		try {
			enqueue(prerequisite, waiting.getClassKey());
			return true;
		} catch (WorkQueue.SkippableUriRuntimeException e) {
			LOG.log(Level.WARNING, "Cannot queue prerequisite " + prerequisite + " of " + waiting, e);
			waiting.setFetchStatus(S_PREREQUISITE_UNSCHEDULABLE);
			return false;
		}
	}

	private void journal(CrawlURI uri) {
		int status = uri.getFetchStatus();
		if (status > 0) {
			doJournalFinishedSuccess(uri);
		} else if (status == S_ROBOTS_PRECLUDED || status == S_OUT_OF_SCOPE) {
			doJournalDisregarded(uri);
		} else {
			doJournalFinishedFailure(uri);
		}
	}

	/**
	 * Waits for a queue that has URIs, none in process and whose politeness delay has passed, and
	 * marks it in process.
	 *
	 * @return the queue, or null once the crawl is over
	 */
	private WorkQueue takeReadyQueue() throws InterruptedException {
		synchronized (this.lock) {
			while (!this.terminated) {
				long now = System.currentTimeMillis();
				long nextWake = now + 1000;
				boolean queued = false;
				WorkQueue ready = null;
				for (WorkQueue queue : this.allQueues.values()) {
					if (queue.inProcess || queue.getCount() <= 0) {
						continue;
					}
					queued = true;
					if (queue.wakeTime > now) {
						nextWake = Math.min(nextWake, queue.wakeTime);
					} else if (ready == null || queue.wakeTime < ready.wakeTime) {
						ready = queue;
					}
				}
				if (ready != null) {
					ready.inProcess = true;
					this.inProcess++;
					return ready;
				}
				if (!queued && this.inProcess == 0) {
					LOG.info("Frontier exhausted: nothing queued and nothing in process");
					this.terminated = true;
					this.lock.notifyAll();
					break;
				}
				this.lock.wait(Math.max(1, nextWake - now));
			}
			return null;
		}
	}

	private void release(WorkQueue queue, long wakeTime) {
		synchronized (this.lock) {
			queue.inProcess = false;
			queue.wakeTime = Math.max(queue.wakeTime, wakeTime);
			this.inProcess--;
			this.lock.notifyAll();
		}
	}
}
