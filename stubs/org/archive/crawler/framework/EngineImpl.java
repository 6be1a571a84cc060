/*
 * Stand-in for Heritrix 2.0's EngineImpl (served by no registry): keeps the job directories and
 * runs jobs from the profile in their directory (profile.txt) and their seeds.txt.
 */
package org.archive.crawler.framework;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.httpclient.URIException;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.Processor;
import org.archive.modules.deciderules.DecideRule;
import org.archive.modules.deciderules.DecideRuleSequence;
import org.archive.net.UURIFactory;
import org.archive.settings.Sheet;
import org.archive.state.Initializable;
import org.archive.state.Key;
import org.archive.util.FileUtils;

/**
 * The crawl engine. Job directories live in the configured jobs directory and are named by a
 * {@link JobStage} prefix plus the unique job name; all names passed in are relative to it.
 * <p>
 * A job directory holds {@value #PROFILE}: one module per line, {@code <role> <class name>}, blank
 * lines and {@code #} comments ignored. Every module is created with its public no-arg
 * constructor, in file order. The roles the engine acts on are {@code controller} (exactly one, a
 * {@link CrawlControllerImpl}), {@code scope-rule} (the rules of
 * {@link DecideRuleSequence#RULES}, in order) and {@code processor} (the processor chain, in
 * order); other roles only name what the module is for, and the modules find each other by type.
 */
public class EngineImpl {

	/** The profile file of a job directory. */
	public static final String PROFILE = "profile.txt";
	/** The seeds file of a job directory: one URL per line. */
	public static final String SEEDS = "seeds.txt";

	private static final Logger LOG = Logger.getLogger(EngineImpl.class.getName());

	private final EngineConfig config;
	private final File jobsDir;
	/** Unique names of the jobs that have ended and carry the COMPLETED prefix. */
	private final Set<String> completedJobs = ConcurrentHashMap.newKeySet();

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
	 * Starts the job of the ready directory and returns while it runs: creates its modules from
	 * the profile, builds the job's Sheet, gives each Initializable module {@code initialTasks}
	 * (the controller first, then the others in profile order), schedules the seeds of seeds.txt
	 * and starts the crawl. At the end the directory is renamed to the {@link JobStage#COMPLETED}
	 * prefix, and only then does {@link #isCompleted} answer true.
	 *
	 * @throws IOException if the profile or seeds cannot be read or the profile is wrong
	 */
	public void launchJob(String readyDirName) throws IOException {
		if (!readyDirName.startsWith(JobStage.READY.getPrefix())) {
			throw new IOException("Not a ready job: " + readyDirName);
		}
		String jobName = readyDirName.substring(JobStage.READY.getPrefix().length());
		File jobDir = new File(this.jobsDir, readyDirName);
		List<Object> modules = new ArrayList<Object>();
		List<DecideRule> rules = new ArrayList<DecideRule>();
		List<Processor> processors = new ArrayList<Processor>();
		CrawlControllerImpl controller = null;
		for (String line : Files.readAllLines(new File(jobDir, PROFILE).toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\\s+");
			if (parts.length != 2) {
				throw new IOException("Bad line in " + PROFILE + ": " + line);
			}
			Object module = newModule(parts[1]);
			modules.add(module);
			if (parts[0].equals("controller")) {
				controller = (CrawlControllerImpl) module;
			} else if (parts[0].equals("scope-rule")) {
				rules.add((DecideRule) module);
			} else if (parts[0].equals("processor")) {
				processors.add((Processor) module);
			}
		}
		if (controller == null) {
			throw new IOException("No controller in the profile of " + readyDirName);
		}
		Map<Key<?>, Object> values = new HashMap<Key<?>, Object>();
		values.put(DecideRuleSequence.RULES, rules);
		values.put(CrawlControllerImpl.PROCESSORS, processors);
		Sheet sheet = new Sheet(jobName, values, modules);

		controller.scratchDir = new File(jobDir, "scratch");
		try {
			controller.initialTasks(sheet);
			for (Object module : modules) {
				if (module != controller && module instanceof Initializable) {
					((Initializable) module).initialTasks(sheet);
				}
			}
			scheduleSeeds(new File(jobDir, SEEDS), controller.getFrontier());
		} catch (IOException | RuntimeException e) {
			if (controller.getFrontier() != null) {
				controller.getFrontier().close();
			}
			throw e;
		}
		final CrawlControllerImpl crawlController = controller;
		new Thread(() -> runJob(crawlController, jobDir, jobName), "job-" + jobName).start();
		LOG.info("Launched job " + jobName);
	}

	/**
	 * @param uniqueJobName the job's name without prefix
	 * @return true once the job has ended and its directory carries the COMPLETED prefix
	 */
	public boolean isCompleted(String uniqueJobName) {
		return this.completedJobs.contains(uniqueJobName);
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
	 * Releases what the engine still holds for a completed job: its completion record.
	 */
	public void closeSheetManagerStub(String completedDirName) {
		this.completedJobs.remove(completedDirName.substring(JobStage.COMPLETED.getPrefix().length()));
	}

	private static Object newModule(String className) throws IOException {
		try {
			return Class.forName(className).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IOException("Cannot create module " + className, e);
		}
	}

	private static void scheduleSeeds(File seeds, Frontier frontier) throws IOException {
		for (String line : Files.readAllLines(seeds.toPath(), StandardCharsets.UTF_8)) {
			String url = line.trim();
			if (url.isEmpty() || url.startsWith("#")) {
				continue;
			}
			try {
				CrawlURI seed = new CrawlURI(UURIFactory.getInstance(url));
				seed.setSeed(true);
				seed.setPathFromSeed("");
				frontier.schedule(seed);
			} catch (URIException e) {
				LOG.warning("Skipping bad seed " + url + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Runs the crawl to its end, then renames the job directory to the COMPLETED prefix and
	 * records the job as completed (also if the crawl failed, so that nobody waits for ever).
	 */
	private void runJob(CrawlControllerImpl controller, File jobDir, String jobName) {
		try {
			controller.crawl();
		} catch (InterruptedException | RuntimeException e) {
			LOG.log(Level.SEVERE, "Job " + jobName + " failed", e);
		} finally {
			File completed = new File(this.jobsDir, JobStage.COMPLETED.getPrefix() + jobName);
			if (!jobDir.renameTo(completed)) {
				LOG.warning("Failed to rename " + jobDir + " to " + completed);
			}
			this.completedJobs.add(jobName);
			LOG.info("Completed job " + jobName);
		}
	}
}
