/*
 * Exercises JavaScript crawling in two ways. A full crawl with processJavaScript on checks which
 * script-made links are fed and which execution mode each fed line reports. Direct calls to
 * HtmlUnitBrowserExecutor.execute on LoopbackSite pages check click handlers and javascript: URLs,
 * a slow response within the fetch timeout, a redirected XMLHttpRequest and the page-size limit.
 * Each check reads the links in the returned PageInfo or the site's request log.
 */
package com.bradato.siteharvester.jscrawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;

import com.bradato.siteharvester.HostFixture;
import com.bradato.siteharvester.LoopbackSite;
import com.bradato.siteharvester.connector.SiteHarvesterScanner;

/**
 * JavaScript crawling: the site crawl with processJavaScript on, and HtmlUnitBrowserExecutor as
 * BradatoFetchHttp calls it for click handlers, pseudo-URLs and the file-size limit.
 */
public class JavaScriptCrawlTest {

	/**
	 * Makes links three ways: document.write in an external script, document.write inline, and an
	 * anchor added to the DOM. skip.js writes one more link, which the crawl test excludes.
	 */
	private static final String SCRIPTED = "<html><head><script src='/links.js'></script><script src='/skip.js'></script></head><body>"
			+ "<script>document.write(\"<a href='/written.html'>w</a>\");</script><div id='d'></div>"
			+ "<script>var a = document.createElement('a'); a.href = '/dom.html'; a.appendChild(document.createTextNode('d'));"
			+ " document.getElementById('d').appendChild(a);</script></body></html>";

	@Test
	public void crawlFindsScriptWrittenLinksSkipsExcludedScriptsAndFallsBackToStaticOnExcludedPages() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			site.page("/", SCRIPTED.replace("</body>", "<a href='/nojs/'>n</a></body>"));
			site.page("/links.js", "text/javascript", "document.write(\"<a href='/external.html'>e</a>\");");
			site.page("/skip.js", "text/javascript", "document.write(\"<a href='/skipped.html'>s</a>\");");
			site.page("/nojs/", "<html><body><script>document.write(\"<a href='/nojs/written.html'>w</a>\");</script></body></html>");
			for (String page : new String[] { "/written.html", "/dom.html", "/external.html", "/skipped.html", "/nojs/written.html" }) {
				site.page(page, "<html><body>page</body></html>");
			}
			SiteHarvesterScanner scanner = HostFixture.siteScanner(site, "/");
			scanner.setProcessJavaScript(true);
			scanner.setScriptExcludePatterns(Arrays.asList(".*/skip\\.js"));
			scanner.setProcessJavaScriptExcludePatterns(Arrays.asList(".*/nojs/.*"));

