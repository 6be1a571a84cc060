/*
 * Stand-in for Heritrix 2.0's Processor (served by no registry): one step of the processor chain.
 */
package org.archive.modules;

import java.io.Serializable;

/**
 * A step of the processor chain. {@link #process} asks {@link #shouldProcess}; if it says yes,
 * runs {@link #innerProcessResult}, which by default runs {@link #innerProcess} and proceeds.
 */
public abstract class Processor implements Serializable {

	private static final long serialVersionUID = 1L;

	protected Processor() {
	}

	/**
	 * Handles one URI.
	 *
	 * @return what the chain should do next
	 */
	public final ProcessResult process(ProcessorURI uri) throws InterruptedException {
		if (!shouldProcess(uri)) {
			return ProcessResult.PROCEED;
		}
		return innerProcessResult(uri);
	}

	/**
	 * @return true if this processor has work to do for the URI
	 */
	protected abstract boolean shouldProcess(ProcessorURI uri);

	/**
	 * Runs {@link #innerProcess} and proceeds; override to decide the result.
	 */
	protected ProcessResult innerProcessResult(ProcessorURI uri) throws InterruptedException {
		innerProcess(uri);
		return ProcessResult.PROCEED;
	}

	/**
	 * Does this processor's work on the URI.
	 */
	protected abstract void innerProcess(ProcessorURI uri) throws InterruptedException;

	/**
	 * @return a short report for the crawl's processor report
	 */
	public String report() {
		return "Processor: " + getClass().getName() + "\n\n";
	}
}
