/*
 * Stand-in for Heritrix 2.0's MemoryFrontier (served by no registry): a WorkQueueFrontier whose
 * queues live in memory.
 */
package org.archive.crawler.frontier;

import java.io.IOException;
import java.util.ArrayDeque;

import org.apache.commons.httpclient.URIException;
import org.archive.crawler.datamodel.CrawlURI;

/**
 * A frontier with in-memory queues.
 */
public class MemoryFrontier extends WorkQueueFrontier {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the in-memory queue for the URI's class key, created on first use
	 */
	@Override
	protected WorkQueue getQueueFor(CrawlURI uri) {
		synchronized (this.allQueues) {
			WorkQueue queue = this.allQueues.get(uri.getClassKey());
			if (queue == null) {
				queue = new MemoryWorkQueue(uri.getClassKey());
				queue.setTotalBudget(uri.get(this, QUEUE_TOTAL_BUDGET));
				queue.setStateProvider(this.manager);
				queue.get(this, QUEUE_PRECEDENCE_POLICY).queueCreated(queue);
				this.allQueues.put(uri.getClassKey(), queue);
			}
			return queue;
		}
	}

	/**
	 * A queue held in memory; DNS lookups and robots.txt are served before the other URIs.
	 */
	static class MemoryWorkQueue extends WorkQueue {

		private static final long serialVersionUID = 1L;

		private final ArrayDeque<CrawlURI> prerequisites = new ArrayDeque<CrawlURI>();
		private final ArrayDeque<CrawlURI> items = new ArrayDeque<CrawlURI>();

		MemoryWorkQueue(String classKey) {
			super(classKey);
		}

		@Override
		protected void insertItem(WorkQueueFrontier frontier, CrawlURI uri, boolean overwriteIfPresent) {
			ArrayDeque<CrawlURI> list = isPrerequisite(uri) ? this.prerequisites : this.items;
			if (overwriteIfPresent) {
				list.remove(uri);
			}
			list.addLast(uri);
		}

		/**
		 * Not supported: nothing deletes from a queue by pattern.
		 */
		@Override
		protected long deleteMatchingFromQueue(WorkQueueFrontier frontier, String match) throws IOException {
			throw new IOException("deleteMatchingFromQueue is not supported by in-memory queues");
		}

		@Override
		protected void deleteItem(WorkQueueFrontier frontier, CrawlURI peeked) {
			if (!this.prerequisites.remove(peeked)) {
				this.items.remove(peeked);
			}
		}

		@Override
		protected CrawlURI peekItem(WorkQueueFrontier frontier) {
			return this.prerequisites.isEmpty() ? this.items.peekFirst() : this.prerequisites.peekFirst();
		}

		@Override
		public void close() {
			this.prerequisites.clear();
			this.items.clear();
		}

		private static boolean isPrerequisite(CrawlURI uri) {
			try {
				return "dns".equals(uri.getUURI().getScheme()) || "/robots.txt".equals(uri.getUURI().getPath());
			} catch (URIException e) {
				return false;
			}
		}
	}
}
