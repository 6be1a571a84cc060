/*
 * Stand-in for the Bradato platform's HTML link (the platform is served by no registry).
 */
package com.bradato.textextraction.html;

/**
 * A hyperlink found in a page: the href as written and the link's visible text.
 */
public class HtmlLink {

	private final String href;
	private final String anchorText;

	public HtmlLink(String href, String anchorText) {
		this.href = href == null ? "" : href;
		this.anchorText = anchorText == null ? "" : anchorText;
	}

	/**
	 * @return the href as written in the page, possibly relative; never null
	 */
	public String getHref() {
		return href;
	}

	/**
	 * @return the visible link text, "" when there is none
	 */
	public String getAnchorText() {
		return anchorText;
	}

	@Override
	public String toString() {
		return href + " [" + anchorText + "]";
	}
}
