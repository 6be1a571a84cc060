/*
 * Stand-in for the Bradato platform's performance-monitor event (the platform is served by no
 * registry).
 */
package com.bradato.platform.perfmon.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event reported to the performance monitor: a severity, its source, a message and metadata.
 */
public class SystemEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How serious an event is. */
	public enum Severity {
		SYS_INFO, SYS_WARN, SYS_FATAL
	}

	private final Severity severity;
	private final String source;
	private final String message;
	private final Map<String, Object> metadata = new LinkedHashMap<String, Object>();

	public SystemEvent(Severity severity, String source, String message) {
		this.severity = severity;
		this.source = source;
		this.message = message;
	}

	/**
	 * Adds a metadata value (which may be null) under a key.
	 */
	public void addMetadata(String key, Object value) {
		metadata.put(key, value);
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getSource() {
		return source;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @return the metadata in the order it was added, as a read-only view
	 */
	public Map<String, Object> getMetadata() {
		return Collections.unmodifiableMap(metadata);
	}

	@Override
	public String toString() {
		return severity + " " + source + ": " + message + (metadata.isEmpty() ? "" : " " + metadata);
	}
}
