package com.bradato.siteharvester;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.bradato.app.Bradato;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.connector.AbstractScanner;
import com.bradato.connector.DirectMessagePublisher;
import com.bradato.crawlerstore.store.FileCrawlerStore;
import com.bradato.model.BradatoException;
import com.bradato.shared.siteharvester.exposedapi.SiteHarvesterApiImpl;
import com.bradato.siteharvester.connector.SiteHarvesterScanner;
import com.bradato.siteharvester.crawler.heritrix.CrawlJobFixture;

/**
 * The host's part for tests: its context holds the crawler store ("crawlerStore") and the
 * SiteHarvesterApiImpl bean, refreshed once per JVM; {@link #run} joins a connector to the host as
 * the start does and returns the lines it fed.
 */
public final class HostFixture {

	private HostFixture() {
	}

	/**
	 * @return the host's context, set up on first use
	 */
	public static synchronized PsbApplicationContext context() {
		CrawlJobFixture.useTemporaryDirectories();
		PsbApplicationContext context = Bradato.getInstance().getConfiguration().getApplicationContext();
		if (!context.isActive()) {
			context.registerBean("crawlerStore", FileCrawlerStore.class);
			context.registerBean("siteHarvesterApi", SiteHarvesterApiImpl.class);
			context.refresh();
		}
		return context;
	}

	/**
	 * Gives the connector its name and a publisher (at most maxDocs documents when positive),
	 * validates and starts it.
	 *
	 * @return the lines the publisher printed
	 */
	public static List<String> run(AbstractScanner scanner, String name, int maxDocs) throws BradatoException {
		context();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DirectMessagePublisher publisher = new DirectMessagePublisher(new File(System.getProperty("bradato.data.dir"), "content"),
				new PrintStream(out, true));
		publisher.setMaxDocuments(maxDocs);
		scanner.setConnectorName(name);
		scanner.setMessagePublisher(publisher);
		try {
			scanner.validateAndStart();
		} finally {
			System.out.print(out.toString());
		}
		return Arrays.stream(out.toString(StandardCharsets.UTF_8).split("\n")).filter(l -> !l.isEmpty()).collect(Collectors.toList());
	}

	/**
	 * @return a site crawl seeded with the path of the site, with small politeness delays
	 */
	public static SiteHarvesterScanner siteScanner(LoopbackSite site, String seedPath) {
		SiteHarvesterScanner scanner = new SiteHarvesterScanner();
		scanner.setSeeds(Arrays.asList(site.url(seedPath)));
		scanner.setMinDelayPerPagePerHost(10);
		scanner.setMaxDelayPerPagePerHost(50);
		return scanner;
	}

	/**
	 * @return the ids of the documents printed in the mode, sorted
	 */
	public static List<String> fed(List<String> lines, String mode) {
		return lines.stream().filter(l -> l.contains(" mode=" + mode + " ")).map(l -> l.split(" ")[1]).sorted().collect(Collectors.toList());
	}
}
