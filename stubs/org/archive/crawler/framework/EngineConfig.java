/*
 * Stand-in for Heritrix 2.0's EngineConfig (served by no registry): where the engine keeps its
 * job directories.
 */
package org.archive.crawler.framework;

/**
 * The engine's configuration.
 */
public class EngineConfig {

	private String jobsDirectory;

	/**
	 * @return the absolute path of the directory holding the job directories
	 */
	public String getJobsDirectory() {
		return this.jobsDirectory;
	}

	public void setJobsDirectory(String jobsDirectory) {
		this.jobsDirectory = jobsDirectory;
	}
}
