/*
 * Stand-in for Heritrix 2.0's FetchDNS (served by no registry): resolves "dns:" URIs with dnsjava
 * and records the result on the job's CrawlHost.
 */
package org.archive.modules.fetcher;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.modules.net.CrawlHost;
import org.archive.modules.net.ServerCache;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Fetches {@code dns:host} URIs: looks up the host's A records and records the address and its TTL
 * on the host (status 1), or the failure (status -1). An IP literal needs no lookup; a name DNS
 * does not know (e.g. "localhost" from the hosts file) is tried with the JVM's resolver.
 */
public class FetchDNS extends Processor implements Initializable {

	private static final long serialVersionUID = 1L;

	/** Fetch status of a resolved {@code dns:} URI (outside 2xx, 304 and 404). */
	public static final int S_DNS_SUCCESS = 1;

	/** TTL, in seconds, of IP literals: a year. */
	private static final long LITERAL_TTL = 365L * 24 * 3600;

	/** Least TTL, and TTL of JVM-resolved names and of failures, in seconds: an hour. */
	private static final long MIN_TTL = 3600;

	private transient ServerCache serverCache;

	/**
	 * Finds the job's server cache.
	 */
	@Override
	public void initialTasks(StateProvider provider) {
		this.serverCache = ServerCache.forJob(provider);
	}

	/**
	 * Accepts "dns" URIs.
	 */
	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		return "dns".equals(uri.getUURI().getScheme());
	}

	/**
	 * Looks up the host, sets the fetch status and updates the host's address and TTL.
	 */
	@Override
	protected void innerProcess(ProcessorURI uri) throws InterruptedException {
		CrawlURI curi = (CrawlURI) uri;
		CrawlHost host = this.serverCache.getHostFor(uri.getUURI());
		curi.setFetchBeginTime(System.currentTimeMillis());
		if (host == null) {
			curi.setFetchStatus(-7);
			return;
		}
		String name = host.getHostName();
		InetAddress address = null;
		long ttl = MIN_TTL;
		try {
			byte[] literal = Address.toByteArray(name, Address.IPv4);
			if (literal != null) {
				address = InetAddress.getByAddress(name, literal);
				ttl = LITERAL_TTL;
			} else {
				ARecord a = getFirstARecord(doLookup(name, (short) Type.A, (short) DClass.IN));
				if (a != null) {
					address = a.getAddress();
					ttl = Math.max(MIN_TTL, a.getTTL());
				} else {
					address = InetAddress.getByName(name);
				}
			}
		} catch (UnknownHostException e) {
			address = null;
		}
		host.setIP(address, ttl);
		curi.setFetchStatus(address != null ? S_DNS_SUCCESS : -1);
		curi.setFetchCompletedTime(System.currentTimeMillis());
	}

	/**
	 * Performs one DNS query.
	 *
	 * @param name the host name
	 * @param type the record type, e.g. {@code org.xbill.DNS.Type.A}
	 * @param dclass the class, e.g. {@code org.xbill.DNS.DClass.IN}
	 * @return the records found, or null if the lookup failed
	 */
	protected Record[] doLookup(String name, short type, short dclass) {
		try {
			Lookup lookup = new Lookup(name, type, dclass);
			Record[] records = lookup.run();
			return lookup.getResult() == Lookup.SUCCESSFUL ? records : null;
		} catch (TextParseException e) {
			return null;
		}
	}

	/**
	 * @return the first A record among the records, or null if there is none
	 */
	protected ARecord getFirstARecord(Record[] records) {
		if (records != null) {
			for (Record r : records) {
				if (r instanceof ARecord) {
					return (ARecord) r;
				}
			}
		}
		return null;
	}
}
