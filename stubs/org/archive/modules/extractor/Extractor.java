/*
 * Stand-in for Heritrix 2.0's Extractor (served by no registry): base of the link extractors.
 */
package org.archive.modules.extractor;

import java.util.concurrent.atomic.AtomicLong;

import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;

/**
 * A processor that adds the links it finds to the URI's outlinks. It counts the URIs it handles;
 * {@link #innerExtract} counts the links it adds.
 */
public abstract class Extractor extends Processor {

	private static final long serialVersionUID = 1L;

	/** URIs handed to {@link #innerExtract}. */
	protected final AtomicLong numberOfCURIsHandled = new AtomicLong(0);

	/** Links added to outlinks; incremented by {@link #innerExtract}. */
	protected final AtomicLong numberOfLinksExtracted = new AtomicLong(0);

	@Override
	protected void innerProcess(ProcessorURI uri) throws InterruptedException {
		this.numberOfCURIsHandled.incrementAndGet();
		innerExtract(uri);
	}

	/**
	 * Adds the links found in the URI's content to its outlinks.
	 *
	 * @return true if this extractor handled the content
	 */
	protected abstract boolean innerExtract(ProcessorURI uri);
}
