/*
 * Stand-in for the Bradato platform's unchecked exception (the platform is served by no registry).
 */
package com.bradato.model;

import com.bradato.model.error.ErrorCode;
import com.bradato.util.BradatoLogger;

/**
 * An unchecked exception carrying an error code.
 */
public class BradatoRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public BradatoRuntimeException(ErrorCode errorCode, Throwable cause, String format, Object... args) {
		super(BradatoLogger.format(format, args), cause);
		this.errorCode = errorCode;
	}

	/**
	 * @return the error code given when this exception was made
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
