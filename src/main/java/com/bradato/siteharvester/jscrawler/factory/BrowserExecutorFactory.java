/*
 * Maps an executor type name to a browser executor, building a new HtmlUnit-backed instance on
 * every matching call.
 */
package com.bradato.siteharvester.jscrawler.factory;

import com.bradato.siteharvester.jscrawler.BrowserExecutor;
import com.bradato.siteharvester.jscrawler.HtmlUnitBrowserExecutor;

import org.apache.log4j.Logger;

public class BrowserExecutorFactory {
    /** Log. */
    private static Logger log = Logger.getLogger(BrowserExecutorFactory.class);
    
    public static final String BROWSER_EXECUTOR_HTMLUNIT = "HtmlUnit"; 

    /**
     * pExecutorType must not be null, because equals is called on it; the match is case-sensitive,
     * so "htmlunit" returns null.
     */
    public static BrowserExecutor getBrowserExecutor(String pExecutorType) {
        BrowserExecutor browserExecutor = null;
        
        // Only the HtmlUnit engine is supported; any other type yields null.
        if ( pExecutorType.equals(BROWSER_EXECUTOR_HTMLUNIT) ) {
            log.trace("Creating HtmlUnitBrowserExecutor");
            browserExecutor = new HtmlUnitBrowserExecutor();
        }
        
        return browserExecutor;
    }
}
