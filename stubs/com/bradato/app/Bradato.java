/*
 * Stand-in for the Bradato platform host (the platform is served by no registry): the singleton that
 * holds the application context, and a main that runs one connector.
 */
package com.bradato.app;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;
import javax.xml.ws.soap.SOAPBinding;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.ClassUtils;

import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.connector.AbstractScanner;
import com.bradato.connector.DirectMessagePublisher;
import com.bradato.connector.ResettableScanner;
import com.bradato.connector.TestModeAware;
import com.bradato.model.BradatoException;
import com.bradato.model.error.ConnectorError;
import com.bradato.model.error.PlatformError;
import com.bradato.perfmon.client.api.PerfmonClient;
import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.util.BradatoLogger;
import com.oracle.webservices.api.databinding.ExternalMetadataFeature;
import com.sun.xml.ws.model.ReflectAnnotationReader;

/**
 * The host. {@link #getInstance()} gives its configuration (the application context) and its
 * configuration manager (the performance-monitor client).
 * <p>
 * {@link #main} runs one connector:
 * {@code Bradato <spring-xml-file> <connector-bean-name> [--test] [--reset] [--max-docs N]}.
 * It loads the Spring XML file into the application context, takes the named bean (an
 * {@link AbstractScanner}), gives it its connector name (the bean name) and a
 * {@link DirectMessagePublisher} (documents printed to standard output, content stored under the data
 * directory, at most N documents with {@code --max-docs}), sets test mode with {@code --test}, and
 * validates and starts it, or resets it with {@code --reset}. Logging goes to standard error at INFO
 * level unless {@code -Dlog4j.configuration} names a configuration. The directories come from the
 * system properties {@code bradato.data.dir} and {@code bradato.config.dir} (see
 * {@link com.bradato.bus.Resources}).
 * <p>
 * When the system property {@value #WS_PORT_PROPERTY} gives a port, each {@link ExposedApi} bean of
 * the context is published, while the connector runs, as a SOAP 1.1 web service at
 * {@code http://127.0.0.1:<port>/<interface>}, where {@code <interface>} is the simple name of the
 * bean's {@link WebService} interface (e.g. {@code /SiteHarvesterApi}); its WSDL is served at
 * {@code ?wsdl}. Like the platform, which keeps running after a connector ends, the host keeps
 * them published for {@value #WS_LINGER_PROPERTY} more seconds when that property is set.
 * <p>
 * Exit codes: 0 when the connector finished (or was stopped at the maximum document count); 1 when it failed (a {@link BradatoException}, or the
 * context or connector failed otherwise); 2 for a bad command line, a missing file or a missing or
 * unsuitable bean.
 */
public final class Bradato {

	/** The command line, as printed when it is wrong. */
	public static final String USAGE = "Usage: Bradato <spring-xml-file> <connector-bean-name> [--test] [--reset] [--max-docs N]";

	/** The system property giving the port of the web services; none are published without it. */
	public static final String WS_PORT_PROPERTY = "bradato.ws.port";

	/** The system property: seconds the web services stay published after the connector ends. */
	public static final String WS_LINGER_PROPERTY = "bradato.ws.linger";

	private static final BradatoLogger log = BradatoLogger.getLogger(Bradato.class);
	private static final Bradato INSTANCE = new Bradato();

	private final Configuration configuration = new Configuration();
	private final ConfigurationManager configurationManager = new ConfigurationManager();

	private Bradato() {
	}

	/**
	 * @return the host; it exists before any bean is loaded
	 */
	public static Bradato getInstance() {
		return INSTANCE;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public ConfigurationManager getConfigurationManager() {
		return configurationManager;
	}

	/**
	 * The host's configuration.
	 */
	public static final class Configuration {

		private final PsbApplicationContext applicationContext = new PsbApplicationContext();

		/**
		 * @return the context holding the host's beans
		 */
		public PsbApplicationContext getApplicationContext() {
			return applicationContext;
		}
	}

	/**
	 * The host's access to platform services.
	 */
	public static final class ConfigurationManager {

		private final PerfmonClient perfmonClient = new LoggingPerfmonClient();

		/**
		 * @return the performance-monitor client, which logs the events
		 */
		public PerfmonClient getPerfmonClient() {
			return perfmonClient;
		}
	}

	/**
	 * Runs a connector as described in the class comment and exits with its exit code; the exit also
	 * ends threads the crawl engine may have left running.
	 */
	public static void main(String[] args) {
		System.exit(run(args));
	}

	/**
	 * Runs a connector as described in the class comment; once per JVM, as the host's context can be
	 * refreshed only once.
	 *
	 * @return the exit code
	 */
	public static int run(String[] args) {
		configureLogging();
		String xml = null;
		String beanName = null;
		boolean test = false;
		boolean reset = false;
		int maxDocs = 0;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--test")) {
				test = true;
			} else if (args[i].equals("--reset")) {
				reset = true;
			} else if (args[i].equals("--max-docs")) {
				if (++i == args.length || !args[i].matches("[1-9][0-9]{0,8}")) {
					return fail(2, "--max-docs needs a positive number\n" + USAGE);
				}
				maxDocs = Integer.parseInt(args[i]);
			} else if (args[i].startsWith("--") || beanName != null) {
				return fail(2, "Unexpected argument " + args[i] + "\n" + USAGE);
			} else if (xml == null) {
				xml = args[i];
			} else {
				beanName = args[i];
			}
		}
		if (beanName == null) {
			return fail(2, USAGE);
		}
		File xmlFile = new File(xml);
		if (!xmlFile.isFile()) {
			return fail(2, "Spring XML file not found: " + xmlFile);
		}

