package com.bradato.siteharvester.jscrawler.exception;

/**
 * Decides, for a URL, whether its reported encoding should be overridden.
 */
public interface EncodingHandler {
	public boolean overrideEncoding(String url, String encoding);
}
