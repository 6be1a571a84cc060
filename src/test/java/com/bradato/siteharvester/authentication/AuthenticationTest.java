/*
 * Drives real connectors against LoopbackSite pages guarded by Basic authentication or a login
 * form, and checks through HostFixture.run and fed which URLs were fed in FULL mode. Small helpers
 * build the authentication settings, capture log4j output while a task runs so failure messages
 * can be asserted, and read a POSTed form body. Several tests pair a run without working
 * credentials with a run that has them, each under its own connector name so the runs stay apart.
 */
package com.bradato.siteharvester.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.bradato.siteharvester.HostFixture.fed;
import static com.bradato.siteharvester.HostFixture.siteScanner;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.archive.modules.credential.BasicOrDigestMethod;
import org.archive.net.UURIFactory;
import org.junit.Test;

import com.bradato.model.BradatoException;
import com.bradato.siteharvester.HostFixture;
import com.bradato.siteharvester.LoopbackSite;
import com.bradato.siteharvester.authentication.credential.CustomFormBasedMethod;
import com.bradato.siteharvester.connector.AuthenticationList;
import com.bradato.siteharvester.connector.SiteHarvesterScanner;
import com.bradato.siteharvester.rss.connector.RssFeedScanner;
import com.sun.net.httpserver.HttpExchange;

/**
 * Site crawls behind HTTP Basic authentication (with and without JavaScript rendering) and behind a
 * login form, and the RSS connector behind Basic authentication, through the connectors' start().
 */
public class AuthenticationTest {

	/**
	 * Object varargs let Basic and form methods share one list; ProxyTest reuses this for
	 * setProxyAuthenticationMethods as well.
	 */
	static AuthenticationList list(Object... methods) {
		AuthenticationList list = new AuthenticationList();
		list.setMethods(Arrays.asList(methods));
		return list;
	}

	/**
	 * The host, port and realm scope the credentials, so the realm passed must be the one the
	 * server's challenge names, "secret" for basicPage.
	 */
	static BasicOrDigestMethod basic(String host, int port, String realm, String login, String password) {
		BasicOrDigestMethod method = new BasicOrDigestMethod();
		method.setHost(host);
		method.setPort(port);
		method.setRealm(realm);
		method.setLogin(login);
		method.setPassword(password);
		return method;
	}

	/** Runs the task while collecting every log message. */
	static String logOf(Task task) throws Exception {
		StringWriter log = new StringWriter();
		// The %m%n layout writes only each message and a newline, so tests can search for message
		// text without timestamps or levels.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getRootLogger().addAppender(appender);
		// The appender sits on the root logger, so messages from every logger reach it; the
		// finally removes it even when the task fails, so it never collects for later tests.
		try {
			task.run();
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		return log.toString();
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so tasks can call HostFixture.run and
	 * assertions directly.
	 */
	interface Task {
		void run() throws Exception;
	}

	/** Serves the page only to requests carrying Basic u:p, else a 401 challenge for realm "secret". */
	static void basicPage(LoopbackSite site, String path, String html) {
		site.handle(path, ex -> {
			// The whole header is compared to one exact value, so a missing header, another scheme
			// or other credentials all get the challenge.
			if (!"Basic dTpw".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"secret\"");
				// LoopbackSite turns this ":401" body into status 401 with an empty body.
				return ":401";
			}
			// Paths ending in .xml are served as RSS so the feed test's document is read as a
			// feed; every other path is HTML.
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "application/rss+xml" : "text/html; charset=UTF-8");
			return html;
		});
	}

	@Test
	public void basicAuthenticationFeedsProtectedPagesOnlyWithCredentials() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			basicPage(site, "/", "<html><body><a href='/a.html'>A</a></body></html>");
			basicPage(site, "/a.html", "<html><body>a</body></html>");

