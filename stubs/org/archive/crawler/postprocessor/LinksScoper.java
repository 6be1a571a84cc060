/*
 * Stand-in for Heritrix 2.0's LinksScoper (served by no registry): turns a URI's outlinks into
 * in-scope candidates.
 */
package org.archive.crawler.postprocessor;

import java.util.logging.Logger;

import org.apache.commons.httpclient.URIException;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.modules.deciderules.DecideResult;
import org.archive.modules.deciderules.DecideRuleSequence;
import org.archive.modules.extractor.Link;
import org.archive.net.UURIFactory;
import org.archive.state.Key;

/**
 * For each outlink makes a candidate CrawlURI (resolved against the source's base URI; via = the
 * source, via context = the link's context, path from seed = the source's path plus the hop
 * letter), calls {@link #preProcessOutCandidate}, asks the job's scope and keeps the accepted
 * candidates in the source's out candidates for the scheduler.
 */
public class LinksScoper extends Processor {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(LinksScoper.class.getName());

	/** The job's scope: its DecideRuleSequence module. */
	public static final Key<DecideRuleSequence> SCOPE = Key.makeAuto(DecideRuleSequence.class);

	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		return uri instanceof CrawlURI && !uri.getOutLinks().isEmpty();
	}

	@Override
	protected void innerProcess(ProcessorURI uri) throws InterruptedException {
		CrawlURI source = (CrawlURI) uri;
		DecideRuleSequence scope = uri.get(this, SCOPE);
		if (scope == null) {
			throw new IllegalStateException("The job has no scope (DecideRuleSequence module)");
		}
		for (Link link : source.getOutLinks()) {
			CrawlURI candidate;
			try {
				candidate = new CrawlURI(UURIFactory.getInstance(source.getBaseURI(), link.getDestination().toString()));
			} catch (URIException e) {
				LOG.fine("Bad link " + link + " in " + source + ": " + e.getMessage());
				continue;
			}
			candidate.setVia(source.getUURI());
			candidate.setViaContext(link.getContext());
			candidate.setPathFromSeed(source.getPathFromSeed() + link.getHopType().getHopChar());
			candidate.setStateProvider(source);
			preProcessOutCandidate(source, link, candidate);
			if (scope.decisionFor(candidate) == DecideResult.ACCEPT) {
				source.getOutCandidates().add(candidate);
			}
		}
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
