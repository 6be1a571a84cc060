/*
 * Stand-in for Heritrix 2.0's CrawlURI (served by no registry): a URI of the crawl with everything
 * the frontier and the processors attach to it. Serialized whole into the project's H2 work queues.
 */
package org.archive.crawler.datamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.archive.modules.ProcessorURI;
import org.archive.modules.extractor.LinkContext;
import org.archive.modules.extractor.Link;
import org.archive.net.UURI;
import org.archive.state.Key;
import org.archive.state.StateProvider;
import org.archive.util.Recorder;

/**
 * A URI of the crawl. The HTTP method, the recorder and the settings provider are transient: after
 * deserialization the runtime sets the provider again. Two CrawlURIs are equal when their URI
 * strings are.
 */
public class CrawlURI implements ProcessorURI, Serializable {

	private static final long serialVersionUID = 1L;

	private final UURI uuri;
	private UURI via;
	private LinkContext viaContext;
	private String pathFromSeed = "";
	private boolean seed;
	private boolean forceFetch;
	private String classKey;
	private int fetchStatus;
	private String contentType;
	private long contentLength;
	private long contentSize;
	private long fetchBeginTime;
	private long fetchCompletedTime;
	private UURI baseURI;
	private final HashMap<String, Object> data = new HashMap<String, Object>();
	private final ArrayList<Link> outLinks = new ArrayList<Link>();
	private transient HttpMethod httpMethod;
	private transient Recorder recorder;
	private transient StateProvider stateProvider;
	private CrawlURI prerequisiteUri;
	private transient List<CrawlURI> outCandidates;

	public CrawlURI(UURI uuri) {
		this.uuri = uuri;
	}

	@Override
	public UURI getUURI() {
		return this.uuri;
	}

	/**
	 * @return the URI string
	 */
	@Override
	public String toString() {
		return this.uuri.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CrawlURI && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * @return the URI that led here (the source of the link, or the URI this is a prerequisite of),
	 *         or null
	 */
	public UURI getVia() {
		return this.via;
	}

	public void setVia(UURI via) {
		this.via = via;
	}

	/**
	 * @return the via URI's string, or "" if there is none
	 */
	public String flattenVia() {
		return this.via == null ? "" : this.via.toString();
	}

	@Override
	public LinkContext getViaContext() {
		return this.viaContext;
	}

	public void setViaContext(LinkContext viaContext) {
		this.viaContext = viaContext;
	}

	@Override
	public String getPathFromSeed() {
		return this.pathFromSeed;
	}

	public void setPathFromSeed(String pathFromSeed) {
		this.pathFromSeed = pathFromSeed == null ? "" : pathFromSeed;
	}

	public boolean isSeed() {
		return this.seed;
	}

	public void setSeed(boolean seed) {
		this.seed = seed;
	}

	/**
	 * @return true if the frontier must schedule this URI even if it was already seen
	 */
	public boolean isForceFetch() {
		return this.forceFetch;
	}

	public void setForceFetch(boolean forceFetch) {
		this.forceFetch = forceFetch;
	}

	/**
	 * @return the name of the frontier queue, set by the frontier from its queue assignment policy
	 */
	public String getClassKey() {
		return this.classKey;
	}

	public void setClassKey(String classKey) {
		this.classKey = classKey;
	}

	@Override
	public int getFetchStatus() {
		return this.fetchStatus;
	}

	@Override
	public void setFetchStatus(int fetchStatus) {
		this.fetchStatus = fetchStatus;
	}

	@Override
	public String getContentType() {
		return this.contentType;
	}

	/**
	 * @param contentType the Content-Type header's value only, or null
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public long getContentLength() {
		return this.contentLength;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * @return the number of bytes received, status line and headers included
	 */
	public long getContentSize() {
		return this.contentSize;
	}

	public void setContentSize(long contentSize) {
		this.contentSize = contentSize;
	}

	@Override
	public long getFetchBeginTime() {
		return this.fetchBeginTime;
	}

	public void setFetchBeginTime(long fetchBeginTime) {
		this.fetchBeginTime = fetchBeginTime;
	}

	@Override
	public long getFetchCompletedTime() {
		return this.fetchCompletedTime;
	}

	public void setFetchCompletedTime(long fetchCompletedTime) {
		this.fetchCompletedTime = fetchCompletedTime;
	}

	@Override
	public UURI getBaseURI() {
		return this.baseURI != null ? this.baseURI : this.uuri;
	}

	/**
	 * @param baseURI the URI to resolve relative references against (e.g. from {@code <base href>})
	 */
	public void setBaseURI(UURI baseURI) {
		this.baseURI = baseURI;
	}

	@Override
	public Map<String, Object> getData() {
		return this.data;
	}

	@Override
	public boolean containsDataKey(String key) {
		return this.data.containsKey(key);
	}

	@Override
	public Collection<Link> getOutLinks() {
		return this.outLinks;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return this.httpMethod;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	@Override
	public Recorder getRecorder() {
		return this.recorder;
	}

	public void setRecorder(Recorder recorder) {
		this.recorder = recorder;
	}

	/**
	 * @param stateProvider the job's settings, answered by {@link #get}
	 */
	public void setStateProvider(StateProvider stateProvider) {
		this.stateProvider = stateProvider;
	}

	/**
	 * @throws IllegalStateException if no settings provider was set
	 */
	@Override
	public <T> T get(Object module, Key<T> key) {
		if (this.stateProvider == null) {
			throw new IllegalStateException("No settings provider set on " + this);
		}
		return this.stateProvider.get(module, key);
	}

	/**
	 * @return the URI that must be fetched before this one (a DNS lookup or robots.txt), or null
	 */
	public CrawlURI getPrerequisiteUri() {
		return this.prerequisiteUri;
	}

	/**
	 * Asks the frontier to fetch the given URI first and to offer this one again after it.
	 */
	public void setPrerequisiteUri(CrawlURI prerequisiteUri) {
		this.prerequisiteUri = prerequisiteUri;
	}

	/**
	 * @return the out links accepted by the scope, which the scheduler hands to the frontier
	 */
	public List<CrawlURI> getOutCandidates() {
		if (this.outCandidates == null) {
			this.outCandidates = new ArrayList<CrawlURI>();
		}
		return this.outCandidates;
	}
}
