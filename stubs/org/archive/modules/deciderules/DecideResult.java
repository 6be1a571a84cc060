/*
 * Stand-in for Heritrix 2.0's DecideResult (served by no registry): a decide rule's answer.
 */
package org.archive.modules.deciderules;

/**
 * A decide rule's answer for a URI.
 */
public enum DecideResult {
	/** Take the URI into the crawl. */
	ACCEPT,
	/** Keep the URI out of the crawl. */
	REJECT,
	/** No opinion; leave the decision to other rules. */
	PASS
}
