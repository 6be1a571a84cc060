/*
 * Stand-in for Heritrix 2.0's Hop (served by no registry): the kind of link between two URIs, one
 * letter each in a path from the seed.
 */
package org.archive.modules.extractor;

/**
 * The kind of a link.
 */
public enum Hop {
	/** An ordinary navigation link, such as an anchor. */
	NAVLINK('L'),
	/** A prerequisite that must be fetched first (DNS, robots.txt) or a sitemap. */
	PREREQ('P'),
	/** An embedded resource, such as an image. */
	EMBED('E'),
	/** A guess, such as a URL found in script. */
	SPECULATIVE('X'),
	/** A redirect or referral. */
	REFER('R');

	private final char hopChar;

	Hop(char hopChar) {
		this.hopChar = hopChar;
	}

	/**
	 * @return the letter recorded for this hop in a path from the seed
	 */
	public char getHopChar() {
		return this.hopChar;
	}
}
