/*
 * Stand-in for the Bradato platform's resource locator (the platform is served by no registry).
 */
package com.bradato.bus;

import java.io.File;

/**
 * Where the platform keeps its data and configuration: the system properties bradato.data.dir
 * (default "data") and bradato.config.dir (default "conf"), relative paths taken from the working
 * directory.
 */
public final class Resources {

	/** System property naming the writable data directory. */
	public static final String DATA_DIR_PROPERTY = "bradato.data.dir";
	/** System property naming the configuration directory. */
	public static final String CONFIG_DIR_PROPERTY = "bradato.config.dir";

	private Resources() {
	}

	/**
	 * @return the platform's writable data directory, which may not exist yet
	 */
	public static File getDataDirectory() {
		return new File(System.getProperty(DATA_DIR_PROPERTY, "data")).getAbsoluteFile();
	}

	/**
	 * @return the named file or directory in the configuration directory, which may not exist
	 */
	public static File getConfigResource(String name) {
		return new File(new File(System.getProperty(CONFIG_DIR_PROPERTY, "conf")).getAbsoluteFile(), name);
	}
}
