/*
 * Stand-in for Heritrix 2.0's UserAgentProvider (served by no registry): supplies the User-Agent
 * and From headers the fetcher sends.
 */
package org.archive.modules.fetcher;

import org.archive.state.StateProvider;

/**
 * Supplies the identification the fetcher sends.
 */
public interface UserAgentProvider {

	/**
	 * @return the User-Agent header value
	 */
	String getUserAgent(StateProvider context);

	/**
	 * @return the From header value (an e-mail address), possibly empty
	 */
	String getFrom(StateProvider context);
}
