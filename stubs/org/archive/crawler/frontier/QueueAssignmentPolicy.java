/*
 * Stand-in for Heritrix 2.0's QueueAssignmentPolicy (served by no registry): names the frontier
 * queue a URI goes to.
 */
package org.archive.crawler.frontier;

import java.io.Serializable;

import org.archive.crawler.datamodel.CrawlURI;

/**
 * Names the queue ("class key") of each URI; URIs of one queue are fetched one after another.
 */
public abstract class QueueAssignmentPolicy implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the name of the URI's queue
	 */
	public abstract String getClassKey(CrawlURI uri);
}
