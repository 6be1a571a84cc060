/*
 * Stand-in for Heritrix 2.0's PreconditionEnforcer (served by no registry): makes sure a URI's
 * DNS lookup and robots.txt come first, and keeps robots-excluded URIs from being fetched.
 */
package org.archive.crawler.prefetch;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.URIException;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.ProcessResult;
import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.modules.net.CrawlHost;
import org.archive.modules.net.CrawlServer;
import org.archive.modules.net.RobotsHonoringPolicy;
import org.archive.modules.net.ServerCache;
import org.archive.net.UURI;
import org.archive.net.UURIFactory;
import org.archive.state.Initializable;
import org.archive.state.Key;
import org.archive.state.StateProvider;

/**
 * Before a URI is fetched: schedules a {@code dns:host} prerequisite when the host's address is
 * missing or expired ({@link #considerDnsPreconditions}), schedules the server's robots.txt when
 * its rules are missing or older than {@link #getRobotsValidityDuration}, and gives URIs excluded
 * by robots.txt status -9998 (unless the robots policy is IGNORE). A URI waiting for a prerequisite
 * finishes the chain for now; the frontier offers it again after the prerequisite. The job's
 * servers and hosts live in a {@link ServerCache} shared with the fetchers.
 */
public class PreconditionEnforcer extends Processor implements Initializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(PreconditionEnforcer.class.getName());

	/** The job's robots policy (its RobotsHonoringPolicy module). */
	public static final Key<RobotsHonoringPolicy> ROBOTS_HONORING_POLICY = Key.makeAuto(RobotsHonoringPolicy.class);

	/** How long fetched robots.txt rules stay valid by default: 24 hours, in ms. */
	public static final long DEFAULT_ROBOTS_VALIDITY = 24L * 3600 * 1000;

	/** Robots.txt URIs of a server let through without a recorded result before giving up. */
	private static final int MAX_ROBOTS_ATTEMPTS = 3;

	/** Fetch status of a URI excluded by robots.txt. */
	public static final int S_ROBOTS_PRECLUDED = -9998;

	private transient StateProvider sheet;
	private transient ServerCache serverCache;

	@Override
	public void initialTasks(StateProvider provider) {
		this.sheet = provider;
		this.serverCache = ServerCache.forJob(provider);
	}

	/**
	 * Accepts every URI but {@code dns:} ones, which have no preconditions.
	 */
	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		return !"dns".equals(uri.getUURI().getScheme());
	}

	/**
	 * Checks the DNS, then the robots.txt preconditions.
	 *
	 * @return FINISH if the URI waits for a prerequisite or may not be fetched, else PROCEED
	 */
	@Override
	protected ProcessResult innerProcessResult(ProcessorURI uri) {
		CrawlURI curi = (CrawlURI) uri;
		CrawlServer server = getServerFor(curi);
		if (server != null && CrawlServer.isRobotsUri(curi.getUURI())) {
			server.robotsAttempted();
		}
		if (considerDnsPreconditions(curi) || considerRobotsPreconditions(curi)) {
			return ProcessResult.FINISH;
		}
		return ProcessResult.PROCEED;
	}

	/**
	 * Runs the checks; the chain calls {@link #innerProcessResult}, which also gives the result.
	 */
	@Override
	protected void innerProcess(ProcessorURI uri) {
		innerProcessResult(uri);
	}

	/**
	 * Schedules a {@code dns:} lookup of the URI's host when it has no address yet or it expired;
	 * a URI whose host could not be looked up gets -6, one without a host -7.
	 *
	 * @return true if the URI is done for now (a DNS prerequisite was scheduled, or the URI cannot
	 *         be fetched); false to go on
	 */
	protected boolean considerDnsPreconditions(CrawlURI uri) {
		CrawlHost host = getHostFor(uri);
		if (getServerFor(uri) == null || host == null) {
			uri.setFetchStatus(-7);
			return true;
		}
		if (isIpExpired(uri)) {
			return schedulePrerequisite(uri, "dns:" + host.getHostName());
		}
		if (host.getIP() == null) {
			uri.setFetchStatus(-6);
			return true;
		}
		return false;
	}

	/**
	 * Unless the policy is IGNORE: schedules robots.txt when the server's rules are missing or
	 * expired, and gives a URI the rules exclude status -9998. The robots.txt URI itself always
	 * goes on. After {@value #MAX_ROBOTS_ATTEMPTS} robots.txt URIs that recorded nothing (they never
	 * reached the fetcher) the server is treated as allowing everything, so nothing waits forever.
	 *
	 * @return true if the URI is done for now
	 */
	protected boolean considerRobotsPreconditions(CrawlURI uri) {
		String scheme = uri.getUURI().getScheme();
		if (!("http".equals(scheme) || "https".equals(scheme)) || CrawlServer.isRobotsUri(uri.getUURI())) {
			return false;
		}
		RobotsHonoringPolicy policy = this.sheet.get(this, ROBOTS_HONORING_POLICY);
		if (policy != null && policy.getType(this.sheet) == RobotsHonoringPolicy.Type.IGNORE) {
			return false;
		}
		CrawlServer server = getServerFor(uri);
		if (server.isRobotsExpired(getRobotsValidityDuration(uri))) {
			String robots = robotsUri(uri.getUURI());
			if (server.getRobotsAttempts() < MAX_ROBOTS_ATTEMPTS) {
				return schedulePrerequisite(uri, robots);
			}
			LOG.warning("robots.txt of " + server + " was never fetched; going on as if it allowed everything");
			server.updateRobots(robots, -61, null, null);
		}
		if (!server.isAllowed(uri.getUURI())) {
			uri.setFetchStatus(S_ROBOTS_PRECLUDED);
			return true;
		}
		return false;
	}


	private static String robotsUri(UURI uri) {
		return uri.getScheme() + "://" + uri.getEscapedAuthority() + "/robots.txt";
	}

	/**
	 * Asks the frontier to fetch {@code prerequisite} before {@code uri}.
	 *
	 * @return true; or, if the prerequisite is no URI, true with the URI marked unfetchable (-7)
	 */
	private boolean schedulePrerequisite(CrawlURI uri, String prerequisite) {
		try {
			CrawlURI prereq = new CrawlURI(UURIFactory.getInstance(prerequisite));
			prereq.setVia(uri.getUURI());
			prereq.setPathFromSeed(uri.getPathFromSeed() + "P");
			prereq.setForceFetch(true);
			uri.setPrerequisiteUri(prereq);
		} catch (URIException e) {
			LOG.log(Level.WARNING, "Bad prerequisite " + prerequisite + " of " + uri, e);
			uri.setFetchStatus(-7);
		}
		return true;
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
	 * @return how long, in ms, a server's fetched robots.txt stays valid; 0 or less for the whole
	 *         crawl. {@link #DEFAULT_ROBOTS_VALIDITY} here.
	 */
	public long getRobotsValidityDuration(ProcessorURI uri) {
		return DEFAULT_ROBOTS_VALIDITY;
	}

	/**
	 * @return the server of the URI, or null if it has none
	 */
	protected CrawlServer getServerFor(CrawlURI uri) {
		return this.serverCache.getServerFor(uri.getUURI());
	}

	/**
	 * @return the host of the URI, or null if it has none
	 */
	protected CrawlHost getHostFor(ProcessorURI uri) {
		return this.serverCache.getHostFor(uri.getUURI());
	}
}
