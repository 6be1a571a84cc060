/*
 * Stand-in for the Bradato platform's resettable-scanner interface (the platform is served by no
 * registry).
 */
package com.bradato.connector;

import com.bradato.model.BradatoException;

/**
 * A scanner whose stored crawl state can be dropped, so that its next run starts afresh.
 */
public interface ResettableScanner {

	/**
	 * Drops the scanner's stored state; an admin action, never during a run.
	 */
	void reset() throws BradatoException;
}
