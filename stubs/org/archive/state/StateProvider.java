/*
 * Stand-in for Heritrix 2.0's StateProvider (served by no registry): where modules read their
 * settings.
 */
package org.archive.state;

/**
 * Answers the value of a setting for a module.
 */
public interface StateProvider {

	/**
	 * @param module the module asking
	 * @param key the setting, one of the module's {@link Key} constants
	 * @return the value in force for that module and key
	 */
	<T> T get(Object module, Key<T> key);
}
