/*
 * Stand-in for the Bradato platform's scanner base class (the platform is served by no registry):
 * what the host gives a connector, and the generic configuration check.
 */
package com.bradato.connector;

import java.beans.Introspector;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import com.bradato.model.BradatoException;
import com.bradato.model.ConfigurationOption;
import com.bradato.model.error.ConfigurationError;
import com.bradato.model.error.PlatformError;
import com.bradato.util.BradatoLogger;

/**
 * The base of every scanner. The host sets its connector name and message publisher, then calls
 * {@link #validateAndStart()}.
 */
public abstract class AbstractScanner implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The logger of the concrete scanner class. */
	protected transient BradatoLogger log = BradatoLogger.getLogger(getClass());

	private String connectorName;
	private transient MessagePublisher messagePublisher;

	/**
	 * @return the name the host knows this connector by; may be null
	 */
	public String getConnectorName() {
		return connectorName;
	}

	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}

	/**
	 * @return where the scanner publishes its content and documents
	 */
	public MessagePublisher getMessagePublisher() {
		return messagePublisher;
	}

	public void setMessagePublisher(MessagePublisher messagePublisher) {
		this.messagePublisher = messagePublisher;
	}

	/**
	 * Checks the configuration: every getter annotated as a required {@link ConfigurationOption}
	 * must give a value that is not null nor empty.
	 *
	 * @throws BradatoException with ConfigurationError.MISSING_PROPERTY naming the first missing property
	 */
	protected void validateConfiguration() throws BradatoException {
		for (Method getter : getClass().getMethods()) {
			ConfigurationOption option = getter.getAnnotation(ConfigurationOption.class);
			if (option == null || option.optionLevel() != ConfigurationOption.OptionLevel.Required
					|| getter.getParameterCount() != 0) {
				continue;
			}
			String name = getter.getName().replaceFirst("^(get|is)", "");
			Object value;
			try {
				value = getter.invoke(this);
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new BradatoException(PlatformError.CONFIGURATION_ERROR, e, "Cannot read property '%s'", Introspector.decapitalize(name));
			}
			if (value == null || value instanceof String && ((String) value).isEmpty()
					|| value instanceof Collection && ((Collection<?>) value).isEmpty()
					|| value instanceof Map && ((Map<?, ?>) value).isEmpty()
					|| value.getClass().isArray() && Array.getLength(value) == 0) {
				throw new BradatoException(ConfigurationError.MISSING_PROPERTY, "Missing property '%s'", Introspector.decapitalize(name));
			}
		}
	}

	/**
	 * Runs the scanner: {@link #validateConfiguration()}, then {@link #start()}.
	 */
	public final void validateAndStart() throws BradatoException {
		validateConfiguration();
		start();
	}

	/**
	 * Runs the whole scan and returns when it is finished.
	 */
	public abstract void start() throws BradatoException;

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		log = BradatoLogger.getLogger(getClass());
	}
}
