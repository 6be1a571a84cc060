/*
 * Stand-in for Heritrix 2.0's HTTP-header link extractor (served by no registry): turns a
 * redirect's Location header into the URI's first outlink.
 */
package org.archive.modules.extractor;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.URIException;
import org.archive.modules.ProcessorURI;
import org.archive.net.UURIFactory;

/**
 * For a 3xx response with a Location header, adds the header's target, resolved against the URI,
 * as the first outlink, with hop {@link Hop#REFER} and context "location:".
 */
public class ExtractorHTTP extends Extractor {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(ExtractorHTTP.class.getName());

	/** The context of links from a Location header. */
	public static final LinkContext LOCATION = new HeaderLinkContext("location:");

	/**
	 * Accepts fetched 3xx responses.
	 */
	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		return uri.getFetchStatus() >= 300 && uri.getFetchStatus() < 400 && uri.getHttpMethod() != null;
	}

	@Override
	protected boolean innerExtract(ProcessorURI uri) {
		Header location = uri.getHttpMethod().getResponseHeader("Location");
		if (location == null || location.getValue().isBlank()) {
			return false;
		}
		Link link;
		try {
			link = new Link(uri.getUURI(), UURIFactory.getInstance(uri.getUURI(), location.getValue().trim()), LOCATION, Hop.REFER);
		} catch (URIException e) {
			LOG.info("Bad Location " + location.getValue() + " in " + uri);
			return false;
		}
		Collection<Link> links = uri.getOutLinks();
		if (links instanceof List) {
			((List<Link>) links).add(0, link);
		} else {
			links.add(link);
		}
		this.numberOfLinksExtracted.incrementAndGet();
		return true;
	}

	/** A named place in the response headers. */
	private static final class HeaderLinkContext extends LinkContext {

		private static final long serialVersionUID = 1L;

		private final String name;

		HeaderLinkContext(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}
}
