/*
 * Stand-in for Heritrix 2.0's PreconditionEnforcer (served by no registry): makes sure a URI's
 * DNS lookup and robots.txt come first. Members and hooks are in place; the checks are written
 * with the crawl runtime.
 */
package org.archive.crawler.prefetch;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.modules.net.CrawlHost;
import org.archive.modules.net.CrawlServer;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;

/**
 * Before a URI is fetched: schedules a {@code dns:host} prerequisite when the host's address is
 * missing or expired ({@link #considerDnsPreconditions}), schedules robots.txt when the server's
 * rules are missing or older than {@link #getRobotsValidityDuration}, and marks URIs excluded by
 * robots.txt (unless the robots policy is IGNORE). A URI waiting for a prerequisite finishes the
 * chain for now.
 */
public class PreconditionEnforcer extends Processor implements Initializable {

	private static final long serialVersionUID = 1L;

	@Override
	public void initialTasks(StateProvider provider) {
		throw new UnsupportedOperationException("not yet written");
	}

	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}

	@Override
	protected void innerProcess(ProcessorURI uri) throws InterruptedException {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * @return true if the URI is done for now (a DNS prerequisite was scheduled, or the URI cannot
	 *         be fetched); false to go on
	 */
	protected boolean considerDnsPreconditions(CrawlURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * @return true if the URI's host has no address yet or its TTL has run out
	 */
	public boolean isIpExpired(ProcessorURI uri) {
		CrawlHost host = getHostFor(uri);
		return !host.hasBeenLookedUp()
				|| System.currentTimeMillis() >= host.getIpFetched() + 1000L * host.getIpTTL();
	}

	/**
	 * @return how long, in ms, a server's fetched robots.txt stays valid
	 */
	public long getRobotsValidityDuration(ProcessorURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * @return the server of the URI, or null if it has none
	 */
	protected CrawlServer getServerFor(CrawlURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * @return the host of the URI
	 */
	protected CrawlHost getHostFor(ProcessorURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}
}
