/*
 * Stand-in for Heritrix 2.0's QueuePrecedencePolicy (served by no registry): decides the order in
 * which frontier queues are served.
 */
package org.archive.crawler.frontier.precedence;

import java.io.Serializable;

import org.archive.crawler.frontier.WorkQueue;

/**
 * Gives each new queue its precedence. This base policy gives every queue the same precedence, so
 * queues are served in turn and there is nothing to record.
 */
public class QueuePrecedencePolicy implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Called once when the frontier creates a queue.
	 */
	public void queueCreated(WorkQueue queue) {
	}
}
