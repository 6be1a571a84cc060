/*
 * Builds and configures Apache HttpClient 4 clients, partly by carrying settings over from a
 * legacy Commons HttpClient 3 instance. createHttpClient makes a client that the configure methods
 * and copyCookies then modify in place, writing into its parameters, cookie store, credentials
 * provider or scheme registry, so a later call overrides an earlier one for the same setting.
 * configureBasicHttp chains getLocalAddress into configureBindAddress, and getResponseBodyAsString
 * reads the body of a finished response.
 */
package com.bradato.siteharvester.util;

import com.bradato.model.error.PlatformError;
import com.bradato.siteharvester.connector.AuthenticationList;
import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.util.BradatoLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;


import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.archive.modules.ProcessorURI;
import org.archive.modules.credential.BasicOrDigestMethod;
import org.archive.modules.credential.FormBasedMethod;

public class AdapterUtils {
  private static final BradatoLogger LOG = BradatoLogger.getLogger(AdapterUtils.class);
  
  public static DefaultHttpClient createHttpClient(CrawlerConfig config) {
    DefaultHttpClient client = new DefaultHttpClient(
        new PoolingClientConnectionManager());
    
    // Requests go out as HTTP/1.0 whatever the config holds.
    client.getParams().setParameter(org.apache.http.params.CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);
    if(config != null) {
      // The fetch timeout is multiplied by 1000 to give milliseconds, e.g. 30 becomes 30000, and
      // is used for both connecting and socket reads; with a null config the library defaults
      // stay.
      client.getParams().setIntParameter(
          org.apache.http.params.CoreConnectionPNames.CONNECTION_TIMEOUT, 1000 * config.getFetchTimeout());
      client.getParams().setIntParameter(
          org.apache.http.params.CoreConnectionPNames.SO_TIMEOUT, 1000 * config.getFetchTimeout());
    }
    
    return client;
  }

  /**
   * Create a new-style apache http client HttpContext object for a request.
   * Nothing is currently taken over from the legacy client or the URI.
   * @param legacyClient
   * @param uri
   * @return new-style HttpContext object
   */
  public static HttpContext addaptHttpContext(HttpClient legacyClient, ProcessorURI uri) {

    return new BasicHttpContext();
  }

  /**
   * Transfer the cookies in an old commons httpclient to new apache httpclient
   * 
   * @param legacyClient
   * @param client
   */
  public static void copyCookies(HttpClient legacyClient, AbstractHttpClient client) {
    
    // This new store replaces the client's store at the end, so cookies the client already held
    // are dropped and only the legacy cookies remain.
    BasicCookieStore store = new BasicCookieStore();
    
    for (Cookie source : legacyClient.getState().getCookies()) {
      
      BasicClientCookie clientCookie = new BasicClientCookie(source.getName(), source.getValue());
      clientCookie.setDomain(source.getDomain());
      clientCookie.setPath(source.getPath());
      clientCookie.setExpiryDate(source.getExpiryDate());
      clientCookie.setVersion(source.getVersion());
      clientCookie.setComment(source.getComment());
      clientCookie.setSecure(source.getSecure());
      store.addCookie(clientCookie);
    }
    client.setCookieStore(store);
  }
  
  /**
   * Copy configuration from the old style Commons default http client (legacyClient)
   * to the new style apache commons http client.
   *
   * @param legacyClient
   * @param client
   */
  public static void configureBasicHttp(HttpClient legacyClient, org.apache.http.client.HttpClient client) {
    
    
    int soTimeout = legacyClient.getParams().getSoTimeout();
    // Negative legacy values become 0, which HttpClient treats as no socket timeout; e.g. -1
    // becomes 0 while 5000 stays 5000 milliseconds.
    int timeout = soTimeout > 0 ? soTimeout : 0;
    client.getParams().setIntParameter("http.socket.timeout", timeout);

    // An empty string from getLocalAddress means no local address, and configureBindAddress then
    // leaves the bind address unset.
    configureBindAddress(client, getLocalAddress(legacyClient));
  }
  
  /**
   * Configure the apache http client with the supplied unparsed local-address value
   * 
   * @param client
   * @param address unparsed host name or address
   */
  public static void configureBindAddress(org.apache.http.client.HttpClient client, String address) {
         
    // A null or empty address leaves the client unchanged.
    if(StringUtils.isNotEmpty(address)) {
      try {
        InetAddress localAddress = InetAddress.getByName(address);
        HttpParams params = client.getParams();
        params.setParameter(ConnRoutePNames.LOCAL_ADDRESS, localAddress);
      } catch (UnknownHostException e) {
        // The unchecked exception carries only the address text, not the UnknownHostException.
        throw new RuntimeException("Unknown host " + address + " in local-address");
      }
    }
  }
  
