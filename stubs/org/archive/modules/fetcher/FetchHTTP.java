/*
 * Stand-in for Heritrix 2.0's FetchHTTP (served by no registry): fetches http(s) URIs with
 * commons-httpclient 3.1. Members and hooks are in place; the fetch itself is written with the
 * crawl runtime.
 */
package org.archive.modules.fetcher;

import java.net.ConnectException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.state.Initializable;
import org.archive.state.Key;
import org.archive.state.StateProvider;

/**
 * Fetches http and https URIs with GET, without following redirects, sending the User-Agent and
 * From of the job's {@link UserAgentProvider}. Before sending it calls {@link #populateCredentials}
 * and {@link #setConditionalGetHeader} (for If-Modified-Since and If-None-Match); it records the
 * raw response in the URI's recorder and sets the fetch status, content type, lengths, times and the
 * HTTP method. A refused connection goes to {@link #handleConnectException}, a 401 to
 * {@link #handle401}.
 */
public class FetchHTTP extends Processor implements Initializable {

	private static final long serialVersionUID = 1L;

	/** Whether to send If-Modified-Since; the setting passed to {@link #setConditionalGetHeader}. */
	public static final Key<Boolean> SEND_IF_MODIFIED_SINCE = Key.make(Boolean.TRUE);

	/** Whether to send If-None-Match; the setting passed to {@link #setConditionalGetHeader}. */
	public static final Key<Boolean> SEND_IF_NONE_MATCH = Key.make(Boolean.TRUE);

	/** The client, made by {@link #configureHttp}. */
	protected transient HttpClient http;

	/**
	 * Builds the client by calling {@link #configureHttp}.
	 */
	@Override
	public void initialTasks(StateProvider provider) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * Makes the thread-safe client into {@link #http}.
	 *
	 * @param soTimeout the socket timeout in ms
	 * @param addressStr the local address to bind, or null
	 * @param proxy the proxy host, or null for none
	 * @param port the proxy port
	 */
	protected void configureHttp(int soTimeout, String addressStr, String proxy, int port) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * @return the client, once {@link #configureHttp} has run
	 */
	public HttpClient getHttp() {
		return this.http;
	}

	/**
	 * Accepts http and https URIs.
	 */
	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		String scheme = uri.getUURI().getScheme();
		return "http".equals(scheme) || "https".equals(scheme);
	}

	/**
	 * Fetches the URI (see the class comment).
	 */
	@Override
	protected void innerProcess(ProcessorURI uri) throws InterruptedException {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * Records a refused connection: status -2 (connection failure).
	 */
	protected void handleConnectException(HttpMethodBase method, ProcessorURI uri, ConnectException e) {
		uri.setFetchStatus(-2);
	}

	/**
	 * Adds credentials to the request before it is sent. This stand-in keeps no credentials of its
	 * own, so the base adds none.
	 *
	 * @return true if the request carries credentials
	 */
	protected boolean populateCredentials(ProcessorURI uri, HttpMethod method) {
		return false;
	}

	/**
	 * Keeps credentials that worked for later requests; the base keeps none.
	 */
	protected void promoteCredentials(ProcessorURI uri, HttpMethodBase method) {
	}

	/**
	 * @return true if a response was received (a positive fetch status)
	 */
	protected boolean isSuccessfulFetch(ProcessorURI uri) {
		return uri.getFetchStatus() > 0;
	}

	/**
	 * Reacts to a 401 response; the base, having no credentials, does nothing.
	 */
	protected void handle401(HttpMethod method, ProcessorURI uri) {
	}

	/**
	 * @return the fetch timeout in seconds
	 */
	protected int getTimeout(ProcessorURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * Sets one conditional-GET header. This stand-in keeps no earlier responses, so the base sets
	 * nothing.
	 *
	 * @param setting {@link #SEND_IF_MODIFIED_SINCE} or {@link #SEND_IF_NONE_MATCH}
	 * @param sourceHeader the response header the value comes from, e.g. "Last-Modified"
	 * @param targetHeader the request header to set, e.g. "If-Modified-Since"
	 */
	protected void setConditionalGetHeader(ProcessorURI uri, HttpMethod method, Key<Boolean> setting,
			String sourceHeader, String targetHeader) {
	}
}