		// The host exists before the beans are loaded, as beans reach it while the context refreshes.
		PsbApplicationContext context = getInstance().getConfiguration().getApplicationContext();
		DirectMessagePublisher publisher = null;
		List<Endpoint> endpoints = new ArrayList<>();
		try {
			new XmlBeanDefinitionReader(context).loadBeanDefinitions(new FileSystemResource(xmlFile));
			context.refresh();
			publishExposedApis(context, endpoints);

			if (!context.containsBean(beanName)) {
				return fail(2, "No bean named '" + beanName + "' in " + xmlFile);
			}
			Object bean = context.getBean(beanName);
			if (!(bean instanceof AbstractScanner)) {
				return fail(2, "Bean '" + beanName + "' is a " + bean.getClass().getName() + ", not a connector (AbstractScanner)");
			}
			AbstractScanner scanner = (AbstractScanner) bean;
			publisher = new DirectMessagePublisher();
			publisher.setMaxDocuments(maxDocs);
			scanner.setConnectorName(beanName);
			scanner.setMessagePublisher(publisher);
			if (test) {
				if (scanner instanceof TestModeAware) {
					((TestModeAware) scanner).setInTestMode(true);
				} else {
					log.info("Connector %s has no test mode; running it normally", beanName);
				}
			}
			if (reset) {
				if (!(scanner instanceof ResettableScanner)) {
					return fail(2, "Connector '" + beanName + "' cannot be reset");
				}
				((ResettableScanner) scanner).reset();
			} else {
				scanner.validateAndStart();
			}
			log.info("Connector %s finished", beanName);
			return 0;
		} catch (BradatoException e) {
			if (e.getErrorCode() == ConnectorError.CRAWL_STOPPED && publisher != null && publisher.isStopped()) {
				// The maximum document count asked for was reached: a normal end.
				log.info("Connector %s stopped: %s", beanName, e.getMessage());
				return 0;
			}
			return fail(1, "Connector " + beanName + " failed: [" + e.getErrorCode() + "] " + e.getMessage()
					+ (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
		} catch (BeansException e) {
			return fail(1, "Connector " + beanName + " failed in the Spring context: " + e.getMessage());
		} catch (Exception | Error e) {
			e.printStackTrace();
			return fail(1, "Connector " + beanName + " failed: " + e);
		} finally {
			long linger = Long.getLong(WS_LINGER_PROPERTY, 0);
			if (!endpoints.isEmpty() && linger > 0) {
				log.info("Web services stay published for %d seconds", linger);
				try {
					Thread.sleep(linger * 1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			endpoints.forEach(Endpoint::stop);
			context.close();
		}
	}

	/**
	 * Publishes each {@link ExposedApi} bean of the context as described in the class comment, when
	 * {@value #WS_PORT_PROPERTY} is set. The bean's class needs no annotation: jaxws-rt is told it
	 * carries {@code @WebService(endpointInterface = <its @WebService interface>)}, the interface's
	 * other annotation values kept.
	 */
	private static void publishExposedApis(PsbApplicationContext context, List<Endpoint> endpoints) {
		String port = System.getProperty(WS_PORT_PROPERTY);
		if (port == null) {
			return;
		}
		for (Map.Entry<String, ExposedApi> entry : context.getBeansOfType(ExposedApi.class).entrySet()) {
			Class<?> implClass = entry.getValue().getClass();
			Class<?> sei = ClassUtils.getAllInterfacesForClassAsSet(implClass).stream()
					.filter(i -> i.isAnnotationPresent(WebService.class)).findFirst().orElse(null);
			if (sei == null) {
				log.warn(PlatformError.CONFIGURATION_ERROR, "Bean %s has no @WebService interface; not published", entry.getKey());
				continue;
			}
			WebService declared = sei.getAnnotation(WebService.class);
			WebService annotation = (WebService) Proxy.newProxyInstance(WebService.class.getClassLoader(), new Class<?>[] { WebService.class },
					(proxy, method, args) -> method.getName().equals("endpointInterface") ? sei.getName() : method.invoke(declared, args));
			ReflectAnnotationReader reader = new ReflectAnnotationReader() {
				@Override
				public <A extends Annotation> A getAnnotation(Class<A> type, Class<?> c) {
					return type == WebService.class && c == implClass ? type.cast(annotation) : super.getAnnotation(type, c);
				}
			};
			Endpoint endpoint = Endpoint.create(SOAPBinding.SOAP11HTTP_BINDING, entry.getValue(),
					ExternalMetadataFeature.builder().setReader(reader).build());
			String address = "http://127.0.0.1:" + port + "/" + sei.getSimpleName();
			endpoint.publish(address);
			endpoints.add(endpoint);
			log.info("Bean %s published as a web service; WSDL at %s?wsdl", entry.getKey(), address);
		}
	}

	private static int fail(int exitCode, String message) {
		System.err.println(message);
		return exitCode;
	}

	/**
	 * Logs to standard error at INFO level, unless log4j is configured already (by
	 * -Dlog4j.configuration or a log4j configuration file on the class path).
	 */
	private static void configureLogging() {
		Logger root = Logger.getRootLogger();
		if (System.getProperty("log4j.configuration") == null && !root.getAllAppenders().hasMoreElements()) {
			root.addAppender(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss,SSS} %-5p [%t] %c{1} - %m%n"), ConsoleAppender.SYSTEM_ERR));
			root.setLevel(Level.INFO);
		}
	}
}
