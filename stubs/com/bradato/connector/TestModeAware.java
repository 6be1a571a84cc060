/*
 * Stand-in for the Bradato platform's test-mode interface (the platform is served by no registry).
 */
package com.bradato.connector;

/**
 * A scanner that can run in "Save &amp; Test" mode, leaving no lasting state behind.
 */
public interface TestModeAware {

	/**
	 * Called by the host before the run.
	 */
	void setInTestMode(boolean inTestMode);
}
