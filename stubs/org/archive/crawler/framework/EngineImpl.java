/*
 * Stand-in for Heritrix 2.0's EngineImpl (served by no registry): keeps the job directories and
 * runs jobs. The directory work is real; launching and running jobs is written with the crawl
 * runtime.
 */
package org.archive.crawler.framework;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

import org.archive.util.FileUtils;

/**
 * The crawl engine. Job directories live in the configured jobs directory and are named by a
 * {@link JobStage} prefix plus the unique job name; all names passed in are relative to it.
 */
public class EngineImpl {

	private final EngineConfig config;
	private final File jobsDir;

	public EngineImpl(EngineConfig config) {
		this.config = config;
		this.jobsDir = new File(config.getJobsDirectory());
		this.jobsDir.mkdirs();
	}

	/**
	 * @return the configuration given at construction
	 */
	public EngineConfig getConfig() {
		return this.config;
	}

	/**
	 * Copies a job directory (e.g. a profile to a ready job).
	 *
	 * @throws IOException if the source is missing, the target exists or copying fails
	 */
	public void copy(String fromDir, String toDir) throws IOException {
		Path from = new File(this.jobsDir, fromDir).toPath();
		Path to = new File(this.jobsDir, toDir).toPath();
		if (!Files.isDirectory(from)) {
			throw new IOException("No job directory " + from);
		}
		if (Files.exists(to)) {
			throw new IOException("Job directory already exists: " + to);
		}
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
				}
			}
		}
	}

	/**
	 * Starts the job of the ready directory in the background and returns: creates its modules from
	 * the profile, gives each {@code initialTasks} with the job's Sheet (the controller first), loads
	 * seeds.txt and runs the crawl. At the end the directory is renamed to the
	 * {@link JobStage#COMPLETED} prefix.
	 */
	public void launchJob(String readyDirName) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * @param uniqueJobName the job's name without prefix
	 * @return true once the job has ended and its directory carries the COMPLETED prefix
	 */
	public boolean isCompleted(String uniqueJobName) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * @return the names of the directories in the jobs directory, prefixes included, sorted
	 */
	public String[] listJobs() {
		String[] names = this.jobsDir.list((dir, name) -> new File(dir, name).isDirectory());
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		return names;
	}

	/**
	 * Deletes a job directory and everything in it.
	 */
	public void deleteJob(String jobDirName) {
		File dir = new File(this.jobsDir, jobDirName);
		if (!FileUtils.deleteDir(dir)) {
			throw new IllegalStateException("Failed to delete job directory " + dir);
		}
	}

	/**
	 * Releases what the engine still holds for a completed job's settings.
	 */
	public void closeSheetManagerStub(String completedDirName) {
		throw new UnsupportedOperationException("not yet written");
	}
}
