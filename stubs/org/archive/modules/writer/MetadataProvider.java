/*
 * Stand-in for Heritrix 2.0's MetadataProvider (served by no registry): describes the crawl job
 * for the records a writer produces.
 */
package org.archive.modules.writer;

/**
 * Describes the crawl job and its operator.
 */
public interface MetadataProvider {

	String getAudience();

	String getFrom();

	String getJobDescription();

	String getJobName();

	String getJobOperator();

	String getOrganization();

	String getRobotsPolicy();

	String getUserAgent();
}
