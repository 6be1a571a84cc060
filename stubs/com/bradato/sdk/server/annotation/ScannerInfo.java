/*
 * Stand-in for the Bradato platform's scanner annotation (the platform is served by no registry).
 */
package com.bradato.sdk.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells the host about a scanner class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScannerInfo {

	/** The ingestion workflow the scanner's documents should go to. */
	String suggestedWorkflow();
}
