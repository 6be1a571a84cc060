package com.bradato.siteharvester.htmlunit;

import com.gargoylesoftware.htmlunit.WebRequest;

/**
 * Interface to intercept the html unit download request.
 */
public interface IDownloadInterceptor {
	
	/**
	 * Verify the url of a WebRequest and determine whether we should skip that request and save time.
	 */
	public String shouldIntercept(WebRequest requestSettings);

}
