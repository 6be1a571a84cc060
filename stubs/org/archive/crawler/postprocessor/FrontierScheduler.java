/*
 * Stand-in for Heritrix 2.0's FrontierScheduler (served by no registry): hands the out candidates
 * the LinksScoper accepted to the frontier.
 */
package org.archive.crawler.postprocessor;

import java.util.List;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.crawler.framework.Frontier;
import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.state.Key;

/**
 * Schedules each of a URI's out candidates with the job's frontier, then clears them.
 */
public class FrontierScheduler extends Processor {

	private static final long serialVersionUID = 1L;

	/** The job's frontier. */
	public static final Key<Frontier> FRONTIER = Key.makeAuto(Frontier.class);

	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		return uri instanceof CrawlURI && !((CrawlURI) uri).getOutCandidates().isEmpty();
	}

	@Override
	protected void innerProcess(ProcessorURI uri) throws InterruptedException {
		Frontier frontier = uri.get(this, FRONTIER);
		List<CrawlURI> candidates = ((CrawlURI) uri).getOutCandidates();
		for (CrawlURI candidate : candidates) {
			frontier.schedule(candidate);
		}
		candidates.clear();
	}
}
