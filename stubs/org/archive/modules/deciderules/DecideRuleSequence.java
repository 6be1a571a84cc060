/*
 * Stand-in for Heritrix 2.0's DecideRuleSequence (served by no registry): a list of decide rules
 * applied in order.
 */
package org.archive.modules.deciderules;

import java.util.Collections;
import java.util.List;

import org.archive.modules.ProcessorURI;
import org.archive.state.Key;

/**
 * Applies the rules of {@link #RULES} in order; the last rule that does not PASS decides. With no
 * such rule the result is PASS. A rule whose only decision is the one already held is skipped.
 */
public class DecideRuleSequence extends DecideRule {

	private static final long serialVersionUID = 1L;

	/** The rules, in order; none by default. */
	public static final Key<List<DecideRule>> RULES = Key.make(Collections.<DecideRule>emptyList());

	@Override
	protected DecideResult innerDecide(ProcessorURI uri) {
		DecideResult result = DecideResult.PASS;
		for (DecideRule rule : uri.get(this, RULES)) {
			if (rule.onlyDecision(uri) != result) {
				DecideResult r = rule.decisionFor(uri);
				if (r != DecideResult.PASS) {
					result = r;
				}
			}
		}
		return result;
	}
}
