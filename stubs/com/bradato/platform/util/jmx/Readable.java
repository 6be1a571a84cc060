/*
 * Stand-in for the Bradato platform's management (JMX) annotation (the platform is served by no registry).
 */
package com.bradato.platform.util.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter as an attribute readable through management.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Readable {

	/** The attribute's description. */
	String desc();
}
