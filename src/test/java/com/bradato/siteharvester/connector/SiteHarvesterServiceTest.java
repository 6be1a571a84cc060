/*
 * Checks that SiteHarvesterService, once afterPropertiesSet starts it, deletes an expired
 * completed job directory. This holds even though the job's finished.txt is empty and cannot be
 * parsed, so the start time in the directory name is used instead.
 */
package com.bradato.siteharvester.connector;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

import com.bradato.siteharvester.crawler.heritrix.CrawlJobFixture;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;

/**
 * The job cleanup as the host starts it: the service's scheduled run over the engine's job directories.
 */
public class SiteHarvesterServiceTest {

	@Test
	public void anUnparsableFinishedFileFallsBackToTheStartTimeAndTheExpiredJobIsDeleted() throws Exception {
		CrawlJobFixture.useTemporaryDirectories();
		File job = new File(HeritrixEngine.getInstance().getJobDir(), "completed-cleanup-test-20200101000000000");
		job.mkdirs();
		new File(job, "finished.txt").createNewFile();

		SiteHarvesterService service = new SiteHarvesterService();
		service.setKeepStatistics(30);
		service.setInitialDelay(0);
		service.afterPropertiesSet();
		// Polls every 50 ms, for about five seconds at most, while the cleanup runs in the
		// background.
		for (int i = 0; i < 100 && job.exists(); i++) {
			Thread.sleep(50);
		}
		assertFalse(job.exists());
	}
}
