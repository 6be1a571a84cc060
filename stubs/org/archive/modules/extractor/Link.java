/*
 * Stand-in for Heritrix 2.0's Link (served by no registry): a link found in a document.
 */
package org.archive.modules.extractor;

import java.io.Serializable;

import org.archive.net.UURI;

/**
 * A link from a source URI to a destination, with where it was found and its kind. Two links are
 * equal when their destinations are.
 */
public class Link implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String source;
	private final String destination;
	private final LinkContext context;
	private final Hop hop;

	/**
	 * @param source the URI the link was found in
	 * @param destination the link target, absolute or relative to source
	 */
	public Link(CharSequence source, CharSequence destination, LinkContext context, Hop hop) {
		this.source = source.toString();
		this.destination = destination.toString();
		this.context = context;
		this.hop = hop;
	}

	public Link(UURI source, CharSequence destination, LinkContext context, Hop hop) {
		this(source.toString(), destination, context, hop);
	}

	public Link(UURI source, UURI destination, LinkContext context, Hop hop) {
		this(source.toString(), destination.toString(), context, hop);
	}

	/**
	 * @return the URI the link was found in
	 */
	public CharSequence getSource() {
		return this.source;
	}

	/**
	 * @return the link target as found (absolute or relative to the source)
	 */
	public CharSequence getDestination() {
		return this.destination;
	}

	/**
	 * @return where the link was found
	 */
	public LinkContext getContext() {
		return this.context;
	}

	/**
	 * @return the kind of link
	 */
	public Hop getHopType() {
		return this.hop;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Link && this.destination.equals(((Link) o).destination);
	}

	@Override
	public int hashCode() {
		return this.destination.hashCode();
	}

	@Override
	public String toString() {
		return this.destination + " " + this.hop.getHopChar() + " " + this.context;
	}
}
