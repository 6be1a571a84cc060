/*
 * Stand-in for the Bradato crawler store's duplicate-group member (the platform is served by no
 * registry).
 */
package com.bradato.crawlerstore.store;

/**
 * One page of a group of pages with the same content checksum.
 */
public class Duplicate {

	private final String uri;
	private final boolean isPrimary;

	public Duplicate(String uri, boolean isPrimary) {
		this.uri = uri;
		this.isPrimary = isPrimary;
	}

	/** @return the page id */
	public String getUri() {
		return uri;
	}

	/** @return true for the one page of the group that is indexed */
	public boolean getIsPrimary() {
		return isPrimary;
	}
}
