/*
 * Stand-in for Heritrix 2.0's JobStage (served by no registry): the stages of a job directory,
 * told apart by a name prefix, and unique job names with their start time.
 */
package org.archive.crawler.framework;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * The stage of a job; its directory is named prefix + unique job name.
 */
public enum JobStage {
	/** A profile to copy jobs from. */
	PROFILE("profile-"),
	/** A job ready to launch. */
	READY("ready-"),
	/** A job that has finished. */
	COMPLETED("completed-"),
	/** A finished job that was stopped before its end. */
	STOPPED("stopped-");

	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

	private final String prefix;

	JobStage(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @return the directory name prefix, e.g. "ready-"
	 */
	public String getPrefix() {
		return this.prefix;
	}

	/**
	 * @return crawlName + "-" + the start time in UTC as yyyyMMddHHmmssSSS, e.g.
	 *         "site-20261217174512345"
	 */
	public static String createUniqueJobName(String crawlName, Date start) {
		return crawlName + "-" + STAMP.format(LocalDateTime.ofInstant(start.toInstant(), ZoneOffset.UTC));
	}

	/**
	 * @param name a unique job name, with or without a stage prefix
	 * @return the start time it was made with
	 * @throws IllegalArgumentException if the name does not end in a start time
	 */
	public static Date getStartDateFromUniqueJobName(String name) {
		String stamp = name.substring(name.lastIndexOf('-') + 1);
		try {
			if (stamp.length() == 17) {
				return Date.from(LocalDateTime.parse(stamp, STAMP).toInstant(ZoneOffset.UTC));
			}
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("No start time in job name " + name, e);
		}
		throw new IllegalArgumentException("No start time in job name " + name);
	}
}
