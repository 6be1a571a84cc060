package com.bradato.siteharvester.htmlunit;

import com.bradato.siteharvester.jscrawler.BrowserExecutor;
import com.bradato.util.BradatoLogger;
import com.gargoylesoftware.htmlunit.DownloadedContent;
import com.gargoylesoftware.htmlunit.HttpWebConnection;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.WebResponseData;
import com.gargoylesoftware.htmlunit.util.NameValuePair;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionReleaseTrigger;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.cookie.BrowserCompatSpecFactory;

/**
 * HtmlUnit web connection that remembers the requested URL, skips the requests a download
 * interceptor names and limits the size of every downloaded response body.
 */
public class BradatoHttpWebConnection extends HttpWebConnection {

	private static final BradatoLogger log = BradatoLogger.getLogger(BradatoHttpWebConnection.class);

	/** The cookie policy HtmlUnit sets on every request; it registers the spec only on its own client. */
	private static final String HTMLUNIT_COOKIE_POLICY = "mine";

	/** Largest accepted response body in bytes, shared by all connections. */
	private static volatile long maxFilesize = BrowserExecutor.MAX_FILE_SIZE;

	private String requestUrl;

	private IDownloadInterceptor scriptInterceptor;

	private final WebClient webClient;

	public BradatoHttpWebConnection(WebClient webClient) {
		super(webClient);
		this.webClient = webClient;
	}

	/**
	 * Sets the largest response body, in bytes, that any connection downloads; a larger one fails
	 * with an IOException whose message contains "Max".
	 */
	public static void setMaxFilesize(long maxFilesize) {
		BradatoHttpWebConnection.maxFilesize = maxFilesize;
	}

	/**
	 * @return the URL of the current (latest) request
	 */
	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * @param requestUrl the URL of the current request
	 */
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	/**
	 * Sets the interceptor asked before each request; a request it names is not downloaded.
	 */
	public void setScriptInterceptor(IDownloadInterceptor scriptInterceptor) {
		this.scriptInterceptor = scriptInterceptor;
	}

	/**
	 * Remembers the request URL, answers an intercepted request with an empty 200 response, and
	 * otherwise makes sure the client knows HtmlUnit's cookie policy and keeps its own credentials
	 * (HtmlUnit puts the web client's credentials provider on the client) before fetching.
	 */
	@Override
	public WebResponse getResponse(WebRequest request) throws IOException {
		setRequestUrl(request.getUrl().toString());
		if (scriptInterceptor != null) {
			String match = scriptInterceptor.shouldIntercept(request);
			if (match != null) {
				log.debug("URL[%s] not downloaded, it matches %s", getRequestUrl(), match);
				WebResponseData data = new WebResponseData(new byte[0], 200, "OK", new ArrayList<NameValuePair>());
				return new WebResponse(data, request, 0);
			}
		}
		AbstractHttpClient client = getHttpClient();
		if (client != null) {
			CookieSpecRegistry specs = client.getCookieSpecs();
			if (!specs.getSpecNames().contains(HTMLUNIT_COOKIE_POLICY)) {
				specs.register(HTMLUNIT_COOKIE_POLICY, new BrowserCompatSpecFactory());
			}
			webClient.setCredentialsProvider(client.getCredentialsProvider());
		}
		return super.getResponse(request);
	}

	/**
	 * Downloads the body like HtmlUnit does, but aborts the request and throws an IOException once
	 * the body (by Content-Length or by the bytes read) is larger than the maximum file size.
	 */
	@Override
	protected DownloadedContent downloadResponseBody(HttpResponse httpResponse) throws IOException {
		final HttpEntity entity = httpResponse.getEntity();
		if (entity == null) {
			return super.downloadResponseBody(httpResponse);
		}
		final long limit = maxFilesize;
		if (entity.getContentLength() > limit) {
			abort(entity, null);
			throw maxExceeded(limit);
		}
		final InputStream content = entity.getContent();
		if (content == null) {
			return super.downloadResponseBody(httpResponse);
		}
		return downloadContent(new FilterInputStream(content) {
			private long count;

			@Override
			public int read() throws IOException {
				int b = super.read();
				if (b >= 0) {
					counted(1);
				}
				return b;
			}

			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException {
				int n = super.read(buffer, offset, length);
				if (n > 0) {
					counted(n);
				}
				return n;
			}

			private void counted(int n) throws IOException {
				count += n;
				if (count > limit) {
					abort(entity, in);
					throw maxExceeded(limit);
				}
			}
		});
	}

	/** Closes the connection without reading the rest of the body. */
	private static void abort(HttpEntity entity, InputStream content) throws IOException {
		if (content instanceof ConnectionReleaseTrigger) {
			((ConnectionReleaseTrigger) content).abortConnection();
		} else if (entity instanceof ConnectionReleaseTrigger) {
			((ConnectionReleaseTrigger) entity).abortConnection();
		}
	}

	private IOException maxExceeded(long limit) {
		log.debug("URL[%s] response body exceeds the maximum file size of %s bytes", getRequestUrl(), limit);
		return new IOException("Max file size of " + limit + " bytes exceeded: " + getRequestUrl());
	}
}
