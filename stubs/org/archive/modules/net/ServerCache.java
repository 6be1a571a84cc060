/*
 * Stand-in for Heritrix 2.0's server cache (served by no registry; the project reaches it only
 * through PreconditionEnforcer.getServerFor/getHostFor): one job's CrawlServers and CrawlHosts,
 * shared by PreconditionEnforcer, FetchDNS and FetchHTTP.
 */
package org.archive.modules.net;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.URIException;
import org.archive.net.UURI;
import org.archive.state.StateProvider;

/**
 * The servers (by server key) and hosts (by host name) of one job. Each job's modules find the
 * same cache through the job's settings object (its Sheet), see {@link #forJob}.
 */
public class ServerCache {

	private static final Map<StateProvider, ServerCache> JOBS = Collections.synchronizedMap(new WeakHashMap<StateProvider, ServerCache>());

	private final Map<String, CrawlServer> servers = new ConcurrentHashMap<String, CrawlServer>();
	private final Map<String, CrawlHost> hosts = new ConcurrentHashMap<String, CrawlHost>();

	/**
	 * @param sheet the job's settings, as handed to the modules' initialTasks
	 * @return the job's cache, made on first use; it goes when the job's settings are dropped
	 */
	public static ServerCache forJob(StateProvider sheet) {
		return JOBS.computeIfAbsent(sheet, k -> new ServerCache());
	}

	/**
	 * @return the server of the URI (see {@link CrawlServer#getServerKey}), or null if it has none
	 */
	public CrawlServer getServerFor(UURI uri) {
		try {
			String key = CrawlServer.getServerKey(uri);
			return key == null || key.isEmpty() ? null : this.servers.computeIfAbsent(key, CrawlServer::new);
		} catch (URIException e) {
			return null;
		}
	}

	/**
	 * @return the host of the URI (for {@code dns:name} the name), or null if it has none
	 */
	public CrawlHost getHostFor(UURI uri) {
		try {
			String name = "dns".equals(uri.getScheme()) ? uri.getPath() : uri.getHost();
			if (name == null || name.isEmpty()) {
				return null;
			}
			return this.hosts.computeIfAbsent(name.toLowerCase(Locale.ROOT), CrawlHost::new);
		} catch (URIException e) {
			return null;
		}
	}
}
