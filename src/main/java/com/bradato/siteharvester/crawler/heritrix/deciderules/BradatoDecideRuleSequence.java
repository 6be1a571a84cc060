/*
 * Runs the configured decide rules over a URI in order and lets the last rule that returns
 * something other than PASS set the outcome. It remembers that rule's class so the debug log can
 * name which rule decided.
 */
package com.bradato.siteharvester.crawler.heritrix.deciderules;

import com.bradato.util.BradatoLogger;

import java.util.List;

import org.archive.modules.ProcessorURI;
import org.archive.modules.deciderules.DecideResult;
import org.archive.modules.deciderules.DecideRule;
import org.archive.modules.deciderules.DecideRuleSequence;
import org.archive.modules.deciderules.RejectDecideRule;

/**
 * Logs which rule made the final decision for each URI.
 *
 */
public class BradatoDecideRuleSequence extends DecideRuleSequence {

    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoDecideRuleSequence.class);
    private static final long serialVersionUID = 3682495328260282235L;

    /* (non-Javadoc)
     * @see org.archive.modules.deciderules.DecideRule#innerDecide(org.archive.modules.ProcessorURI)
     */
    @Override
    public DecideResult innerDecide(ProcessorURI uri) {
        try {
            // PASS with no deciding rule is the starting state, returned unchanged when every rule
            // passes or is skipped.
            DecideResult result = DecideResult.PASS;
            Class<? extends DecideRule> resultRule = null;

            List <DecideRule> rules = uri.get(this, RULES);
            int max = rules.size();
            for (int i = 0 ; i < max; i++) {
                DecideRule rule = rules.get(i);
                // A rule whose only possible decision equals the current result cannot change it,
                // so it is not evaluated. For example, once the result is REJECT a reject-only
                // rule is passed over, but a rule that can accept is still asked, and an ACCEPT
                // from it replaces the result.
                if(rule.onlyDecision(uri) != result) {
                    DecideResult r = rule.decisionFor(uri);
                    if(r != DecideResult.PASS) {
                        result = r;
                        resultRule = rule.getClass();
                    }
                }
            }

            // The message separates three cases: no rule decided, the catch-all reject rule was
            // last to decide, or some other named rule decided.
            if (log.isDebugEnabled()) {
                if (resultRule == null) {
                    log.debug("Final Decide Rules: %s the URI %s - using the default decide rule", result, uri);
                }
                else if (resultRule == RejectDecideRule.class) {
                    log.debug("Final Decide Rules: %s the URI %s - no other rule chose to ACCEPT this URI so the deciding rule was %s",
                                    result, uri, resultRule.getName());
                }
                else {
                    log.debug("Final Decide Rules: %s the URI %s - the deciding rule was %s", result, uri, resultRule.getName());
                }
            }
            return result;
        }
        catch (Exception e) {
            // Logged at debug with the URI and rethrown unchanged, so the caller still sees the
            // failure.
            log.debug(e, "Exception running decide rules on %s", uri);
            throw e;
        }
    }
}
