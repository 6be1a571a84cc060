/*
 * Stand-in for Heritrix 2.0's FetchHTTP (served by no registry): fetches http(s) URIs with
 * commons-httpclient 3.1 and records the raw response for the later processors.
 */
package org.archive.modules.fetcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;
import org.archive.modules.net.CrawlServer;
import org.archive.modules.net.ServerCache;
import org.archive.state.Initializable;
import org.archive.state.Key;
import org.archive.state.StateProvider;
import org.archive.util.Recorder;

/**
 * Fetches http and https URIs with GET, without following redirects, sending the User-Agent and
 * From of the job's {@link UserAgentProvider}. Before sending it calls {@link #populateCredentials}
 * and {@link #setConditionalGetHeader} (for If-Modified-Since and If-None-Match); it records the
 * raw response in a new recorder on the URI and sets the fetch status, content type, lengths, times
 * and the HTTP method. A refused connection goes to {@link #handleConnectException}, a 401 to
 * {@link #handle401}; other failures give -1 (unknown host), -2 (no route), -3 (connection lost),
 * -4 (timeout) or -5. A fetched {@code /robots.txt} (whatever the outcome) sets its server's robots
 * rules. Cookies live in the client's state.
 */
public class FetchHTTP extends Processor implements Initializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = Logger.getLogger(FetchHTTP.class.getName());

	/** Whether to send If-Modified-Since; the setting passed to {@link #setConditionalGetHeader}. */
	public static final Key<Boolean> SEND_IF_MODIFIED_SINCE = Key.make(Boolean.TRUE);

	/** Whether to send If-None-Match; the setting passed to {@link #setConditionalGetHeader}. */
	public static final Key<Boolean> SEND_IF_NONE_MATCH = Key.make(Boolean.TRUE);

	/** Connect and socket timeout of the client, in ms. */
	public static final Key<Integer> SO_TIMEOUT_MS = Key.make(Integer.valueOf(20000));

	/** Per-fetch socket timeout, in seconds (see {@link #getTimeout}). */
	public static final Key<Integer> TIMEOUT_SECONDS = Key.make(Integer.valueOf(1200));

	/** Local address to bind; empty for any. */
	public static final Key<String> HTTP_BIND_ADDRESS = Key.make("");

	/** Proxy host; empty for none. */
	public static final Key<String> HTTP_PROXY_HOST = Key.make("");

	/** Proxy port. */
	public static final Key<Integer> HTTP_PROXY_PORT = Key.make(Integer.valueOf(-1));

	/** The job's user-agent provider (its UserAgentProvider module). */
	public static final Key<UserAgentProvider> USER_AGENT_PROVIDER = Key.makeAuto(UserAgentProvider.class);

	/** The client, made by {@link #configureHttp}. */
	protected transient HttpClient http;

	private transient UserAgentProvider userAgentProvider;
	private transient ServerCache serverCache;

	/**
	 * Finds the job's user-agent provider and server cache, then builds the client by calling
	 * {@link #configureHttp} with the job's settings.
	 */
	@Override
	public void initialTasks(StateProvider provider) {
		this.userAgentProvider = provider.get(this, USER_AGENT_PROVIDER);
		this.serverCache = ServerCache.forJob(provider);
		configureHttp(provider.get(this, SO_TIMEOUT_MS), provider.get(this, HTTP_BIND_ADDRESS),
				provider.get(this, HTTP_PROXY_HOST), provider.get(this, HTTP_PROXY_PORT));
	}

	/**
	 * Makes the thread-safe client into {@link #http}.
	 *
	 * @param soTimeout the connect and socket timeout in ms
	 * @param addressStr the local address to bind, or null/empty
	 * @param proxy the proxy host, or null/empty for none
	 * @param port the proxy port
	 */
	protected void configureHttp(int soTimeout, String addressStr, String proxy, int port) {
		MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = manager.getParams();
		params.setDefaultMaxConnectionsPerHost(100);
		params.setMaxTotalConnections(500);
		params.setConnectionTimeout(soTimeout);
		params.setSoTimeout(soTimeout);
		params.setStaleCheckingEnabled(true);
		this.http = new HttpClient(manager);
		this.http.getParams().setSoTimeout(soTimeout);
		this.http.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
		this.http.getParams().setBooleanParameter(HttpMethodParams.SINGLE_COOKIE_HEADER, true);
		if (addressStr != null && !addressStr.isBlank()) {
			try {
				this.http.getHostConfiguration().setLocalAddress(InetAddress.getByName(addressStr.trim()));
			} catch (UnknownHostException e) {
				LOG.warning("Cannot bind to unknown local address " + addressStr);
			}
		}
		if (proxy != null && !proxy.isBlank()) {
			this.http.getHostConfiguration().setProxy(proxy.trim(), port);
		}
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
		CrawlURI curi = (CrawlURI) uri;
		Recorder recorder = new Recorder();
		curi.setRecorder(recorder);
		curi.setFetchBeginTime(System.currentTimeMillis());
		byte[] body = null;
		GetMethod method = new GetMethod();
		try {
			method.setURI(curi.getUURI());
		} catch (URIException | RuntimeException e) {
			curi.setFetchStatus(-7);
			return;
		}
		try {
			method.setFollowRedirects(false);
			method.getParams().setSoTimeout(1000 * getTimeout(curi));
			if (this.userAgentProvider != null) {
				method.setRequestHeader("User-Agent", this.userAgentProvider.getUserAgent(curi));
				String from = this.userAgentProvider.getFrom(curi);
				if (from != null && !from.isBlank()) {
					method.setRequestHeader("From", from);
				}
			}
			boolean credentials = populateCredentials(curi, method);
			setConditionalGetHeader(curi, method, SEND_IF_MODIFIED_SINCE, "last-modified", "If-Modified-Since");
			setConditionalGetHeader(curi, method, SEND_IF_NONE_MATCH, "etag", "If-None-Match");
			this.http.executeMethod(method);
			InputStream in = method.getResponseBodyAsStream();
			body = in == null ? new byte[0] : in.readAllBytes();
			record(curi, method, body);
			if (method.getStatusCode() == 401) {
				handle401(method, curi);
			}
			if (credentials && isSuccessfulFetch(curi)) {
				promoteCredentials(curi, method);
			}
		} catch (ConnectException e) {
			handleConnectException(method, curi, e);
		} catch (UnknownHostException e) {
			curi.setFetchStatus(-1);
		} catch (NoRouteToHostException e) {
			curi.setFetchStatus(-2);
		} catch (InterruptedIOException e) {
			curi.setFetchStatus(-4);
		} catch (SocketException | org.apache.commons.httpclient.NoHttpResponseException | java.io.EOFException e) {
			curi.setFetchStatus(-3);
		} catch (IOException | RuntimeException e) {
			LOG.log(Level.FINE, "Fetch of " + curi + " failed", e);
			curi.setFetchStatus(-5);
		} finally {
			method.releaseConnection();
			curi.setFetchCompletedTime(System.currentTimeMillis());
			if (CrawlServer.isRobotsUri(curi.getUURI())) {
				this.serverCache.getServerFor(curi.getUURI()).updateRobots(curi.toString(), curi.getFetchStatus(), body,
						this.userAgentProvider == null ? null : this.userAgentProvider.getUserAgent(curi));
			}
		}
	}

	/**
	 * Records status line, headers and body, and sets status, content type, lengths and method.
	 */
	private static void record(CrawlURI curi, HttpMethodBase method, byte[] body) {
		StringBuilder head = new StringBuilder(method.getStatusLine().toString()).append("\r\n");
		for (Header h : method.getResponseHeaders()) {
			head.append(h.toExternalForm());
		}
		byte[] headBytes = head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
		Header type = method.getResponseHeader("Content-Type");
		String charset = null;
		if (type != null) {
			for (HeaderElement e : type.getElements()) {
				NameValuePair p = e.getParameterByName("charset");
				charset = p != null ? p.getValue() : charset;
			}
		}
		curi.getRecorder().record(headBytes, body, charset);
		curi.setFetchStatus(method.getStatusCode());
		curi.setContentType(type == null ? null : type.getValue());
		curi.setContentLength(body.length);
		curi.setContentSize(headBytes.length + body.length);
		curi.setHttpMethod(method);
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
	 * @return the fetch's socket timeout in seconds: the job's {@link #TIMEOUT_SECONDS}
	 */
	protected int getTimeout(ProcessorURI uri) {
		return uri.get(this, TIMEOUT_SECONDS);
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
