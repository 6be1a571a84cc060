/*
 * Stand-in for Heritrix 2.0's SheetManager (served by no registry; the project reaches it only
 * through Sheet.getSheetManager): knows which job a Sheet belongs to.
 */
package org.archive.settings;

/**
 * Owner of a job's settings.
 */
public class SheetManager {

	private final String crawlName;

	public SheetManager(String crawlName) {
		this.crawlName = crawlName;
	}

	/**
	 * @return the unprefixed unique job name, as made by
	 *         {@code JobStage.createUniqueJobName}
	 */
	public String getCrawlName() {
		return this.crawlName;
	}
}
