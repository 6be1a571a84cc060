/*
 * Records a refresh that HtmlUnit reports for a page instead of following it: the target URL, the
 * delay in seconds, and whether a Refresh response header or a meta tag asked for it. Callers read
 * these values through the getters after the page load. A later refresh overwrites an earlier one.
 */
package com.bradato.siteharvester.jscrawler.exception;

import com.bradato.siteharvester.jscrawler.BrowserExecutor;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.RefreshHandler;

import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;

public class MetaRedirectHandler implements RefreshHandler {

	private String redirectURL = null;
	private BrowserExecutor.RedirectType redirectType = BrowserExecutor.RedirectType.NONE; // default
	private int redirectThreshold = 0;
	
	private static Logger log = Logger.getLogger(MetaRedirectHandler.class);
	
	@Override
	public void handleRefresh(Page page, URL url, int seconds)
			throws IOException {
		
		log.debug("inside handleRefresh URL[" + url + "] after " + seconds + "secs");
		
		// A Refresh header on the page's own response means the server asked for the refresh;
		// otherwise the refresh is put down to a meta tag.
		if (null != page.getWebResponse().getResponseHeaderValue("Refresh")) {
			// refresh requested by a server response header
			setRedirectType(BrowserExecutor.RedirectType.SERVER_REFRESH);
		}
		else {
			// refresh requested by a meta tag
			setRedirectType(BrowserExecutor.RedirectType.META);
		}
		
		setRedirectURL(url.toString());
		// The delay is stored unchanged, so a 5-second refresh gives a threshold of 5.
		setRedirectThreshold(seconds);
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}

	public BrowserExecutor.RedirectType getRedirectType() {
		return redirectType;
	}

	public void setRedirectType(BrowserExecutor.RedirectType redirectType) {
		this.redirectType = redirectType;
	}

	public int getRedirectThreshold() {
		return redirectThreshold;
	}

	public void setRedirectThreshold(int redirectThreshold) {
		this.redirectThreshold = redirectThreshold;
	}
}
