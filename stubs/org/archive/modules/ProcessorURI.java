/*
 * Stand-in for Heritrix 2.0's ProcessorURI (served by no registry): the URI as processors see it.
 */
package org.archive.modules;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.archive.modules.extractor.Link;
import org.archive.modules.extractor.LinkContext;
import org.archive.net.UURI;
import org.archive.state.StateProvider;
import org.archive.util.Recorder;

/**
 * A URI going through the processor chain, with what its fetch and extraction produced. As a
 * {@link StateProvider} it answers the job's settings.
 */
public interface ProcessorURI extends StateProvider {

	/**
	 * @return the URI
	 */
	UURI getUURI();

	/**
	 * @return the URI the fetcher resolves relative references against (the URI itself unless set)
	 */
	UURI getBaseURI();

	/**
	 * @return the URI string
	 */
	@Override
	String toString();

	/**
	 * @return the HTTP status code, a negative failure code, or 0 before any fetch
	 */
	int getFetchStatus();

	/**
	 * @param status the HTTP status code or a negative failure code
	 */
	void setFetchStatus(int status);

	/**
	 * @return the Content-Type header's value, or null
	 */
	String getContentType();

	/**
	 * @return the number of body bytes fetched
	 */
	long getContentLength();

	/**
	 * @return when the fetch began, ms since the epoch
	 */
	long getFetchBeginTime();

	/**
	 * @return when the fetch completed, ms since the epoch
	 */
	long getFetchCompletedTime();

	/**
	 * @return the hop letters from the seed to this URI, e.g. "LLR"; empty for a seed
	 */
	String getPathFromSeed();

	/**
	 * @return the context of the link that led here, or null
	 */
	LinkContext getViaContext();

	/**
	 * @return the links found so far, in the order found; mutable
	 */
	Collection<Link> getOutLinks();

	/**
	 * @return data attached by processors; mutable
	 */
	Map<String, Object> getData();

	/**
	 * @return true if {@link #getData()} has the key
	 */
	boolean containsDataKey(String key);

	/**
	 * @return the recorded response, or null if nothing was fetched
	 */
	Recorder getRecorder();

	/**
	 * @return the HTTP method that fetched this URI, or null
	 */
	HttpMethod getHttpMethod();
}
