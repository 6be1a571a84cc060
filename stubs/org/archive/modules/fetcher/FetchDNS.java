/*
 * Stand-in for Heritrix 2.0's FetchDNS (served by no registry): resolves "dns:" URIs with dnsjava.
 * The lookup is real; updating the host registry is written with the crawl runtime.
 */
package org.archive.modules.fetcher;

import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;

/**
 * Fetches {@code dns:host} URIs: looks up the host's A records and records the address and its TTL
 * on the host.
 */
public class FetchDNS extends Processor {

	private static final long serialVersionUID = 1L;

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
		throw new UnsupportedOperationException("not yet written");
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
