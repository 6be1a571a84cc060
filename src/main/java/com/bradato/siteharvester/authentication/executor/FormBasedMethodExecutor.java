/*
 * Performs a form login through a shared HttpClient so that the cookies it earns stay in the
 * client's state for later requests. It builds a POST or GET to the configured form URI, lets the
 * credential fill it in, sends it, follows one 302 redirect, then compares the client's cookies
 * before and after. A suspected failed login is only logged, never thrown.
 */
package com.bradato.siteharvester.authentication.executor;

import com.bradato.model.BradatoException;
import com.bradato.model.error.PlatformError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.credential.FormBasedMethod;
import org.archive.net.UURI;
import org.archive.net.UURIFactory;

public class FormBasedMethodExecutor implements AuthenticationMethodExecutor {

	private final static BradatoLogger log = BradatoLogger.getLogger(FormBasedMethodExecutor.class);

	@Override
	public void execute(UURI baseUuri, FormBasedMethod auth, HttpClient http) throws BradatoException, IOException {
		HttpMethod method = null;
		GetMethod getRedirect = null;
    	try {
	        // Any other method value, compared case-insensitively and including null, falls back
	        // to GET.
	        if ("POST".equalsIgnoreCase(auth.getFormAuthMethod())) {
	            method = new PostMethod(auth.getFormAuthUri());
	        } else {
	            method = new GetMethod(auth.getFormAuthUri());
	        }
	        UURI uri = UURIFactory.getInstance(auth.getFormAuthUri());
	        // A false return stops the login with a configuration error before any request is
	        // sent.
	        if (!auth.populate(new CrawlURI(uri), http, method, null)) {
				throw new BradatoException(PlatformError.CONFIGURATION_ERROR,
						"Failed to populate authentication form for %s",
						auth.getFormAuthUri()
						);
	        }
        
            log.info("Doing form based authentication on %s", method.getURI());
            // Taken before executeMethod so that cookies set by the login response and the
            // redirect appear as differences.
            Map<String, String> cookiesBeforeAuth = HttpAuthenticationUtils.getCookies(http);
            http.executeMethod(method);
            Header location = null;
	        // Only status 302 is followed; other redirect codes leave location null, and only the
	        // form response's cookies are compared.
	        if(method.getStatusCode() == 302) {
	        	location = method.getResponseHeader("Location");
	        	if(location != null) {
	                log.info("Redirect to %s returned for form based authentication on %s", location.getValue(), method.getURI());
	        	}else {
	                log.info("Redirect (but with no location) returned for form based authentication on %s", method.getURI());        		
	        	}
	        }
	        
	        if(location != null) {
	        	String locationStr = location.getValue();
	        	UURI dest = UURIFactory.getInstance(baseUuri, locationStr);
	        	String fullLocation = dest.getURI();
	        	log.info("Doing GET on %s (%s) from redirect returned for form based authentication on %s", locationStr, fullLocation, method.getURI());
	        	getRedirect = new GetMethod(fullLocation);
	        	http.executeMethod(getRedirect);
	        	log.info("Redirected GET returned status %d for form based authentication on %s", getRedirect.getStatusCode(),method.getURI());
	        }
            // Includes any cookies set by the redirected GET.
            Map<String, String> cookiesAfterAuth = HttpAuthenticationUtils.getCookies(http);
            CookieDiffer cookieDiffer = new CookieDiffer(cookiesBeforeAuth, cookiesAfterAuth);
            if(cookieDiffer.hasPotentialLoginFailure()){
                // Both bodies are decoded as UTF-8 for the log message, whatever charset the
                // response declared.
                log.info("No new cookies returned for form based authentication on %s - the login may have failed - returned content was [%s]%s", method.getURI(), new String(method.getResponseBody(), "UTF-8"), getRedirect==null? "" : " with redirect content [" + new String(getRedirect.getResponseBody(), "UTF-8") + "]");
            }          
    	} finally {
    		// Releases the form request's and the redirect's connections even when populate or
    		// execute throws.
    		if(method != null) {
    			method.releaseConnection();
    		}
    		if(getRedirect != null) {
    			getRedirect.releaseConnection();
    		}
    	}
    }
}
