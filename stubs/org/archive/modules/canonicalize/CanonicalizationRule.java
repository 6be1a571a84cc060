/*
 * Stand-in for Heritrix 2.0's CanonicalizationRule (served by no registry): rewrites a URL into the
 * form used to tell whether it was already seen.
 */
package org.archive.modules.canonicalize;

import org.archive.state.StateProvider;

/**
 * A rewrite applied to discovered URLs before the already-seen check.
 */
public interface CanonicalizationRule {

	/**
	 * @return true if the rule is to be applied
	 */
	boolean isEnabled(StateProvider context);

	/**
	 * @return the canonical form of the URL
	 */
	String canonicalize(String url, StateProvider context);
}
