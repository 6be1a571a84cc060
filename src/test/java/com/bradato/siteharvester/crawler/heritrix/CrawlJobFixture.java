package com.bradato.siteharvester.crawler.heritrix;

import com.bradato.siteharvester.crawler.CrawlerConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.archive.settings.Sheet;
import org.archive.state.Key;

/**
 * Registers a crawler with the engine under a fresh job name, as HeritrixCrawler.crawl does, and
 * makes the Sheet that the job's modules get in initialTasks.
 */
public final class CrawlJobFixture {

	private static final AtomicInteger JOBS = new AtomicInteger();

	private CrawlJobFixture() {
	}

	/**
	 * Points bradato.data.dir at a temporary folder, removed at exit, and bradato.config.dir at the
	 * project's conf/ (the job templates); call before HeritrixEngine is first touched.
	 */
	public static synchronized void useTemporaryDirectories() {
		if (System.getProperty("bradato.data.dir") != null) {
			return;
		}
		try {
			File dir = Files.createTempDirectory("siteharvester-test").toFile();
			System.setProperty("bradato.data.dir", new File(dir, "data").getPath());
			System.setProperty("bradato.config.dir", new File("conf").getAbsolutePath());
			Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(dir)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return the Sheet of a new job whose crawler has the given configuration
	 */
	public static Sheet register(CrawlerConfig config, Map<Key<?>, ?> values) {
		useTemporaryDirectories();
		HeritrixCrawler crawler = new HeritrixCrawler();
		crawler.setConfiguration(config);
		String job = "test-job-" + JOBS.incrementAndGet();
		HeritrixEngine.getInstance().addCrawler(job, crawler);
		return new Sheet(job, values, Collections.emptyList());
	}

	public static Sheet register(CrawlerConfig config) {
		return register(config, Collections.<Key<?>, Object>emptyMap());
	}
}
