/*
 * Defines how a URL is fetched through a caller-supplied Apache HttpClient and reported back as a
 * PageInfo: the page DOM as a string, links, redirect details, timings and detected encoding.
 * Failures are thrown as BrowserExecutorException subtypes that carry a numeric code. Timeouts,
 * the size limit, the encoding handler and the cookie policy are configured through the paired
 * setters. The nested exception and PageInfo constructors are package-private, so only classes in
 * this package can build results and failures.
 */
package com.bradato.siteharvester.jscrawler;

import com.bradato.siteharvester.jscrawler.exception.EncodingHandler;
import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.log4j.Logger;

/**
 * Wrapper for the <code>WebClient</code> to perform actions on the passed
 * URL.
 *
 */
public interface BrowserExecutor {
	
	/**
	 * These codes lie in 10001–10010, above any HTTP status code, which matters because
	 * StandardHttpStatusCodeException puts an HTTP status such as 404 into the same errorCode
	 * field.
	 */
	public static final int ERR_URL_NULL                           = 10001;	    // Error: URL is null
	public static final int ERR_URL_INVALID                        = 10002;	    // Error: URL is invalid or malformed
	public static final int ERR_SCRIPT_EXE_TIMEOUT                 = 10003;	    // Error: Timeout occured during script execution
	public static final int ERR_BACKGROUND_SCRIPT_EXE_TIMEOUT      = 10004;     // Error: Timeout occured during background script execution
	public static final int ERR_SCRIPT_LOAD_FAILED                 = 10005;	    // Error: Failed to load script (external), script load error handler causes this
	public static final int ERR_INVALID_REQUEST_PAGE               = 10006;	    // Error: request page (or url) seems invalid like LOGIN PAGE
	public static final int ERR_UNKNOWN                            = 10007;	    // General error: catch all
	public static final int ERR_EXCEEDED_MAX_FILE_SIZE             = 10008;	    // Exceeded maximum file size
	public static final int ERR_HTTPCLIENT_REDIRECTION_ENABLED     = 10009;	    // Httpclient redirection enabled
	public static final int ERR_INVALID_INPUT                      = 10010;	    // Invalid parameters supplied
	
	//  1MB
    public static final long MAX_FILE_SIZE = 1048576;
    
	
	// Apache Logging
	static Logger log = Logger.getLogger(BrowserExecutor.class);

	 public void setFetchTimeout(long fetchTimeout);
	 public long getFetchTimeout();
	 
	 public void setScriptExecutionTimeout(long scriptExecutionTimeout);
	 public long getScriptExecutionTimeout();
	 
	 public void setBackgroundScriptExeWaitTime(long backgroundScriptExeWaitTime);
	 public long getBackgroundScriptExeWaitTime();
	 
	 public void setEncodingHandler(EncodingHandler encodingHandler);
	 public EncodingHandler getEncodingHandler();
	 
	 /**
	  * This is a per-instance limit; the MAX_FILE_SIZE constant above is 1048576 = 1024 × 1024
	  * bytes.
	  */
	 public void setHtmlMaxFileSize(long htmlFileSize);
	 public long getHtmlMaxFileSize();
	 
	 public void setCookieSpecPolicy(String cookieSpecPolicy);
	 public String getCookieSpecPolicy();
	 
	/**
	 * Execute actions on the passed URL
	 * @param url URL to honor
	 * @return <code>PageInfo</code> specifying information
	 * extracted from the passed URL.
	 */
	public PageInfo execute(AbstractHttpClient httpClient,String url, String suggestedEncoding) throws BrowserExecutorException;
	
	/**
	 * All redirection types to identify disparate redirection patterns or to log information
	 */
	public static enum RedirectType {
		/**
		 * Default value: PageInfo and MetaRedirectHandler both start with NONE until a redirect is
		 * recorded.
		 */
		NONE,
		/**
		 * META and SERVER_REFRESH are set by MetaRedirectHandler, depending on whether the
		 * response carried a Refresh header.
		 */
		META,
		SERVER_REFRESH,
		JAVASCRIPT,
		/**
		 * Named after HTTP 3xx redirect status codes.
		 */
		STATUS_301,
		STATUS_302,
		STATUS_303,
		STATUS_305,
		STATUS_306,
		STATUS_307
	}

	/**
	 * Base of the failures execute declares. It holds a code and a description. The code is a
	 * long, so the int constants above widen into it without a cast.
	 */
	public static class BrowserExecutorException extends Exception {
    	
    	// what the error code means can be viewed in the constants of <code>BrowserExecutor</code>
    	private long mErrorCode; 
    	private String mErrorDesc;
    	
		/**
		 * Leaves the code at 0 and the description null; 0 matches none of the BrowserExecutor
		 * constants.
		 */
		public BrowserExecutorException() {
			super();
		}
		
		/**
		 * Every subclass constructor below passes through this one.
		 */
		public BrowserExecutorException(long pErroCode, String pErrorDesc) {
			super();
			setErrorCode(pErroCode);
			setErrorDesc(pErrorDesc);
		}
		
		public long getErrorCode() {
    		return mErrorCode;
    	}
		
    	public void setErrorCode(long pErrCode)
    	{
    		this.mErrorCode = pErrCode;
    	}
    	
    	public String getErrorDesc() {
    		return mErrorDesc;
    	}
		
    	public void setErrorDesc(String pErrDesc)
    	{
    		this.mErrorDesc = pErrDesc;
    	}
    	
	}
	
