/*
 * Stand-in for Heritrix 2.0's LinkContext (served by no registry): where in its source a link was
 * found.
 */
package org.archive.modules.extractor;

import java.io.Serializable;

/**
 * Where a link was found; {@link #toString()} names it.
 */
public abstract class LinkContext implements Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public abstract String toString();
}
