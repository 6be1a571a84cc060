/*
 * Checks the URL of each HtmlUnit request against the exclusion rules given to the constructor and
 * returns what SiteHarvesterUtils.findMatch reports for it. The rule list is kept as passed in and
 * consulted on every call.
 */
package com.bradato.siteharvester.htmlunit;

import com.bradato.platform.util.Pair;
import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.gargoylesoftware.htmlunit.WebRequest;

import java.util.List;

/**
 * This class will make sure we don't download those scripts that match the configured exclusion pattern. 
 */
public class ScriptDownloadInterceptor implements IDownloadInterceptor {
	
	private List<Pair<CrawlerConfig.MatchType, String>> scriptExcludeRules = null;
	
	public ScriptDownloadInterceptor(List<Pair<CrawlerConfig.MatchType,String>> scriptExcludeRules){
		this.scriptExcludeRules = scriptExcludeRules;
	}

	/**
	 * @see com.bradato.siteharvester.htmlunit.IDownloadInterceptor#shouldIntercept(com.gargoylesoftware.htmlunit.WebRequest)
	 */
	@Override
	public String shouldIntercept(WebRequest request) {
		final String scriptUrl = request.getUrl().toString();
		
		if (null != scriptUrl) {
			final String excludeMatch = SiteHarvesterUtils.findMatch(scriptUrl, scriptExcludeRules);
			if (null != excludeMatch) {
				return excludeMatch;
			}
		}
		
		// A null result means no rule matched, so the request is not intercepted.
		return null;
	}
	
}
