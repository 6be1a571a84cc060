/*
 * Stand-in for Heritrix 2.0's PredicatedAcceptDecideRule (served by no registry): accepts the URIs
 * a predicate holds for.
 */
package org.archive.modules.deciderules;

import org.archive.modules.ProcessorURI;

/**
 * ACCEPT when {@link #evaluate} is true, else PASS.
 */
public abstract class PredicatedAcceptDecideRule extends DecideRule {

	private static final long serialVersionUID = 1L;

	@Override
	protected DecideResult innerDecide(ProcessorURI uri) {
		return evaluate(uri) ? DecideResult.ACCEPT : DecideResult.PASS;
	}

	@Override
	public DecideResult onlyDecision(ProcessorURI uri) {
		return DecideResult.ACCEPT;
	}

	/**
	 * @return true to accept the URI
	 */
	protected abstract boolean evaluate(ProcessorURI uri);
}
