/*
 * Stand-in for Heritrix 2.0's WorkQueue (served by no registry): one frontier queue of URIs with
 * the same class key; subclasses store the items.
 */
package org.archive.crawler.frontier;

import java.io.IOException;
import java.io.Serializable;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.state.Key;
import org.archive.state.StateProvider;

/**
 * A queue of URIs sharing a class key. {@link #enqueue}, {@link #peek} and {@link #dequeue} keep
 * the count and call the storage methods subclasses implement; {@link #peek} may return a fresh
 * copy each time, and {@link #dequeue} removes the head.
 */
public abstract class WorkQueue implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A URI that cannot be queued (e.g. it fails to serialize) and is to be skipped. */
	public static class SkippableUriRuntimeException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public SkippableUriRuntimeException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** The queue's name. */
	protected final String classKey;

	private long count;
	private long totalBudget = -1;
	private transient StateProvider stateProvider;

	/** Frontier bookkeeping (guarded by the frontier's lock): a URI of this queue is in process. */
	transient boolean inProcess;
	/** Frontier bookkeeping: the earliest time (ms) of the next fetch from this queue. */
	transient long wakeTime;

	public WorkQueue(String classKey) {
		this.classKey = classKey;
	}

	/**
	 * @return the queue's name
	 */
	public String getClassKey() {
		return this.classKey;
	}

	/**
	 * Adds a URI at the tail.
	 */
	public synchronized void enqueue(WorkQueueFrontier frontier, CrawlURI uri) throws IOException {
		insertItem(frontier, uri, false);
		this.count++;
	}

	/**
	 * @return the head URI, or null if the queue is empty (then the count is reset to 0)
	 */
	public synchronized CrawlURI peek(WorkQueueFrontier frontier) throws IOException {
		CrawlURI head = peekItem(frontier);
		if (head == null) {
			this.count = 0;
		}
		return head;
	}

	/**
	 * Removes the head URI.
	 *
	 * @param peeked the URI {@link #peek} returned
	 */
	public synchronized void dequeue(WorkQueueFrontier frontier, CrawlURI peeked) throws IOException {
		deleteItem(frontier, peeked);
		this.count--;
	}

	/**
	 * @return the number of URIs in the queue
	 */
	public synchronized long getCount() {
		return this.count;
	}

	/**
	 * @return the most URIs this queue may hand out over the crawl; -1 for no limit
	 */
	public long getTotalBudget() {
		return this.totalBudget;
	}

	public void setTotalBudget(long totalBudget) {
		this.totalBudget = totalBudget;
	}

	/**
	 * @param stateProvider the job's settings, answered by {@link #get}
	 */
	public void setStateProvider(StateProvider stateProvider) {
		this.stateProvider = stateProvider;
	}

	/**
	 * @return the setting's value from the provider set by {@link #setStateProvider}
	 */
	public <T> T get(Object module, Key<T> key) {
		if (this.stateProvider == null) {
			throw new IllegalStateException("No settings provider set on queue " + this.classKey);
		}
		return this.stateProvider.get(module, key);
	}

	/**
	 * Releases what the queue holds; the base holds nothing.
	 */
	public void close() throws IOException {
	}

	/**
	 * Stores a URI at the tail.
	 *
	 * @param overwriteIfPresent replace an entry for the same URI instead of adding another
	 */
	protected abstract void insertItem(WorkQueueFrontier frontier, CrawlURI uri, boolean overwriteIfPresent)
			throws IOException;

	/**
	 * Removes the URIs matching a regular expression.
	 *
	 * @return the number removed
	 */
	protected abstract long deleteMatchingFromQueue(WorkQueueFrontier frontier, String match) throws IOException;

	/**
	 * Removes the head URI.
	 */
	protected abstract void deleteItem(WorkQueueFrontier frontier, CrawlURI peeked) throws IOException;

	/**
	 * @return the head URI, or null if the queue is empty
	 */
	protected abstract CrawlURI peekItem(WorkQueueFrontier frontier) throws IOException;

	@Override
	public String toString() {
		return this.classKey;
	}
}
