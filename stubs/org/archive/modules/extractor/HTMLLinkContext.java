/*
 * Stand-in for Heritrix 2.0's HTMLLinkContext (served by no registry): the element and attribute,
 * or a named path, a link came from, with the anchor text seen for it.
 */
package org.archive.modules.extractor;

import java.util.ArrayList;
import java.util.List;

/**
 * The place in a document a link came from, and the anchor texts found for it. Each link gets its
 * own instance; the shared constants {@link #META} and {@link #JS_MISC} keep no anchor text.
 */
public class HTMLLinkContext extends LinkContext {

	private static final long serialVersionUID = 1L;

	/** A meta refresh; its name is "meta". */
	public static final HTMLLinkContext META = new HTMLLinkContext("meta", true);

	/** A URL found in script. */
	public static final HTMLLinkContext JS_MISC = new HTMLLinkContext("js-misc", true);

	private final String path;
	private final boolean shared;
	private List<String> anchorText;

	/**
	 * A link from an attribute of an element, named "element/@attribute", e.g. "a/@href".
	 */
	public HTMLLinkContext(String element, String attribute) {
		this(element + "/@" + attribute, false);
	}

	/**
	 * A link from a named place, e.g. "sitemaps.xml"; {@link #toString()} gives the name back.
	 */
	public HTMLLinkContext(String path) {
		this(path, false);
	}

	private HTMLLinkContext(String path, boolean shared) {
		this.path = path;
		this.shared = shared;
	}

	/**
	 * Adds an anchor text seen for this link (ignored on the shared constants).
	 */
	public synchronized void addAnchorText(String text) {
		if (this.shared) {
			return;
		}
		if (this.anchorText == null) {
			this.anchorText = new ArrayList<String>();
		}
		this.anchorText.add(text);
	}

	/**
	 * @return the anchor texts in the order added, or null if none
	 */
	public synchronized List<String> getAnchorText() {
		return this.anchorText == null ? null : new ArrayList<String>(this.anchorText);
	}

	@Override
	public String toString() {
		return this.path;
	}
}