			List<String> fed = HostFixture.run(scanner, "javascript-crawl-test", 0).stream()
					.filter(l -> l.contains(" mode=FULL ")).collect(Collectors.toList());
			// Fed lines read FEED and then the URL, so the second space-separated word is the URL.
			List<String> urls = fed.stream().map(l -> l.split(" ")[1]).sorted().collect(Collectors.toList());
			// /skipped.html is missing because skip.js is never fetched. /nojs/written.html is
			// missing because the excluded /nojs/ page is processed statically, so its
			// document.write never runs; that page alone reports http.execution=static.
			assertEquals(Arrays.asList(site.url("/"), site.url("/dom.html"), site.url("/external.html"), site.url("/nojs/"),
					site.url("/written.html")), urls);
			for (String line : fed) {
				assertTrue(line, line.contains(line.startsWith("FEED " + site.url("/nojs/") + " ") ? " http.execution=static" : " http.execution=javascript"));
			}
			assertFalse(site.requests().contains("/skip.js"));
		}
	}

	@Test
	public void clickHandlersAndPseudoUrlsYieldTheirTargetsWithoutFetchingThem() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			site.page("/", "<html><head><script>function go(u) { location.href = u; }</script></head><body>"
					+ "<a href='/tracked.html' onclick='this.href = \"/followed.html\"'>t</a>"
					+ "<a href=\"javascript:go('/pseudo.html')\">p</a>"
					+ "<span onclick=\"location.href = '/clicked.html'\">c</span>"
					+ "<div onclick=\"window.open('/opened.html')\">o</div></body></html>");
			HtmlUnitBrowserExecutor executor = new HtmlUnitBrowserExecutor();
			executor.setCrawlClickHandlers(true);
			executor.setCrawlPseudoUrls(true);

			BrowserExecutor.PageInfo info = executor.execute(new DefaultHttpClient(), site.url("/"), null);
			List<String> links = info.getLinks().stream().map(BrowserExecutor.LinkInfo::getAnchorLink).collect(Collectors.toList());
			// Links come in document order. The anchor whose onclick rewrites its href yields
			// /followed.html rather than /tracked.html, the javascript: link yields the argument
			// passed to go, and the span and div handlers yield the location and window.open
			// targets.
			assertEquals(Arrays.asList(site.url("/followed.html"), site.url("/pseudo.html"), site.url("/clicked.html"),
					site.url("/opened.html")), links);
			// Only / is requested, so none of the targets is fetched while the handlers run.
			assertEquals(Arrays.asList("/"), site.requests());
		}
	}

	@Test
	public void pageSlowerThanASecondRendersWithinTheFetchTimeout() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			site.handle("/slow.html", ex -> {
				try {
					// Holds the response for 1.5 s, longer than one second but within the
					// five-second fetch timeout; the interrupt flag is restored if the sleep is
					// cut short.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return "<html><body><script>document.write(\"<a href='/written.html'>w</a>\");</script></body></html>";
			});
			HtmlUnitBrowserExecutor executor = new HtmlUnitBrowserExecutor();
			// in seconds, as BradatoFetchHttp sets it from the crawl configuration
			executor.setFetchTimeout(5);

			BrowserExecutor.PageInfo info = executor.execute(new DefaultHttpClient(), site.url("/slow.html"), null);
			assertEquals(Arrays.asList(site.url("/written.html")),
					info.getLinks().stream().map(BrowserExecutor.LinkInfo::getAnchorLink).collect(Collectors.toList()));
		}
	}

	@Test
	public void scriptRequestRedirectedToARelativeLocationWithAQueryIsFollowed() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			site.page("/", "<html><body><script>var x = new XMLHttpRequest(); x.open('GET', '/dir/start', false);"
					+ " x.setRequestHeader('Bradato-JavaScript', '1'); x.send();"
					+ " document.write(\"<a href='\" + x.responseText + \"'>r</a>\");</script></body></html>");
			// The Location next?x=1 is relative and resolves against /dir/start to /dir/next?x=1.
			// The handler answers /found.html only when that query arrives intact, and the script
			// writes the response text as the link's href.
			site.redirect("/dir/start", "next?x=1");
			site.handle("/dir/next", ex -> "x=1".equals(ex.getRequestURI().getQuery()) ? "/found.html" : null);

			BrowserExecutor.PageInfo info = new HtmlUnitBrowserExecutor().execute(new DefaultHttpClient(), site.url("/"), null);
			assertEquals(Arrays.asList(site.url("/found.html")),
					info.getLinks().stream().map(BrowserExecutor.LinkInfo::getAnchorLink).collect(Collectors.toList()));
		}
	}

	@Test
	public void pageOverTheMaximumFileSizeFailsWith10008() throws Exception {
		try (LoopbackSite site = new LoopbackSite()) {
			// The page is 2026 characters against a limit of 1000, so execute throws
			// FileSizeLimitExceededException instead of returning a PageInfo, with the error code
			// 10008.
			site.page("/big.html", "<html><body>" + "x".repeat(2000) + "</body></html>");
			HtmlUnitBrowserExecutor executor = new HtmlUnitBrowserExecutor();
			executor.setHtmlMaxFileSize(1000);
			try {
				executor.execute(new DefaultHttpClient(), site.url("/big.html"), null);
				fail("a page over the limit was rendered");
			} catch (BrowserExecutor.FileSizeLimitExceededException e) {
				assertEquals(10008, e.getErrorCode());
			}
		}
	}
}
