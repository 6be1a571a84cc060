/*
 * Stand-in for the Bradato crawler store's outlink value (the platform is served by no registry).
 */
package com.bradato.crawlerstore.store;

import java.io.Serializable;

/**
 * A link from a page to a target page id, with one anchor text (several links may share a target).
 */
public class Link implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String uri;
	private final String anchorText;

	/**
	 * @param uri the target's page id
	 * @param anchorText the anchor text, or null
	 */
	public Link(String uri, String anchorText) {
		this.uri = uri;
		this.anchorText = anchorText;
	}

	/** @return the target's page id */
	public String getUri() {
		return uri;
	}

	/** @return the anchor text, or null */
	public String getAnchorText() {
		return anchorText;
	}
}
