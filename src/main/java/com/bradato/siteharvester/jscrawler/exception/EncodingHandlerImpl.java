/*
 * Overrides an encoding when it is null or contains the text "html", as in "text/html", and keeps
 * any other value. The url is not consulted.
 */
package com.bradato.siteharvester.jscrawler.exception;

import org.apache.log4j.Logger;

public class EncodingHandlerImpl implements EncodingHandler {
	static Logger log = Logger.getLogger(EncodingHandlerImpl.class);
	@Override
	public boolean overrideEncoding(String url, String encodingValue) {
		if (null == encodingValue || encodingValue.contains("html")) {
			log.trace("Overriding encoding: " + encodingValue); 
			return true;
		}
		
		return false;
	}

}
