/*
 * Stand-in for the Bradato platform's configuration error codes (the platform is served by no registry).
 */
package com.bradato.model.error;

/**
 * Errors of a connector's configuration.
 */
public enum ConfigurationError implements ErrorCode {
	MISSING_PROPERTY(1001);

	private final int code;

	ConfigurationError(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
}
