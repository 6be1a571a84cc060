/*
 * Stand-in for Heritrix 2.0's DecideRule (served by no registry): decides whether a URI is in
 * scope.
 */
package org.archive.modules.deciderules;

import java.io.Serializable;

import org.archive.modules.ProcessorURI;

/**
 * A rule answering ACCEPT, REJECT or PASS for a URI.
 */
public abstract class DecideRule implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the rule's decision; PASS if it gives none
	 */
	public DecideResult decisionFor(ProcessorURI uri) {
		DecideResult result = innerDecide(uri);
		return result == null ? DecideResult.PASS : result;
	}

	/**
	 * @return the rule's decision for the URI
	 */
	protected abstract DecideResult innerDecide(ProcessorURI uri);

	/**
	 * @return the one non-PASS decision this rule can make, or null if it can make either
	 */
	public DecideResult onlyDecision(ProcessorURI uri) {
		return null;
	}
}
