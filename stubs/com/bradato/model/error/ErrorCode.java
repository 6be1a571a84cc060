/*
 * Stand-in for the Bradato platform's error-code type (the platform is served by no registry):
 * the common supertype of ConfigurationError, ConnectorError and PlatformError.
 */
package com.bradato.model.error;

/**
 * An error code of the platform, carried by {@link com.bradato.model.BradatoException} and the logger.
 */
public interface ErrorCode {

	/**
	 * @return the numeric code, unique within the platform
	 */
	int getCode();
}
