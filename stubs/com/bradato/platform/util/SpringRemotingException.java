/*
 * Stand-in for the Bradato platform's remoting exception (the platform is served by no registry):
 * a call to a remote platform service failed.
 */
package com.bradato.platform.util;

/**
 * Thrown when a remote call to a platform service fails.
 */
public class SpringRemotingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SpringRemotingException(String message, Throwable cause) {
		super(message, cause);
	}
}
