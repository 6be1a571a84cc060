/*
 * Stand-in for Heritrix 2.0's ProcessResult (served by no registry): what a processor tells the
 * chain after handling a URI.
 */
package org.archive.modules;

/**
 * The outcome of one processor for one URI.
 */
public enum ProcessResult {
	/** Go on with the next processor. */
	PROCEED,
	/** Skip the rest of the processors for this URI; it is finished for now. */
	FINISH
}