  /**
   * Configure HTTP authentication: basic/digest methods become credentials of the client,
   * form-based methods are collected in formAuths.
   * 
   * @param client
   * @param formAuths receives the form-based authentication methods
   * @param authList the authentication methods to configure
   */
  public static void configureHttpAuthentication(AbstractHttpClient client, 
      List<FormBasedMethod> formAuths,
      AuthenticationList authList) {
    // A null list leaves both the client and formAuths untouched.
    if (authList == null) {
      return;
    }
    @SuppressWarnings("deprecation")
    CredentialsProvider credentialsProvider = client.getCredentialsProvider();
    for(Object auth : authList.getMethods()) {
      if(auth instanceof BasicOrDigestMethod) {
        BasicOrDigestMethod authMethod = (BasicOrDigestMethod)auth;
        if(credentialsProvider == null) {
          credentialsProvider = new BasicCredentialsProvider();
        }
        // Credentials are keyed by host, port and realm.
        credentialsProvider.setCredentials(
            new AuthScope(authMethod.getHost(), authMethod.getPort(), authMethod.getRealm()), 
            new UsernamePasswordCredentials(authMethod.getLogin(), authMethod.getPassword()));
      } else if (auth instanceof FormBasedMethod) {
        // Form logins are not applied here but handed back to the caller, so formAuths must be
        // non-null whenever authList holds one.
        formAuths.add((FormBasedMethod)auth);
      } else {
        // Any other type is logged and skipped instead of failing the whole configuration.
        LOG.error(PlatformError.CONFIGURATION_ERROR, "Only BasicOrDigestMethod proxy authentication supported - Ignoring invalid proxy authentication type supplied: %s", auth.getClass().getName());
      }
    }
    client.setCredentialsProvider(credentialsProvider);
  }
  
  public static void configureProxyAuthentication(AbstractHttpClient client, AuthenticationList authList) {
    if (authList == null) {
      return;
    }
    @SuppressWarnings("deprecation")
    CredentialsProvider credentialsProvider = client.getCredentialsProvider();
    for(Object auth : authList.getMethods()) {
      if(auth instanceof BasicOrDigestMethod) {
        BasicOrDigestMethod authMethod = (BasicOrDigestMethod)auth;
        if(credentialsProvider == null) {
          credentialsProvider = new BasicCredentialsProvider();
        }
        credentialsProvider.setCredentials(
            new AuthScope(authMethod.getHost(), authMethod.getPort(), authMethod.getRealm()), 
            new UsernamePasswordCredentials(authMethod.getLogin(), authMethod.getPassword()));
      } else {
        // Form-based methods also land here, since only basic or digest credentials are applied.
        LOG.error(PlatformError.CONFIGURATION_ERROR, "Only BasicOrDigestMethod proxy authentication supported - Ignoring invalid proxy authentication type supplied: %s", auth.getClass().getName());
      }
    }
    client.setCredentialsProvider(credentialsProvider);
  }

  
  /**
   * configure proxy
   *
   * @param client
   * @param proxyHost
   * @param proxyPort
   */
  public static void configureProxy(org.apache.http.client.HttpClient client, String proxyHost, int proxyPort) {
    
    // No host means no proxy is set.
    if (proxyHost == null || proxyHost.length() == 0) {
      return;
    }
    
    HttpHost proxy = new HttpHost(proxyHost, proxyPort);
    // As the default proxy, it routes every request from this client.
    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
  }
  
  public static String getLocalAddress(HttpClient legacyClient) {
    
    // Each missing step yields an empty string, never null, which configureBindAddress treats as
    // no bind address.
    HostConfiguration hc = legacyClient.getHostConfiguration();
    if(hc == null) {
      return "";
    }
    
    InetAddress addr = hc.getLocalAddress();
    if(addr == null) {
      return "";
    }
    
    // getHostName may do a reverse DNS lookup when the address came from a literal IP.
    String hostName = addr.getHostName();
    if(hostName == null) {
      return "";
    }
    
    return hostName;
    
  }
  
  /**
   * Get entity as string.
   * 
   * @param response
   * @return response body entity as string.
   * @throws IOException
   */
  public static String getResponseBodyAsString (HttpResponse response) throws IOException {
    StringBuilder body = new StringBuilder();
    
    // The body is always decoded as UTF-8, ignoring any charset the response declares, and the
    // entity must be present; try-with-resources closes the entity stream too.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
      // Reads 4096 characters at a time; a 10000-character body takes reads of 4096, 4096 and 1808
      // before -1 ends the loop.
      char[] chunk = new char[4096];
      int read;
      while ((read = reader.read(chunk)) != -1) {
        body.append(chunk, 0, read);
      }
    }
    
    return body.toString();
  }
  
  public static void configureSSL(DefaultHttpClient client) {
    try {
      // server certificates and host names are verified by the platform defaults
        SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
        Scheme httpScheme = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());
        Scheme httpsScheme = new Scheme("https", 443, ssf);
        // This is the connection manager's own registry, so the schemes apply to every connection
        // of this client; registering an existing name replaces its earlier scheme.
        SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();

        registry.register(httpScheme);
        registry.register(httpsScheme);
    } catch (Exception e) {
      // Failures are only logged, and the client keeps whatever schemes it already had.
      LOG.warn(PlatformError.CONFIGURATION_ERROR, e, "Failed to configure SSL context: %s", e.getMessage());
    }
  }   
}
