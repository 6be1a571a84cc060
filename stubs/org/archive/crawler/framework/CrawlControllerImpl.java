/*
 * Stand-in for Heritrix 2.0's CrawlControllerImpl (served by no registry): runs one crawl with a
 * few crawl threads over the job's processor chain.
 */
package org.archive.crawler.framework;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.ProcessResult;
import org.archive.modules.Processor;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.Key;
import org.archive.state.StateProvider;

/**
 * Runs a crawl: its threads take URIs from the frontier, run each through the processor chain
 * until a processor answers FINISH, and give it back. The crawl ends when the frontier runs out
 * or a stop is requested; then, once the threads are done, {@link #beginCrawlStop()} is called
 * exactly once and the frontier's queues are closed.
 */
public class CrawlControllerImpl implements Serializable, Initializable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(CrawlControllerImpl.class.getName());

	/** Number of crawl threads. */
	private static final int THREADS = 4;
	/** Fetch status of a URI on which a processor threw. */
	private static final int S_RUNTIME_EXCEPTION = -5;

	/** The processor chain, in order; the engine sets it from the profile. */
	public static final Key<List<Processor>> PROCESSORS = Key.make(Collections.<Processor>emptyList());

	/** The job's frontier, set up by {@link #initialTasks}. */
	protected transient Frontier frontier;

	/** The job directory's "scratch" subdirectory; the engine sets it before {@link #initialTasks}. */
	protected transient File scratchDir;

	private transient List<Processor> processors;
	private transient String jobName;
	private transient volatile boolean stopRequested;

	/**
	 * Creates the scratch directory and finds the job's frontier and processor chain.
	 */
	@Override
	public void initialTasks(StateProvider provider) {
		Sheet sheet = (Sheet) provider;
		this.jobName = sheet.getSheetManager().getCrawlName();
		this.processors = provider.get(this, PROCESSORS);
		for (Object module : sheet.getModules()) {
			if (module instanceof Frontier) {
				this.frontier = (Frontier) module;
				break;
			}
		}
		if (this.frontier == null) {
			throw new IllegalStateException("The job " + this.jobName + " has no frontier");
		}
		if (this.scratchDir == null || !(this.scratchDir.isDirectory() || this.scratchDir.mkdirs())) {
			throw new IllegalStateException("Cannot create the scratch directory " + this.scratchDir);
		}
	}

	/**
	 * Called once when the crawl ends, whether the frontier ran out or a stop was requested: after
	 * the crawl threads are done, before the frontier's queues are closed and the job counts as
	 * completed. The base only logs.
	 */
	public void beginCrawlStop() {
		LOG.info("Ending crawl " + this.jobName + (this.stopRequested ? " (stopped)" : ""));
	}

	/**
	 * Asks the crawl to stop: no URI is handed out any more and the threads end after their current
	 * URI. Returns at once; may be called from a crawl thread.
	 */
	public void requestCrawlStop(CrawlStatus status) {
		LOG.info("Stop requested for crawl " + this.jobName + ": " + status);
		this.stopRequested = true;
		if (this.frontier != null) {
			this.frontier.terminate();
		}
	}

	/**
	 * @return the job's frontier
	 */
	public Frontier getFrontier() {
		return this.frontier;
	}

	/**
	 * @return {@code <job dir>/scratch}
	 */
	public File getScratchDir() {
		return this.scratchDir;
	}

	/**
	 * Runs the crawl threads until the crawl ends, then calls {@link #beginCrawlStop()} and closes
	 * the frontier. Called by the engine on the job's own thread.
	 */
	void crawl() throws InterruptedException {
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < THREADS; i++) {
			Thread thread = new Thread(this::work, this.jobName + "-crawl-" + i);
			thread.setDaemon(true);
			thread.start();
			threads.add(thread);
		}
		for (Thread thread : threads) {
			thread.join();
		}
		try {
			beginCrawlStop();
		} catch (RuntimeException e) {
			LOG.log(Level.SEVERE, "Ending crawl " + this.jobName + " failed", e);
		}
		try {
			this.frontier.close();
		} catch (IOException | RuntimeException e) {
			LOG.log(Level.WARNING, "Closing the frontier of " + this.jobName + " failed", e);
		}
	}

	/**
	 * A crawl thread: takes URIs from the frontier until it hands out none or a stop is requested.
	 */
	private void work() {
		try {
			while (!this.stopRequested) {
				CrawlURI uri = this.frontier.next();
				if (uri == null) {
					return;
				}
				try {
					runChain(uri);
				} finally {
					this.frontier.finished(uri);
				}
			}
		} catch (InterruptedException e) {
			LOG.info("Crawl thread interrupted: " + Thread.currentThread().getName());
		} catch (RuntimeException e) {
			LOG.log(Level.SEVERE, "Crawl thread failed, stopping crawl " + this.jobName, e);
			requestCrawlStop(CrawlStatus.STOPPED);
		}
	}

	private void runChain(CrawlURI uri) throws InterruptedException {
		for (Processor processor : this.processors) {
			try {
				if (processor.process(uri) == ProcessResult.FINISH) {
					return;
				}
			} catch (RuntimeException e) {
				LOG.log(Level.WARNING, processor.getClass().getSimpleName() + " failed on " + uri, e);
				uri.setFetchStatus(S_RUNTIME_EXCEPTION);
				return;
			}
		}
	}
}
