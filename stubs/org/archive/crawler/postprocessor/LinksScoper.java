/*
 * Stand-in for Heritrix 2.0's LinksScoper (served by no registry): turns a URI's outlinks into
 * in-scope candidates. Members and hooks are in place; the scoping is written with the crawl
 * runtime.
 */
package org.archive.crawler.postprocessor;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.modules.extractor.Link;

/**
 * For each outlink makes a candidate CrawlURI (via = the source, via context = the link's context,
 * path from seed = the source's path plus the hop letter), calls {@link #preProcessOutCandidate},
 * asks the job's scope and keeps the accepted candidates for scheduling.
 */
public class LinksScoper extends Processor {

	private static final long serialVersionUID = 1L;

	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}

	@Override
	protected void innerProcess(ProcessorURI uri) throws InterruptedException {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * Lets a subclass adjust a candidate before it is scoped; the base does nothing.
	 *
	 * @param source the URI the link was found in
	 * @param outLink the link
	 * @param candidate the URI made from the link
	 */
	protected void preProcessOutCandidate(CrawlURI source, Link outLink, CrawlURI candidate) {
	}
}
