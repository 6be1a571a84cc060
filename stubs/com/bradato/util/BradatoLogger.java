/*
 * Stand-in for the Bradato platform's logger (the platform is served by no registry), over log4j 1.2.
 */
package com.bradato.util;

import java.util.IllegalFormatException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.bradato.model.error.ErrorCode;

/**
 * A logger whose messages are {@link String#format} patterns; a message given with no arguments is
 * logged as it is.
 */
public class BradatoLogger {

	private final Logger logger;

	private BradatoLogger(Class<?> clazz) {
		this.logger = Logger.getLogger(clazz);
	}

	/**
	 * @return the logger of the given class
	 */
	public static BradatoLogger getLogger(Class<?> clazz) {
		return new BradatoLogger(clazz);
	}

	/**
	 * Applies the arguments to the format; with no arguments, or a format they do not fit, the format
	 * is returned as it is.
	 */
	public static String format(String format, Object... args) {
		if (format == null || args == null || args.length == 0) {
			return format;
		}
		try {
			return String.format(format, args);
		} catch (IllegalFormatException e) {
			return format;
		}
	}

	private void log(Level level, ErrorCode code, Throwable t, String format, Object... args) {
		if (logger.isEnabledFor(level)) {
			String message = format(format, args);
			logger.log(level, code == null ? message : "[" + code + "] " + message, t);
		}
	}

	public void trace(String format, Object... args) {
		log(Level.TRACE, null, null, format, args);
	}

	public void debug(String format, Object... args) {
		log(Level.DEBUG, null, null, format, args);
	}

	public void debug(Throwable t, String format, Object... args) {
		log(Level.DEBUG, null, t, format, args);
	}

	public void info(String format, Object... args) {
		log(Level.INFO, null, null, format, args);
	}

	public void warn(ErrorCode code, String format, Object... args) {
		log(Level.WARN, code, null, format, args);
	}

	public void warn(ErrorCode code, Throwable t, String format, Object... args) {
		log(Level.WARN, code, t, format, args);
	}

	public void warn(Throwable t) {
		log(Level.WARN, null, t, t.getMessage());
	}

	public void error(ErrorCode code, String format, Object... args) {
		log(Level.ERROR, code, null, format, args);
	}

	public void error(ErrorCode code, Throwable t, String format, Object... args) {
		log(Level.ERROR, code, t, format, args);
	}

	/**
	 * Logs an exception that the caller chose to ignore, at debug level.
	 */
	public void ignoreException(Throwable t) {
		log(Level.DEBUG, null, t, "Ignored: " + t);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}
}
