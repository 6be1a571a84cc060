package com.bradato.siteharvester.connector;

import com.bradato.model.error.PlatformError;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.archive.crawler.framework.JobStage;
import org.springframework.beans.factory.InitializingBean;

/**
 * A service used to hold the initialized instance of the {@link HeritrixEngine}, so that its jobs can be 
 * listed, and to periodically delete the statistics of expired finished jobs.
 */
public class SiteHarvesterService implements InitializingBean {

	/**
	 * Kept in seconds because the cleanup is scheduled with TimeUnit.SECONDS.
	 */
	private static final long FIVE_MINUTES_IN_SECONDS = 5 * 60;
	private static final long ONE_DAY_IN_SECONDS = 24 * 60 * 60;
	/**
	 * 86,400,000 ms. The long constants keep the day arithmetic from overflowing.
	 */
	private static final long ONE_DAY_IN_MILLISECONDS = ONE_DAY_IN_SECONDS * 1000;
	private static BradatoLogger log = BradatoLogger.getLogger(SiteHarvesterService.class);
	/**
	 * Measured in days.
	 */
	private long keepStatistics = 14;
	private long initialDelay = FIVE_MINUTES_IN_SECONDS;
	private long repeatDelay = ONE_DAY_IN_SECONDS;
	private transient HeritrixEngine engine;

	/**
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		log.debug("initializing Heritrix Engine for admin page viewing");
		// Must be set before the cleanup is scheduled, since every cleanup run lists jobs through
		// the engine.
		this.engine = HeritrixEngine.getInstance();
		log.debug("done initializing");
		
        ScheduledExecutorService pool = Executors.newScheduledThreadPool(1, new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName("SiteHarvester-Job-Cleanup");
				// Daemon, so this never-shut-down pool cannot keep the JVM alive.
				t.setDaemon(true);
				return t;
			}
		});
		
        // Fixed delay counts from the end of one run, so runs never overlap. By default the first
        // run is at 300 s and then every 86,400 s.
        pool.scheduleWithFixedDelay(new StatisticsCleanup(this), this.initialDelay, this.repeatDelay, TimeUnit.SECONDS);
	}

	public String[] getExistingJobs() {    	
		return this.engine.getEngine().listJobs();
	}
	
	public File getJobDir() {
		return this.engine.getJobDir();
	}

	/**
	 * @return the keepStatistics
	 */
	public long getKeepStatistics() {
		return this.keepStatistics;
	}

	/**
	 * Number of days the statistics of a finished (COMPLETED or STOPPED) crawl are kept before they are 
	 * deleted automatically. Defaults to 14; 0 deletes them at the next cleanup run.
	 *  
	 * @param keepStatistics the keepStatistics to set
	 */
	public void setKeepStatistics(long keepStatistics) {
		this.keepStatistics = keepStatistics;
	}

	/**
	 * Number of seconds after startup before the first automatic statistics cleanup runs. 
	 * The default is 300 which is five minutes.
	 * 
	 * @param initialDelay the initialDelay to set
	 */
	public void setInitialDelay(long initialDelay) {
		this.initialDelay = initialDelay;
	}

	/**
	 * @return the initialDelay
	 */
	public long getInitialDelay() {
		return initialDelay;
	}

	/**
	 * Number of seconds between the end of one statistics cleanup and the start of the next. 
	 * The default is 86,400 seconds which is exactly one day.
	 * 
	 * @param repeatDelay the repeatDelay to set
	 */
	public void setRepeatDelay(long repeatDelay) {
		this.repeatDelay = repeatDelay;
	}

	/**
	 * @return the repeatDelay
	 */
	public long getRepeatDelay() {
		return repeatDelay;
	}

	private static class StatisticsCleanup implements Runnable {
		private SiteHarvesterService service;
		
		
		public StatisticsCleanup(SiteHarvesterService service) {
			this.service = service;
		}


		@Override
		public void run() {
		   	File jobDir = this.service.getJobDir();
	    	String[] existingJobs = this.service.getExistingJobs();
			for(String job: existingJobs) {
				// Only completed or stopped jobs are considered. Jobs with other prefixes are
				// never deleted.
				if(job.startsWith(JobStage.COMPLETED.getPrefix()) || job.startsWith(JobStage.STOPPED.getPrefix())) {
					log.trace("Analyzing existing job: " + job);
					File fullDir = new File(jobDir, job);
			    	// Jobs whose directory is already gone are skipped.
			    	if (fullDir.exists()) {
			    		Date jobEnd = null;
				    	File endFile = new File(fullDir, "finished.txt");
				    	if(endFile.exists()) {
				    		try {
				    			// The file holds epoch milliseconds. trim strips a trailing
				    			// newline before parsing. An unreadable or unparsable file falls back
				    			// to the start time below.
				    			String dateAsLong = FileUtils.readFileToString(endFile);
				    			jobEnd = new Date(Long.parseLong(dateAsLong.trim()));
				    		} catch(IOException | NumberFormatException e) {
				    			log.warn(PlatformError.UNHANDLED_EXCEPTION, e,"error reading " + endFile);
				    		}
				    	}
				    	
				    	// Example: with no finished.txt and the default 14 days, a job's
				    	// statistics are kept until 15 days after it started.
				    	if(jobEnd == null) {
				    		//no end time recorded, so use the start date plus one day as the end date so that it
				    		//will survive for a while
				    		log.debug("Failed to get end time from finished.txt so using the start time (plus 1 day to be safe) for %s", job);
				    		jobEnd = JobStage.getStartDateFromUniqueJobName(job);
				    		jobEnd = new Date(jobEnd.getTime() + ONE_DAY_IN_MILLISECONDS);
				    	}
				    	
						if(isOldEnoughToDelete(jobEnd)) {
							try {
								log.info("Automatically deleting statistics for expired job %s", job);
								// Failures are logged per job so one undeletable directory does
								// not stop the rest.
								FileUtils.deleteDirectoryOrFile(fullDir);
							} catch(IOException e) {
								log.warn(PlatformError.UNHANDLED_EXCEPTION, e,"error deleting " + fullDir);
							}
						}
			    	}
				}		
			}
		}
		
		/**
		 * Example: keepStatistics 14 means deletion once jobEnd <= now - 1,209,600,000 ms. With 0,
		 * anything ended by now qualifies.
		 */
		private boolean isOldEnoughToDelete(Date date) {
			long now = System.currentTimeMillis();
			
			if(date.getTime() <= now - (this.service.getKeepStatistics() * ONE_DAY_IN_MILLISECONDS)) {
				return true; //the date plus the number of days to keep is less than or equal to now
			}
			
			return false;
		}
	}
}