			SiteHarvesterScanner without = siteScanner(site, "/");
			// Without credentials every page answers 401, so nothing is fed, and the crawl log
			// must name the seed URL as lacking credentials.
			String log = logOf(() -> assertEquals(Collections.emptyList(), fed(HostFixture.run(without, "auth-basic-none", 0), "FULL")));
			assertTrue(log, log.contains("BASIC or DIGEST credentials required but not found for URI " + site.url("/")));

			SiteHarvesterScanner with = siteScanner(site, "/");
			// The port comes from the site URL because LoopbackSite binds a free port chosen at
			// start.
			with.setAuthenticationMethods(list(basic("127.0.0.1", URI.create(site.url("/")).getPort(), "secret", "u", "p")));
			// fed sorts the ids, so the expected list is written in sorted order.
			assertEquals(Arrays.asList(site.url("/"), site.url("/a.html")), fed(HostFixture.run(with, "auth-basic", 0), "FULL"));
		}
	}

	@Test
	public void basicAuthenticationReachesTheJavaScriptClient() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			// The only link to /c.html is written by the script, so it is found only when the
			// JavaScript client gets past the authentication too.
			basicPage(site, "/", "<html><body><script>document.write('<a href=\"/c.html\">c</a>')</script></body></html>");
			basicPage(site, "/c.html", "<html><body>c</body></html>");
			SiteHarvesterScanner scanner = siteScanner(site, "/");
			// With JavaScript processing on, the page is also handled by the JavaScript client,
			// which must send the credentials too to see the written link.
			scanner.setProcessJavaScript(true);
			scanner.setAuthenticationMethods(list(basic("127.0.0.1", URI.create(site.url("/")).getPort(), "secret", "u", "p")));
			assertEquals(Arrays.asList(site.url("/"), site.url("/c.html")), fed(HostFixture.run(scanner, "auth-basic-js", 0), "FULL"));
		}
	}

	@Test
	public void formLoginRunsOnceAndKeepsTheSessionCookieAndAFailedLoginFeedsNothing() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			// A wrong form gets a 200 page rather than the redirect, so the failure shows up only
			// as the missing session cookie on the members pages.
			site.handle("/login", ex -> {
				String form = body(ex);
				if (!form.equals("user=u&pass=p")) {
					return "<html>login failed</html>";
				}
				// Two cookies, PREF first: the members handler reads only the first Cookie header,
				// so it passes only when both cookies arrive together in one header.
				ex.getResponseHeaders().add("Set-Cookie", "PREF=x; Path=/");
				ex.getResponseHeaders().add("Set-Cookie", "SID=ok; Path=/");
				// Setting Location and returning null makes LoopbackSite answer 302 to /members/.
				ex.getResponseHeaders().set("Location", "/members/");
				return null;
			});
			for (String path : new String[] { "/members/", "/members/x.html" }) {
				site.handle(path, ex -> {
					// Like many sites, reads the one Cookie header a user agent sends.
					String cookie = ex.getRequestHeaders().getFirst("Cookie");
					ex.getResponseHeaders().set("Content-Type", "text/html");
					return cookie != null && cookie.contains("SID=ok") ? "<html><body><a href='/members/x.html'>x</a></body></html>" : ":403";
				});
			}

			// The seed lies inside the protected area, and form's regex marks /members/ URLs as
			// needing a login, so the crawl must log in before its first fetch succeeds.
			SiteHarvesterScanner scanner = siteScanner(site, "/members/");
			scanner.setAuthenticationMethods(list(form(site, "p")));
			assertEquals(Arrays.asList(site.url("/members/"), site.url("/members/x.html")), fed(HostFixture.run(scanner, "auth-form", 0), "FULL"));
			// requests() records each URI with its query, so an exact "/login" count of one shows
			// the form was posted once for the whole crawl, not once per page.
			assertEquals(1, site.requests().stream().filter("/login"::equals).count());

			SiteHarvesterScanner failing = siteScanner(site, "/members/");
			failing.setAuthenticationMethods(list(form(site, "wrong")));
			String log = logOf(() -> assertEquals(Collections.emptyList(), fed(HostFixture.run(failing, "auth-form-failed", 0), "FULL")));
			assertTrue(log, log.contains("on " + site.url("/login") + " - the login may have failed"));
		}
	}

	@Test
	public void repeatedFormLoginsReleaseTheRedirectsConnection() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			site.handle("/login", ex -> {
				ex.getResponseHeaders().add("Set-Cookie", "SID=ok; Path=/");
				ex.getResponseHeaders().set("Location", "/members/");
				return null;
			});
			site.page("/members/", "<html><body>members</body></html>");
			// two connections: the form request's and the redirect's
			MultiThreadedHttpConnectionManager manager = new MultiThreadedHttpConnectionManager();
			// With two connections per host and the 2000 ms wait below, a login that kept either
			// of its connections would leave later iterations waiting for a free one until the
			// timeout.
			manager.getParams().setDefaultMaxConnectionsPerHost(2);
			HttpClient http = new HttpClient(manager);
			http.getParams().setConnectionManagerTimeout(2000);
			CustomFormBasedMethod login = form(site, "p");
			for (int i = 0; i < 3; i++) {
				// Calls the form method's executor directly, three times on the same client,
				// outside any crawl.
				login.getAuthenticationExecutor().execute(UURIFactory.getInstance(site.url("/members/")), login, http);
			}
			// Each login follows the 302 to /members/, so three fetches there show that all three
			// logins completed.
			assertEquals(3, site.requests().stream().filter("/members/"::equals).count());
		}
	}

	/**
	 * Builds a POST login to /login with the items user=u and pass set to the given password.
	 */
	static CustomFormBasedMethod form(LoopbackSite site, String password) {
		CustomFormBasedMethod form = new CustomFormBasedMethod();
		form.setFormAuthUri(site.url("/login"));
		form.setFormAuthMethod("POST");
		form.setFormItems(Map.of("user", "u"));
		form.getFormItems().put("pass", password);
		form.setNeedToLoginRegex(".*/members/.*");
		form.setTimeout(1800);
		return form;
	}

	static String body(HttpExchange ex) {
		try {
			// readAllBytes consumes the request body, so it can be read only once per exchange.
			return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// The handler is a Function, which cannot throw IOException, so the failure is
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void rssFeedAndEntryPagesBehindBasicAuthentication() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			// The feed and its entry page both sit behind Basic authentication, so reading the
			// feed and fetching the entry each need the credentials.
			basicPage(site, "/feed.xml", "<?xml version='1.0'?><rss version='2.0'><channel><title>F</title><link>" + site.url("/")
					+ "</link><description>f</description><item><title>E</title><link>" + site.url("/e.html")
					+ "</link><description>d</description></item></channel></rss>");
			basicPage(site, "/e.html", "<html><head><title>E</title></head><body>entry</body></html>");

			RssFeedScanner rss = new RssFeedScanner();
			rss.setSeeds(Arrays.asList(site.url("/feed.xml")));
			rss.setuseAuthenticationRssFeed(true);
			rss.setuseAuthenticationRssFeedEntry(true);
			rss.setAuthenticationMethods(list(basic("127.0.0.1", -1, "secret", "u", "p")));
			// Only the entry page is fed, not the feed URL itself.
			assertEquals(Arrays.asList(site.url("/e.html")), fed(HostFixture.run(rss, "auth-rss", 0), "FULL"));

			RssFeedScanner noMethod = new RssFeedScanner();
			noMethod.setSeeds(Arrays.asList(site.url("/feed.xml")));
			noMethod.setuseAuthenticationRssFeedEntry(true);
			// Starting with the entry flag on but no authentication methods must throw a
			// BradatoException naming the missing authentication information.
			try {
				HostFixture.run(noMethod, "auth-rss-none", 0);
				fail("started without authentication methods");
			} catch (BradatoException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("No authentication information can be found."));
			}
		}
	}
}
