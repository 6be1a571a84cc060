/*
 * Stand-in for the Bradato platform's checked exception (the platform is served by no registry).
 */
package com.bradato.model;

import javax.xml.bind.annotation.XmlType;

import com.bradato.model.error.ErrorCode;
import com.bradato.util.BradatoLogger;

/**
 * A checked exception carrying an error code; the message is a format applied to its arguments.
 * As a SOAP fault of a published web service its detail holds the message only (JAXB cannot map the
 * error code's interface type).
 */
@XmlType(propOrder = "message")
public class BradatoException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public BradatoException(ErrorCode errorCode, String format, Object... args) {
		this(errorCode, null, format, args);
	}

	public BradatoException(ErrorCode errorCode, Throwable cause, String format, Object... args) {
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
