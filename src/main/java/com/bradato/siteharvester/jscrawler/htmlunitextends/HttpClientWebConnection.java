package com.bradato.siteharvester.jscrawler.htmlunitextends;

import com.bradato.siteharvester.htmlunit.BradatoHttpWebConnection;
import com.bradato.siteharvester.jscrawler.exception.EncodingHandler;
import com.gargoylesoftware.htmlunit.DownloadedContent;
import com.gargoylesoftware.htmlunit.WebClient;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.log4j.Logger;

/**
 * HttpClientWebConnection.java
 * Extends BradatoHttpWebConnection in order to use a given HttpClient, remember the requested URL
 * and force the encoding of responses.
 */
public class HttpClientWebConnection extends BradatoHttpWebConnection {

    /** Log. */
    private static Logger log = Logger.getLogger(HttpClientWebConnection.class);
    static final String HTTP_CONTENTTYPE__HEADER = "Content-Type";

    /** forcedEncoding can contain the encoding use for html response. */
    private String encoding = null;
    
    private String requestUrl;

	private EncodingHandler encodingHandler;
	
	private AbstractHttpClient httpClient;

    /**
     * Instantiates a new http client web connection.
     *
     * @param webClient the web client
     * @param pHttpClient the http client
     */
    public HttpClientWebConnection(WebClient webClient, AbstractHttpClient pHttpClient) {
        super(webClient);
        // getHttpClient returns this instance, so every request from this connection goes through
        // the supplied client.
        httpClient = pHttpClient;
    }

    /**
     * Return the HTTP client given to the constructor.
     *
     * @return the HTTP client
     */
    @Override
    protected synchronized AbstractHttpClient getHttpClient() {
        return httpClient;
    }

    public EncodingHandler getEncodingHandler() {
		return encodingHandler;
	}

	/**
	 * Null is ignored, so once a handler is set it cannot be cleared. A handler must be set before
	 * any download with a forced encoding, or the override check throws NullPointerException.
	 */
	public void setEncodingHandler(EncodingHandler encodingHandler) {
		if (null != encodingHandler) {
			this.encodingHandler = encodingHandler;
		}
	}

    /**
     * To set encoding
     * @param pEncoding - pEncoding is use encoding for response.
     */
    public void setForcedEncoding(String pEncoding) {
        encoding = pEncoding;
    }

    /**
     * To get encoding
     * @return String as used encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * {@inheritDoc}
	 */
    @Override
    protected void onResponseGenerated(HttpUriRequest httpMethod) {

        // Only the most recent request URI is kept per connection. downloadResponseBody passes it
        // to the encoding handler and uses it in its logs.
        setRequestUrl(httpMethod.getURI().toString());
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected DownloadedContent downloadResponseBody(HttpResponse httpResponse) throws IOException {
        /*
         * use crawlerconfig encoding to override encoding of response where it is specific for the URL. 
         */
        if (null!= getEncoding()) {
            // With no forced encoding the response headers are left untouched.
            Header contentTypeHeader = httpResponse.getFirstHeader(HTTP_CONTENTTYPE__HEADER);
            log.trace("URL["+ getRequestUrl() +"] Response " + contentTypeHeader);
            if (null!= contentTypeHeader ){
                // if encoding header contains the given encoding, do not override.
            	if (getEncodingHandler().overrideEncoding(getRequestUrl(), contentTypeHeader.getValue())) { 
	                String contentTypeValue = contentTypeHeader.getValue();
	                String charSet = null;
	                /*
	                 * Find encoding specified in the 'charset=' directive.
	                 */
	                StringTokenizer directives= new StringTokenizer(contentTypeValue, ";");
	                /*
	                 *  Read next tag. Find directive 'charset' and specified value.
	                 *  Do nothing if charSet not found.
	                 */
	                while (directives.hasMoreTokens()) { 	
	                    String token = directives.nextToken();
	                    StringTokenizer directiveParts= new StringTokenizer(token, "=");
	                    /*
	                     * Get next value, check the key match with charset.
	                     */
	                    while (directiveParts.hasMoreTokens()) {
	                        String value = directiveParts.nextToken();
	                        // matches() requires the whole trimmed token to be exactly "charset".
	                        // The check is case-sensitive, so "Charset" is not found and the
	                        // encoding is appended instead.
	                        if (value.trim().matches("charset")) {
	                            charSet = directiveParts.nextToken();
	                            break;
	                        }
	                    }
	                    if (null != charSet) {
	                        break;
	                    }
	                }
	                /*
	                 * If charset found, replace value with new encoding.
	                 * else append as end of content type.
	                 */
	                if (null != charSet) {
	                    // replace() substitutes every occurrence of the old charset text anywhere
	                    // in the header value. For example, "text/html; charset=ISO-8859-1" with
	                    // forced "UTF-8" becomes "text/html; charset=UTF-8".
	                    contentTypeValue = contentTypeValue.replace(charSet, getEncoding());
	                } else {
	                    // For example, "text/html" with forced "UTF-8" becomes "text/html;
	                    // charset=UTF-8".
	                    contentTypeValue = contentTypeValue + "; charset=" + getEncoding();
	                }
					log.trace("URL[" + getRequestUrl() + "] Setting "
							+ HTTP_CONTENTTYPE__HEADER + " in response: "
							+ contentTypeValue);
	                httpResponse.setHeader(HTTP_CONTENTTYPE__HEADER, contentTypeValue);
            	}
            }   else {
            	if (true == getEncodingHandler().overrideEncoding(getRequestUrl(), null ) ) {
            		// With no Content-Type header, the new value carries only the charset and no
            		// media type, for example ";charset=UTF-8".
            		httpResponse.setHeader(HTTP_CONTENTTYPE__HEADER, ";charset=" + getEncoding());
            	}
            }
        }
        // The base class reads the body after the header change, so the rewritten charset applies
        // to the decoding.
        return super.downloadResponseBody(httpResponse);
    }

	/**
	 * @return the requestUrl
	 */
	@Override
	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * @param requestUrl the requestUrl to set
	 */
	@Override
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	/**
	 * The supplied HttpClient is never closed by this connection.
	 */
	@Override
	public synchronized void shutdown() {
		// Nothing to do
	}
}
