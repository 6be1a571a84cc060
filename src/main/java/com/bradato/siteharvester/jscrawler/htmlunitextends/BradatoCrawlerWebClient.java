package com.bradato.siteharvester.jscrawler.htmlunitextends;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.WebWindow;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import net.sourceforge.htmlunit.corejs.javascript.ErrorReporter;

import org.apache.http.HttpStatus;
import org.apache.log4j.Logger;

/**
 * BradatoCrawlerWebClient.java
 * Extends WebClient in order to handle some special cases
 *
 */
public class BradatoCrawlerWebClient extends WebClient{
	private static Logger log = Logger.getLogger(BradatoCrawlerWebClient.class);
	private 			  String firstRequestedUrl = null;
    private String redirectURL = null;
	/**
	 * Constructor.
	 *
	 * @param pBrowserVersion the browser version to emulate
	 * @param url the first requested URL
	 */
	public BradatoCrawlerWebClient(BrowserVersion pBrowserVersion, String url){
		super(pBrowserVersion);
        setFirstRequestedUrl(url);

        log.trace("Inside BradatoCrawlerWebClient Constructor");
	}

    public String getFirstRequestedUrl() {
        return firstRequestedUrl;
    }

    public void setFirstRequestedUrl(String firstRequestedUrl) {
        this.firstRequestedUrl = firstRequestedUrl;
    }


    /**
	 * Catch the 'JS set location' events and set redirectURL directly
	 *
	 */
	@Override
	public void download(final WebWindow requestingWindow,
	               final String target, final WebRequest request,
	               final boolean isHashJump, final String description) {
	  // A "JS set location" download is never loaded here. Only its target URL is recorded, for
	  // the caller to read through getRedirectURL. All other downloads go to the base class. A
	  // null description throws NullPointerException.
	  if(true == description.equals("JS set location")){
	    log.debug("setRedirectURL URL[" + request.getUrl().toString() + "]");
	    setRedirectURL(request.getUrl().toString());
	    return;
	  }
	  
      super.download(requestingWindow, target, request, isHashJump, description);
    }



   /**
     * Getter for property 'redirectURL'.
     *
     * @return Value for property 'redirectURL'.
     */
    public String getRedirectURL() {
        return redirectURL;
    }

    /**
     * Setter for property 'redirectURL'.
     *
     * @param redirectURL Value to set for property 'redirectURL'.
     */
    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }

    /**
	 * Allows the throwing exception (FailingHttpStatusCodeException) for the base URL and
	 * ignore javaScript generated exception.
	 *
	 * @param webResponse - webResponse help get the requested URL.
	 */
	public void throwFailingHttpStatusCodeExceptionIfNecessary(WebResponse webResponse) {
		// Only look for failures for the first URL.  Future/Redirected URL we just drop on the floor.
	    String url = webResponse.getWebRequest().getUrl().toString();
		// For the first URL, any status other than 200 raises, including 3xx and 204. The URL text
		// must match exactly. firstRequestedUrl must be set before any response is checked, or
		// this line throws NullPointerException.
		if( getFirstRequestedUrl().contentEquals(url) &&
		    webResponse.getStatusCode() != HttpStatus.SC_OK ){
		    log.warn("URL["+ webResponse.getWebRequest().getUrl() +"] Failing status code (" + webResponse.getStatusCode() + ")");
		    throw new FailingHttpStatusCodeException(webResponse);
		}
	}

	/**
	 * Ignores the given error reporter, so javascript errors are not reported strictly.
	 *
	 */
	public void setStrictErrorReporter(ErrorReporter noOpErrorReporter) {
	    // do nothing
	}

    /**
     * Download failures are logged with the URL and then rethrown unchanged. A 30x response whose
     * request carried the JavaScript marker header is followed. Each hop goes through this method
     * again, so chained redirects are followed as long as each response still qualifies.
     */
    @Override
    public WebResponse loadWebResponse(WebRequest webRequest) throws IOException {
        WebResponse webResponse = null;
        try {
            webResponse = super.loadWebResponse(webRequest);
        } catch (IOException e) {
            log.warn( String.format("URL[%s] Problem downloading URL '%s'", webRequest.getUrl().toString(), e.getMessage()) );
            throw e;
        }
        
        // If the requested url was a 30x series response and the headers say it was requested by JavaScript
        // then we want to follow the redirect
        if( webResponse != null && isRedirectedScript( webRequest, webResponse ) ) {
            URL origURL = webRequest.getUrl();
            URL newURL = null;
            String location = webResponse.getResponseHeaderValue("Location");
            // Check if the URL was specified as an absolute URL
            if( !location.startsWith("http") ) {
                try {
                    // It isn't so resolve it against the requested URL, as a browser does
                    newURL = new URL( origURL, location );
                } catch (MalformedURLException e) {
                    log.warn( String.format("Error building URL when attempting to handle JavaScript redirect to '%s' from '%s'", location, origURL.toString()) );
                }
            } else {
                // A malformed absolute Location throws MalformedURLException, an IOException, to
                // the caller.
                newURL = new URL( location );
            }
            
            // If a valid URL was generate create a new request and load it
            if( newURL != null ) {
                // The new request is built from the original request but points at the redirect
                // target.
                WebRequest newWebRequest = new WebRequest( webRequest, newURL );
                webResponse = loadWebResponse(newWebRequest);
            }
        }
        
        return webResponse;
    }

    /**
     * Checks to see if the WebResponse is a 30x redirect that was requested by JavaScript
     * @param webRequest The WebRequest provided to the WebResponse
     * @param webResponse The WebResponse
     * @return True if this is a JavaScript requested redirect, false otherwise
     */
    private boolean isRedirectedScript( WebRequest webRequest, WebResponse webResponse ) {
        // Get the response status code
        int statusCode = webResponse.getStatusCode();
        // Check to see if the status code was in the 30x range.
        // We only want to do this if the status code was in the 30x range,
        // the header specified it came from JavaScript and there is a target to follow
        if( statusCode >= 300 && statusCode <= 308 && 
           webRequest.getAdditionalHeaders() != null &&
           "1".equals( webRequest.getAdditionalHeaders().get( "Bradato-JavaScript" ) ) &&
           webResponse.getResponseHeaderValue("Location") != null ) {
            
            return true;
        }
        return false;
    }
}
