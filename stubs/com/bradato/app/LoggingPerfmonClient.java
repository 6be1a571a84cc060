/*
 * Stand-in for the Bradato platform's performance-monitor connection (the platform is served by no
 * registry): the host has no monitoring service, so events go to the log.
 */
package com.bradato.app;

import com.bradato.perfmon.client.api.PerfmonClient;
import com.bradato.platform.perfmon.model.SystemEvent;
import com.bradato.util.BradatoLogger;

/**
 * Logs each event: warnings and fatal events at warn level, others at info level.
 */
public class LoggingPerfmonClient implements PerfmonClient {

	private static final BradatoLogger log = BradatoLogger.getLogger(LoggingPerfmonClient.class);

	@Override
	public void addEvent(SystemEvent event) {
		if (event.getSeverity() == SystemEvent.Severity.SYS_INFO) {
			log.info("System event %s", event);
		} else {
			log.warn(null, "System event %s", event);
		}
	}
}
