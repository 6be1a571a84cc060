package com.bradato.siteharvester.crawler.heritrix;

import com.bradato.bus.Resources;
import com.bradato.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.archive.crawler.framework.EngineConfig;
import org.archive.crawler.framework.EngineImpl;

/**
 * A little trick to ensure that only one EngineImpl is created in a JVM.
 */
public final class HeritrixEngine {
    /**
     * Eagerly created during class initialization, so the first use copies templates and builds
     * the engine.
     */
    private static final HeritrixEngine INSTANCE = new HeritrixEngine();
    /**
     * Static and synchronized: job names map to crawlers across all concurrent crawls.
     */
    private static Map<String, HeritrixCrawler> crawls = Collections.synchronizedMap(new HashMap<String, HeritrixCrawler>());

    private EngineImpl engine;
    private File jobDir;

    /**
     * Get the singleton instance.
     * @return the singleton.
     */
    public static HeritrixEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Create the engine.
     */
    private HeritrixEngine() {
        EngineConfig config = new EngineConfig();
        File dataDir = Resources.getDataDirectory();

        // All jobs live under the data directory in "siteharvester".
        jobDir = new File(dataDir, "siteharvester");
        config.setJobsDirectory(jobDir.getAbsolutePath());

        // copy the job templates into the job directory, replacing any old copies
        File templateDir = Resources.getConfigResource("job-templates");

        File[] files = templateDir.listFiles();
        // listFiles returns null when the template directory is missing or not a directory; then
        // nothing is copied.
        if (files != null) {
        
            for (File sub : files) {
                File copy = new File(jobDir, sub.getName());
                try {
                    // Deleting first means files dropped from a template do not survive from an
                    // earlier copy.
                    if (copy.exists()) {
                        FileUtils.deleteDirectoryOrFile(copy);
                    }
                    FileUtils.copyDirectory(sub, copy);
                } catch (IOException ex) {
                    // Thrown during class initialization, this becomes
                    // ExceptionInInitializerError, and later uses of the class fail.
                    throw new RuntimeException("Failed to copy job templates.", ex);
                }
            }
        }

        // Created after the copy so the engine sees the current templates.
        engine = new EngineImpl(config);
    }

    /**
     * Return the engine.
     * @return the engine
     */
    public EngineImpl getEngine() {
        return engine;
    }

    /**
     * Get the directory where jobs live.
     * @return The job directory.
     */
    public File getJobDir() {
        return jobDir;
    }

    /**
     * Register a new crawler.
     * @param jobName The name of the job.
     * @param crawler The crawler instance
     */
    public void addCrawler(String jobName, HeritrixCrawler crawler) {
        crawls.put(jobName, crawler);
    }

    /**
     * Remove a crawler - this should be called when it is complete.
     * @param jobName The name of the job.
     */
    public void removeCrawler(String jobName) {
        crawls.remove(jobName);
    }

    /**
     * Get the crawler for a given job name.
     * @param jobName The job name.
     * @return The crawler implementation for the job.  
     */
    public HeritrixCrawler getCrawler(String jobName) {
        HeritrixCrawler crawler = crawls.get(jobName);
        // Unknown or already removed jobs fail loudly instead of returning null.
        if (crawler == null) {
            throw new RuntimeException("Job " + jobName + " not found");
        }
        return crawler;
    }
}
