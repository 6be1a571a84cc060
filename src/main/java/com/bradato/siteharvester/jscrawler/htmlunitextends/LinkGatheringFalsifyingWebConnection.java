package com.bradato.siteharvester.jscrawler.htmlunitextends;

import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.util.FalsifyingWebConnection;

import java.io.IOException;

/**
 * LinkGatheringFalsifyingWebConnection.java
 * Extending FalsifyingWebConnection in order to keep a falsifying flag and the last gathered link.
 *
 */
public class LinkGatheringFalsifyingWebConnection extends FalsifyingWebConnection {
	
	private boolean falsifying = false;
	private String lastLink = null;
    
	/**
	 * Constructor.
	 * @param webClient WebClient
	 * @throws IllegalArgumentException
	 */
	public LinkGatheringFalsifyingWebConnection(final WebClient webClient) throws IllegalArgumentException {
		super(webClient);
	}

	public String getLastLink() {
		return lastLink;
	}
	
	public void setLastLink(String pLastLink) {
		this.lastLink = pLastLink;
	}
	
	
	public boolean isFalsifying() {
		return falsifying;
	}

	/**
	 * Switching the flag in either direction clears lastLink. A link gathered before the switch is
	 * therefore never reported after it.
	 */
	public void setFalsifying(boolean pFalsifying) {
		this.falsifying = pFalsifying;
		lastLink = null;
	}

	/**
	 * While falsifying, records the requested URL as the last link and answers with an empty page
	 * instead of fetching it; otherwise the wrapped connection fetches it. The answer is a 204, so
	 * HtmlUnit keeps the clicked page in its window and the next click still runs on it.
	 */
	@Override
	public WebResponse getResponse(WebRequest request) throws IOException {
		if (!falsifying) {
			return super.getResponse(request);
		}
		lastLink = request.getUrl().toString();
		return createWebResponse(request, "", "text/html", 204, "No Content");
	}

}
