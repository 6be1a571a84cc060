/*
 * Stand-in for Heritrix 2.0's CrawlControllerImpl (served by no registry): runs one crawl. Members
 * are in place; the crawl itself is written with the crawl runtime.
 */
package org.archive.crawler.framework;

import java.io.File;
import java.io.Serializable;

import org.archive.state.Initializable;
import org.archive.state.StateProvider;

/**
 * Runs a crawl: sets up the job's scratch directory, frontier and threads, which take URIs from the
 * frontier, run them through the processor chain and give them back. {@link #beginCrawlStop()} is
 * called on every end of the crawl, whether the frontier ran out or a stop was requested.
 */
public class CrawlControllerImpl implements Serializable, Initializable {

	private static final long serialVersionUID = 1L;

	/** The job's frontier, set up by {@link #initialTasks}. */
	protected transient Frontier frontier;

	/** The job directory's "scratch" subdirectory, set up by {@link #initialTasks}. */
	protected transient File scratchDir;

	/**
	 * Sets up the scratch directory, the frontier and the crawl threads.
	 */
	@Override
	public void initialTasks(StateProvider provider) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * Ends the crawl: stops the threads, closes the frontier and marks the job completed.
	 */
	public void beginCrawlStop() {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * Asks the crawl to stop; returns at once and may be called from a crawl thread.
	 */
	public void requestCrawlStop(CrawlStatus status) {
		throw new UnsupportedOperationException("not yet written");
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
}
