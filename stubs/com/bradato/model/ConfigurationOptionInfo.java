/*
 * Stand-in for the Bradato platform's configuration-info annotation (the platform is served by no
 * registry): names a scanner and groups its options for the host's configuration screen.
 */
package com.bradato.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a scanner class and the groups its configuration options are shown in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationOptionInfo {

	/** A group of options, shown under a path of headings. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({})
	@interface Group {
		/** The headings, outermost first. */
		String[] path();

		/** The bean property names in the group. */
		String[] propertyNames();
	}

	/** The name shown to a person. */
	String displayName() default "";

	/** What the scanner does. */
	String description() default "";

	/** The option groups. */
	Group[] groups() default {};
}
