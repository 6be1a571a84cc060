/*
 * Stand-in for Heritrix 2.0's ExtractorHTML (served by no registry): the HTML link extractor.
 * Members and hooks are in place; the extraction itself is written with the crawl runtime.
 */
package org.archive.modules.extractor;

import org.archive.modules.ProcessorURI;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;

/**
 * Extracts links from HTML responses. For each link it adds a {@link Link} with its own
 * {@link HTMLLinkContext} (anchors as {@link Hop#NAVLINK}); it passes every other tag to
 * {@link #processGeneralTag}, a meta refresh's content to {@link #handleMetaRefresh}, and puts the
 * content of {@code <meta name="robots">} into the data key {@value #META_ROBOTS}.
 */
public class ExtractorHTML extends Extractor implements Initializable {

	private static final long serialVersionUID = 1L;

	/** Data key of the {@code <meta name="robots">} content. */
	public static final String META_ROBOTS = "meta-robots";

	/**
	 * Needs no set-up of its own.
	 */
	@Override
	public void initialTasks(StateProvider provider) {
	}

	/**
	 * Accepts fetched HTML responses.
	 */
	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * Parses the recorded HTML and adds its links; tolerates an empty body.
	 */
	@Override
	protected boolean innerExtract(ProcessorURI uri) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * Handles a tag other than those with dedicated handling, e.g. {@code <link>}: adds the links in
	 * its attributes.
	 *
	 * @param element the tag name
	 * @param tag the whole tag text
	 */
	protected void processGeneralTag(ProcessorURI uri, CharSequence element, CharSequence tag) {
		throw new UnsupportedOperationException("not yet written");
	}

	/**
	 * Handles a meta refresh: adds {@code Link(base, url, HTMLLinkContext.META, Hop.REFER)} for the
	 * URL in the content ("5; url=...").
	 */
	protected void handleMetaRefresh(ProcessorURI uri, String content) {
		throw new UnsupportedOperationException("not yet written");
	}
}
