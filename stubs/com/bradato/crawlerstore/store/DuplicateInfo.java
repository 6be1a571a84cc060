/*
 * Stand-in for the Bradato crawler store's duplicate-change result (the platform is served by no
 * registry).
 */
package com.bradato.crawlerstore.store;

import java.util.List;

/**
 * The duplicate group of a page after a change, and the group it left, if any.
 */
public class DuplicateInfo {

	private final List<Duplicate> duplicates;
	private final String otherChecksum;
	private final List<Duplicate> otherDuplicates;

	public DuplicateInfo(List<Duplicate> duplicates, String otherChecksum, List<Duplicate> otherDuplicates) {
		this.duplicates = duplicates;
		this.otherChecksum = otherChecksum;
		this.otherDuplicates = otherDuplicates;
	}

	/** @return the page's current group, primary first (never null) */
	public List<Duplicate> getDuplicates() {
		return duplicates;
	}

	/** @return the checksum of the group the page left, or null */
	public String getOtherChecksum() {
		return otherChecksum;
	}

	/** @return the members left in that group, with a primary; null when none was affected or it is empty */
	public List<Duplicate> getOtherDuplicates() {
		return otherDuplicates;
	}
}
