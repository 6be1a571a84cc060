/*
 * Stand-in for Heritrix 2.0's CrawlHost (served by no registry): what the crawl knows about one
 * host name: its address and when it was looked up.
 */
package org.archive.modules.net;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * A host name with its looked-up address.
 */
public class CrawlHost implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String hostName;
	private InetAddress ip;
	private long ipFetched = -1;
	private long ipTTL = -1;

	public CrawlHost(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * @return the host name
	 */
	public String getHostName() {
		return this.hostName;
	}

	/**
	 * Records a lookup result, fetched now.
	 *
	 * @param ip the address, or null for a failed lookup
	 * @param ttlSeconds how long the result stays valid, in seconds
	 */
	public synchronized void setIP(InetAddress ip, long ttlSeconds) {
		this.ip = ip;
		this.ipTTL = ttlSeconds;
		this.ipFetched = System.currentTimeMillis();
	}

	/**
	 * @return the address, or null before a lookup or after a failed one
	 */
	public synchronized InetAddress getIP() {
		return this.ip;
	}

	/**
	 * @return true once a lookup result (an address, or a failure) was recorded
	 */
	public synchronized boolean hasBeenLookedUp() {
		return this.ipFetched >= 0;
	}

	/**
	 * @return when the address was recorded, ms since the epoch; -1 before a lookup
	 */
	public synchronized long getIpFetched() {
		return this.ipFetched;
	}

	/**
	 * @return how long the address stays valid, in seconds; -1 before a lookup
	 */
	public synchronized long getIpTTL() {
		return this.ipTTL;
	}

	@Override
	public String toString() {
		return this.hostName;
	}
}
