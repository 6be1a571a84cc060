/*
 * Collects HtmlUnit JavaScript errors for a page load so the caller can read them back afterwards.
 * Timeouts, malformed script URLs and script load failures each try to record an error code with
 * the script URL and either the execution time or the error message. Only the first one is
 * recorded, because each handler writes only while errorCode is still 0; later errors are just
 * logged. Plain script exceptions are dropped. Calling setError(0) reopens the guard so the same
 * listener can record again.
 */
package com.bradato.siteharvester.jscrawler.exception;

import com.bradato.siteharvester.jscrawler.BrowserExecutor;
import com.gargoylesoftware.htmlunit.ScriptException;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.javascript.JavaScriptErrorListener;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

public class ErrorListener implements JavaScriptErrorListener {
	
 	private static Logger log = Logger.getLogger(ErrorListener.class);
 	
	// if scripts time out, contain malformed URLs OR fail to load
    // then this error code fills in that data.
    // Only the first error is recorded; later ones are just logged.
    private int errorCode = 0;
    /**
     * Set only by timeoutError, so it stays 0 when the first recorded error was a load failure.
     */
    private long executionTime = 0;
    /**
     * Holds the page URL for a timeout, but the failing script's URL for the two load errors.
     */
    private String scriptUrl;
    /**
     * Filled only by the two load-failure handlers.
     */
    private String scriptLoadErrorMessage;
            
	/**
	 * Script exceptions are ignored
	 */
	@Override
	public void scriptException(HtmlPage htmlPage, ScriptException scriptException) {
	}

	/**
	 * Script executed for too long!
	 */
	@Override
	public void timeoutError(HtmlPage htmlPage, long allowedTime,
			long executionTime) {
		
		// do not overwrite
		if (0 == errorCode) {
			// The timeout callback gives no script URL, so the page URL is stored instead.
			errorCode = BrowserExecutor.ERR_SCRIPT_EXE_TIMEOUT;
			scriptUrl = htmlPage.getUrl().toString();
			this.executionTime = executionTime;
			
			log.warn("URL[" + scriptUrl + "] Error code = " + errorCode + ". " +
					 "Error Message = Script execution timeout occurred. " + 
					 "Allowed Time: " + allowedTime + " milliseconds. " +  
					 " Time Taken: " + executionTime + " milliseconds."); 
		}
		else {
			log.warn("URL[" + htmlPage.getUrl() + "] Error code = " + BrowserExecutor.ERR_SCRIPT_EXE_TIMEOUT + ". " +
					 "Error Message = Another call to timeoutError(). " + 
					 "Allowed Time: " + allowedTime + " milliseconds. " +  
					 " Time Taken: " + executionTime + " milliseconds."); 
		}
	}

	/**
	 * script URL was malformed
	 */
	@Override
	public void malformedScriptURL(HtmlPage htmlPage, String url,
			MalformedURLException malformedURLException) {
		
		// do not overwrite
		if (0 == errorCode) {
			// Malformed URLs are filed under ERR_SCRIPT_LOAD_FAILED, the same code as download
			// failures, so getError cannot tell the two apart. The exception text in
			// scriptLoadErrorMessage is what distinguishes them.
			errorCode = BrowserExecutor.ERR_SCRIPT_LOAD_FAILED;
			scriptUrl = url;
			scriptLoadErrorMessage = malformedURLException.getMessage();
			
			log.warn("URL[" + url + "] Error code: " + BrowserExecutor.ERR_SCRIPT_EXE_TIMEOUT + 
					 " - Failed to load script due to timeout - " + malformedURLException.getMessage());
		}
		else {
			log.warn("URL[" + url + "] Error code: " + BrowserExecutor.ERR_SCRIPT_EXE_TIMEOUT + 
					 " - Failed to load script due to malformed script URL - " + malformedURLException.getMessage());
		}
	}
	
	/**
	 * Error while downloading the script
	 */
	@Override
	public void loadScriptError(HtmlPage htmlPage, URL url,
	Exception exception) {
		// do not overwrite
		if (0 == errorCode) {
			errorCode = BrowserExecutor.ERR_SCRIPT_LOAD_FAILED;
			// Here url is the script's own address, not the page's.
			scriptUrl = url.toString();
			scriptLoadErrorMessage = exception.getMessage();
			
			log.warn("URL[" + url.toString() + "] Error code: " + errorCode + 
					" - Failed to load script. " + exception.getMessage());
		}
		else {
			log.warn("URL[" + url.toString() + "] Error code: " + BrowserExecutor.ERR_SCRIPT_LOAD_FAILED + 
					 " - Failed to load script due to malformed script URL - " + exception.getMessage());
		}
	}

	public int getError ()
	{
		return (errorCode);
	}
	
	/**
	 * Writing 0 reopens the first-error guard used by the three handlers; any other value blocks
	 * them from recording.
	 */
	public void setError (int pErrorCode)
	{
		errorCode = pErrorCode;
	}
	
	public long getExecutionTime ()
	{
		return (executionTime);
	}
	
	public void setExecutionTime (long pExecutionTime)
	{
		executionTime = pExecutionTime;
	}
	
	public String getScriptUrl ()
	{
		return (scriptUrl);
	}
	
	public void setScriptUrl (String pScriptUrl)
	{
		this.scriptUrl = pScriptUrl;
	}
	
	public String getScriptLoadErrorMsg ()
	{
		return (scriptLoadErrorMessage);
	}
	
	public void setScriptLoadErrorMsg (String pErrorMsg)
	{
		this.scriptLoadErrorMessage = pErrorMsg;
	}
}
