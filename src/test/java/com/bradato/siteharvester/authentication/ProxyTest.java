/*
 * Runs site crawls with SiteHarvesterScanner's proxy settings. One test runs a small HttpServer
 * proxy that demands Basic credentials and relays each request to the origin with
 * HttpURLConnection, then checks that the site's pages were fed and passed through it. The other
 * points the proxy at a port that was just freed, and checks that the crawl stops with a log
 * message and that the site sees no request.
 */
package com.bradato.siteharvester.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.bradato.siteharvester.HostFixture;
import com.bradato.siteharvester.LoopbackSite;
import com.bradato.siteharvester.connector.SiteHarvesterScanner;
import com.sun.net.httpserver.HttpServer;

/**
 * Site crawls through an HTTP proxy on 127.0.0.1 that asks for credentials, and with a proxy port
 * where nothing listens.
 */
public class ProxyTest {

	@Test
	public void crawlGoesThroughTheProxyWithItsCredentials() throws Exception {
		// A thread-safe list because the server's handler thread adds to it while the test thread
		// reads it.
		List<String> proxied = new CopyOnWriteArrayList<>();
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Forwards absolute-URI GETs carrying Basic pu:pp and answers 407 to any other.
		proxy.createContext("/", ex -> {
			if (!"Basic cHU6cHA=".equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
				ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
				// -1 tells sendResponseHeaders there is no response body.
				ex.sendResponseHeaders(407, -1);
				ex.close();
				return;
			}
			proxied.add(ex.getRequestURI().toString());
			// A proxied request line carries an absolute URI, so getRequestURI gives the full
			// origin URL; NO_PROXY keeps this relay from going through any system proxy.
			HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
			int status = c.getResponseCode();
			if (c.getContentType() != null) {
				ex.getResponseHeaders().set("Content-Type", c.getContentType());
			}
			// getInputStream throws for error statuses, so those read getErrorStream instead,
			// which may be null and then yields an empty body.
			try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
				byte[] body = in == null ? new byte[0] : in.readAllBytes();
				// An empty body is sent as -1, no body, because 0 would mean a chunked body.
				ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		});
		proxy.start();
		try (LoopbackSite site = new LoopbackSite()) {
			site.page("/", "<html><body><a href='/a.html'>A</a></body></html>");
			site.page("/a.html", "<html><body>a</body></html>");
			int proxyPort = proxy.getAddress().getPort();
			SiteHarvesterScanner scanner = HostFixture.siteScanner(site, "/");
			scanner.setProxyHost("127.0.0.1");
			scanner.setProxyPort(proxyPort);
			// The realm "proxy" and the proxy's own port match the 407 challenge the proxy sends.
			scanner.setProxyAuthenticationMethods(AuthenticationTest.list(AuthenticationTest.basic("127.0.0.1", proxyPort, "proxy", "pu", "pp")));
			assertEquals(Arrays.asList(site.url("/"), site.url("/a.html")), HostFixture.fed(HostFixture.run(scanner, "proxy-auth", 0), "FULL"));
			// containsAll checks only the two pages, so other requests the crawl sends through the
			// proxy do not fail the test.
			assertTrue(proxied.toString(), proxied.containsAll(Arrays.asList(site.url("/"), site.url("/a.html"))));
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void proxyWhereNothingListensStopsTheCrawl() throws Exception {
		int deadPort;
		// Port 0 picks a free port, and closing the socket at once leaves a port where nothing
		// listens.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			deadPort = socket.getLocalPort();
		}
		try (LoopbackSite site = new LoopbackSite()) {
			site.page("/", "<html><body>home</body></html>");
			SiteHarvesterScanner scanner = HostFixture.siteScanner(site, "/");
			scanner.setProxyHost("127.0.0.1");
			scanner.setProxyPort(deadPort);
			String log = AuthenticationTest.logOf(() -> assertEquals(Collections.emptyList(), HostFixture.fed(HostFixture.run(scanner, "proxy-down", 0), "FULL")));
			assertTrue(log, log.contains("with a configured proxy of 127.0.0.1:" + deadPort + ".  Is the proxy misconfigured or down? - Stopping crawl proxy-down"));
			// The empty request log shows the crawl did not fall back to fetching the site
			// directly.
			assertEquals(Collections.emptyList(), site.requests());
		}
	}
}
