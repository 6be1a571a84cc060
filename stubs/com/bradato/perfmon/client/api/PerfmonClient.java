/*
 * Stand-in for the Bradato performance monitor's client (the platform is served by no registry).
 */
package com.bradato.perfmon.client.api;

import com.bradato.platform.perfmon.model.SystemEvent;
import com.bradato.platform.util.SpringRemotingException;

/**
 * Sends events to the performance-monitoring service.
 */
public interface PerfmonClient {

	/**
	 * Reports an event.
	 *
	 * @throws SpringRemotingException when the service cannot be reached
	 */
	void addEvent(SystemEvent event) throws SpringRemotingException;
}
