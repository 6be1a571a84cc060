/*
 * Stand-in for the Bradato platform's configuration-option annotation (the platform is served by
 * no registry): describes a scanner property on its getter for the host's configuration screen.
 */
package com.bradato.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter as a configuration option of a scanner.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigurationOption {

	/** Whether a value must be given. */
	enum OptionLevel {
		Required, Optional
	}

	/** The option's long command-line name. */
	String longOpt() default "";

	/** The name shown to a person. */
	String displayName() default "";

	/** What the option does. */
	String description() default "";

	/** The class name of the form entry that edits the value. */
	String formEntryClass() default "";

	/** Whether the option is required; checked by AbstractScanner.validateConfiguration. */
	OptionLevel optionLevel() default OptionLevel.Optional;
}
