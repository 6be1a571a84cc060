/*
 * Stand-in for the Bradato platform's connector error codes (the platform is served by no registry).
 */
package com.bradato.model.error;

/**
 * Errors raised by connectors.
 */
public enum ConnectorError implements ErrorCode {
	CONFIGURATION_WARNING(2001),
	CONVERSION_ERROR(2002),
	CRAWL_FAILED(2003),
	CRAWL_FAILED_TO_START(2004),
	CRAWL_STOPPED(2005),
	PARSING_ERROR(2006),
	UNKNOWN_CONNECTOR_ERROR(2007),
	UNKNOWN_CRAWL_ERROR(2008);

	private final int code;

	ConnectorError(int code) {
		this.code = code;
	}

	@Override
	public int getCode() {
		return code;
	}
}
