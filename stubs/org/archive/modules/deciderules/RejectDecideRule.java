/*
 * Stand-in for Heritrix 2.0's RejectDecideRule (served by no registry): rejects everything.
 */
package org.archive.modules.deciderules;

import org.archive.modules.ProcessorURI;

/**
 * Rejects every URI; put first in a sequence, it makes REJECT the default.
 */
public class RejectDecideRule extends DecideRule {

	private static final long serialVersionUID = 1L;

	@Override
	protected DecideResult innerDecide(ProcessorURI uri) {
		return DecideResult.REJECT;
	}

	@Override
	public DecideResult onlyDecision(ProcessorURI uri) {
		return DecideResult.REJECT;
	}
}