	/**
	 * The subclass constructors are package-private, so code outside this package can only catch
	 * these exceptions, not create them.
	 */
	public static class BrowserScriptExecutionTimeoutException extends BrowserExecutorException {
		BrowserScriptExecutionTimeoutException(long pErrorCode, String pErrorDesc) {
    		super(pErrorCode, pErrorDesc);
    	}
	}
	
	/**
	 * Copies the HtmlUnit exception's status code and message, so getErrorCode returns an HTTP
	 * status such as 404 rather than a 1000x code. The HtmlUnit exception itself is not kept as a
	 * cause.
	 */
	public static class StandardHttpStatusCodeException extends BrowserExecutorException {
		StandardHttpStatusCodeException(FailingHttpStatusCodeException e) {
			super(e.getStatusCode(),e.getStatusMessage());
		}
		
	}

	public static class InvalidURLException extends BrowserExecutorException {
    	InvalidURLException(long pErrorCode, String pErrorDesc) {
    		super(pErrorCode, pErrorDesc);
    	}
	}
	
	public static class InvalidRequestPageException extends BrowserExecutorException {
    	InvalidRequestPageException(long pErrorCode, String pErrorDesc) {
    		super(pErrorCode, pErrorDesc);
    	}
	}
	
	public static class InvalidInputException extends BrowserExecutorException {
    	InvalidInputException(long pErrorCode, String pErrorDesc) {
    		super(pErrorCode, pErrorDesc);
    	}
	}
	
	public static class FileSizeLimitExceededException extends BrowserExecutorException {
    	FileSizeLimitExceededException(long pErrorCode, String pErrorDesc) {
    		super(pErrorCode, pErrorDesc);
    	}
	}
	
	public static class UnknownException extends BrowserExecutorException {
		UnknownException(long pErrorCode, String pErrorDesc) {
			super(pErrorCode, pErrorDesc);
		}
	}
	
	/**
	 * One hyperlink from a page: its anchor text and its target. Both stay null until set.
	 */
	public static class LinkInfo {
		
		private String anchorText = null;
		private String link = null;
		
		public void setAnchorText (String pAnchorText)
		{
			anchorText = pAnchorText;
		}

		public String getAnchorText ()
		{
			return anchorText;
		}
		
		public void setAnchorLink (String pAnchorLink)
		{
			link = pAnchorLink;
		}

		public String getAnchorLink ()
		{
			return link;
		}
	}
	
	/**
	 * Stores the result of a <code>BrowserExecutor</code>'s
	 * <code>execute</code> method
	 */
	public static class PageInfo {
		/**
		 * The list is never reassigned, and getLinks returns it directly, so callers fill it by
		 * adding to the returned list and it is never null.
		 */
		private List<LinkInfo> links = new ArrayList<LinkInfo>();
		private String dom = null;
		private String redirect = null;
		/**
		 * Stays NONE when no redirect was recorded.
		 */
		private RedirectType redirectType = RedirectType.NONE;
		/**
		 * timeToDownload starts at 0, while the two JavaScript times below use -1 to mean not
		 * recorded.
		 */
		private long timeToDownload = 0;
		private long jsCompletedTime = -1;
		private long jsBeganTime = -1;
		private boolean partialScriptExec = false;
		private int redirectThreshold = 0; // the amount of time it should take to redirect
		/**
		 * Null until an encoding is detected and set.
		 */
		private String detectedEncoding;
		private String canonicalPage = null;
		
		/**
		 * Package-private, so only classes in this package create results.
		 */
		PageInfo() {
		}
		
		public List<BrowserExecutor.LinkInfo> getLinks() {
			return links;
		}
		
		public void setDom(String pDom) {
			dom = pDom;
		}
		
		public String getDom() {
			return dom;
		}
		
		
		public void setRedirectUrl(String pRedirectUrl) {
			redirect = pRedirectUrl;
		}

		public String getRedirectUrl() {
			return redirect;
		}
		
		public void setRedirectType(
				BrowserExecutor.RedirectType pRedirectType) {
			redirectType = pRedirectType;
		}
		
		public BrowserExecutor.RedirectType getRedirectType() {
			return redirectType;
		}
		
		public void setTimeToDownLoad(long pTimeToDownload) {
			timeToDownload = pTimeToDownload;
		}

		public long getTimeToDownLoad() {
			return timeToDownload;
		}
		
		public void setJsCompletedTime(long pJsCompletedTime) {
			jsCompletedTime = pJsCompletedTime;
		}

		public long getJsCompletedTime() {
			return jsCompletedTime;
		}
		
		public void setJsBeganTime(long pJsBeganTime) {
			jsBeganTime = pJsBeganTime;
		}

		public long getJsBeganTime() {
			return jsBeganTime;
		}
		
		public void setPartialScript(boolean pPartialScriptExec) {
			partialScriptExec = pPartialScriptExec;
		}

		public boolean getPartialScript() {
			return partialScriptExec;
		}
		
		public int getRedirectThreshold(){
			return redirectThreshold;
		}
		
		public void setRedirectThreshold(int pRedirectThreshold) {
			redirectThreshold = pRedirectThreshold;
		}
		
		public String getDetectedEncoding(){
			return detectedEncoding;
		}
		
		public void setDetectedEncoding(String encoding){
			detectedEncoding = encoding;
		}
		
		public String getCanonical(){
			return canonicalPage;
		}
		
		public void setCanonical(String canonical){
			canonicalPage = canonical;
		}
		
	}
}
