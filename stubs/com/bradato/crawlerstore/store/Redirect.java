/*
 * Stand-in for the Bradato crawler store's redirect value (the platform is served by no registry).
 */
package com.bradato.crawlerstore.store;

import java.io.Serializable;

/**
 * A redirect recorded for a page instead of its content.
 */
public class Redirect implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How the page redirected: an HTTP status or a meta refresh. */
	public enum RedirectType {
		STATUS_301, STATUS_302, STATUS_303, STATUS_307, META
	}

	private final String sourceUri;
	private final String destinationUri;
	private final RedirectType type;

	public Redirect(String sourceUri, String destinationUri, RedirectType type) {
		this.sourceUri = sourceUri;
		this.destinationUri = destinationUri;
		this.type = type;
	}

	public String getSourceUri() {
		return sourceUri;
	}

	public String getDestinationUri() {
		return destinationUri;
	}

	public RedirectType getType() {
		return type;
	}
}
