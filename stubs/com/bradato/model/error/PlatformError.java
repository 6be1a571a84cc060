/*
 * Stand-in for the Bradato platform's own error codes (the platform is served by no registry).
 */
package com.bradato.model.error;

/**
 * Errors of the platform itself.
 */
public enum PlatformError implements ErrorCode {
	CONFIGURATION_ERROR(3001),
	FAILED_WRITE(3002),
	UNHANDLED_EXCEPTION(3003);

	private final int code;

	PlatformError(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
}
