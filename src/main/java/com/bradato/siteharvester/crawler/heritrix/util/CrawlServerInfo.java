package com.bradato.siteharvester.crawler.heritrix.util;

import com.bradato.model.error.ConnectorError;
import com.bradato.perfmon.client.api.PerfmonClient;
import com.bradato.platform.perfmon.model.SystemEvent;
import com.bradato.platform.util.SpringRemotingException;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.modules.net.CrawlServer;
import org.archive.net.UURI;

/**
 * Represents the accumulated info about a particular server, keyed by the host and port of URIs.  Used to determine whether all requests
 * to a particular server are failing and thus that server should not be crawled any longer.
 */
public class CrawlServerInfo {
    private static final BradatoLogger log = BradatoLogger.getLogger(CrawlServerInfo.class);
    
    /** Used when we can't figure out a server key for a URI. */
    private static final String DEFAULT_SERVER_KEY = "default";
    
    private String serverKey;
    private long minDelay = 0;
    private long maxDelay = 0;
    private long maxErrors = 0;
    private PerfmonClient perfmonClient;
    private String connectorName;
    
    private AtomicBoolean isSeed = new AtomicBoolean(false);
    
    private AtomicLong delay = new AtomicLong(0);
    private AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Once true it is never cleared, since setInactive is only ever called with true.
     */
    private AtomicBoolean inactive = new AtomicBoolean(false);
    private AtomicBoolean sawRequests = new AtomicBoolean(false);
    private AtomicBoolean sawSuccess = new AtomicBoolean(false);
    
    
    /**
     * Constructor.
     * 
     * @param serverKey the server key for whom this holds information
     * @param minDelay the minimum delay in between fetches
     * @param maxDelay the maximum delay in between fetches
     * @param maxErrors the number of consecutive errors after which this server is marked inactive
     * @param perfClient used to report a system event when the server is marked inactive; may be null
     * @param connectorName the name of the connector, added to the system event
     */
    public CrawlServerInfo(String serverKey, long minDelay, long maxDelay, long maxErrors, PerfmonClient perfClient, String connectorName) {
        this.serverKey = serverKey;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.maxErrors = maxErrors;
        this.perfmonClient = perfClient;
        this.connectorName = connectorName;
        // Starts the delay at the minimum, so the first fetches use minDelay rather than the zero
        // initializer.
        this.delay = new AtomicLong(minDelay);
    }
    
    /**
     * Determines if the fetch status indicates an error on the server and thus is a reason to up the delay
     * or mark ourselves as stopped.  We currently look for:
     *      HTTP 5xx
     *      S_TIMEOUT (this is as the socket timeout)
     *      S_CONNECT_FAILED
     *      S_CONNECT_LOST
     * @param fetchStatus the fetch status
     * @return if the fetchStatus indicates an error on the back-end server of some kind
     */
    private static boolean isDelayableError(int fetchStatus) {
        // Besides the three negative crawler statuses, only HTTP 5xx counts, so 2xx, 3xx and 4xx
        // responses are never server errors.
        switch (fetchStatus) {
        case -4:
            return true;
        case -3:
            return true;
        case -2:
            return true;
        default:
            //this checks for http codes in the 500's
            return ((fetchStatus >= 500) && (fetchStatus < 600));
        }        
    }
    
    /**
     * Record that the given uri finished.  Based on the fetch status, the delay for this server might be increased
     * or decreased and/or the count of consecutive failures increased, resulting in the server itself being marked as inactive
     * and thus no further URLs being crawled for it.
     * @param uri the completed uri
     * @param forceFailure true if this is known to be a failure for this server, even if the status code indicates success.
     *   This is usually the case when a 200 series response is actually redirecting to another URL.
     */
    public void recordFinish(CrawlURI uri, boolean forceFailure) {
        // DNS lookups are skipped entirely, so they neither mark requests as seen nor affect the
        // failure count or delay.
        if( SiteHarvesterUtils.isDnsRequest(uri) ) {
            return;
        }
        
        sawRequests.set(true);
        
        // A forced failure never reaches recordSuccess, so it neither resets the failure count nor
        // lowers the delay, even when recordFailure then ignores it.
        if (forceFailure || isDelayableError(uri.getFetchStatus())) {
            recordFailure(uri);
        } else {
            recordSuccess(uri);
        }
    }

    /**
     *  Record a successful fetched URI.  Resets the consecutive failure
     *  counter and reduces the delay as necessary.
     * @param uri the completed uri
     */
    private void recordSuccess(CrawlURI uri) {
        // Any non-error status, such as 404 or a 3xx, still resets failures and lowers the delay;
        // only 2xx and 304 mark a success.
        int fetchStatus = uri.getFetchStatus();
        if ((fetchStatus >= 200 && fetchStatus < 300) || fetchStatus == HttpStatus.SC_NOT_MODIFIED) {
            //only set successful if this is a success return code
            sawSuccess.set(true);
        }
        consecutiveFailures.set(0);
        long currentDelay = delay.get();
        // Example with minDelay 100: 1000 becomes 500, 250 and 125, then 62 is clamped to 100; at
        // the minimum nothing changes.
        if (currentDelay > minDelay) {
            // if we are over the minimum, halve the delay
            currentDelay = currentDelay / 2;
            // make it smaller, not smaller than the minimum
            if (currentDelay < minDelay) {
                currentDelay = minDelay;
            }
            //always log when we change the delay
            log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "Decreasing the crawl delay for %s to %d because of success when crawling %s", getServerKey(), currentDelay, uri);
            delay.set(currentDelay);
        }
    }
    
    /**
     * Helper method to record a failed URI. Only server errors are counted; other failures are ignored.
     * @param uri the completed uri
     */
    private void recordFailure(CrawlURI uri) {
        // A forced failure with a non-error status, such as a 200 that redirects, is ignored here
        // and changes nothing.
        if (isDelayableError(uri.getFetchStatus())) {
            long currentFailures = consecutiveFailures.incrementAndGet();
                
            // Equality means the event and deactivation happen only on the error that reaches
            // maxErrors; later errors pass it. A maxErrors of zero or less is never reached, so
            // the server stays active.
            if (currentFailures == maxErrors) {
                // stop retrying - only generate this event one time.
                String errorMessage = String.format("Too many consecutive errors from %s.  Skipping all crawl URIs for this server for the rest of this crawl.", getServerKey());
                log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, errorMessage);
                if (perfmonClient != null) {
                    // Reporting is optional; a remoting failure is only logged and does not
                    // prevent marking the server inactive.
                    SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_WARN, "Connector", errorMessage);
                    event.addMetadata("connector.name", connectorName);
                    event.addMetadata("host", getServerKey());
                    try {
                        perfmonClient.addEvent(event);
                    }
                    catch (SpringRemotingException e) {
                        log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "failed to add system event");
                    }
                }
                setInactive(true);
            }
            
            // If we have more than one failure, slow down.
            if (currentFailures > 1) {
                long currentDelay = delay.get();
                if (currentDelay < maxDelay) {
                    currentDelay += minDelay;
                    // if we've exceeded the max delay, reset to max.
                    if (currentDelay > maxDelay) {
                        currentDelay = maxDelay;
                    }
                    //always log when we change the delay
                    log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "Increasing the crawl delay for %s to %d because of failure %d when crawling %s", getServerKey(), currentDelay, uri.getFetchStatus(), uri);
                    delay.set(currentDelay);                    
                }
            }                
        }
    }
    
    /**
     * Returns the delay to use for fetching for this server.
     * If all fetches have been failing and thus this server has been marked inactive, a negative number is returned, meaning not to crawl URIs for this server at all.
     *
     * @return the current delay setting
     */
    public long getDelay() {
        // Once inactive this stays negative for the rest of the crawl, because nothing reactivates
        // the server.
        if (inactive.get()) {
            return -1;
        }
        
        return delay.get();
    }
    
    /**
     * Utility method to create a string key to use for a server from a UURI.
     * 
     * @param uuri the URI to get the server key for
     * @return the server key
     */
    private static String createServerKey(UURI uuri) {
        // Both a blank key and an unparsable URI fall back to the shared "default" key, so all
        // such URIs are tracked under one server key.
        try{
            String serverKey = CrawlServer.getServerKey(uuri);
            if (StringUtils.isBlank(serverKey)) {
                return DEFAULT_SERVER_KEY;
            }
            return serverKey;            
        } catch (URIException e) {
            return DEFAULT_SERVER_KEY;
        }       
    }
    
    /**
     * Utility method to create a string key to use for a server from a crawl uri.
     * 
     * @param curi the URI to get the server key for
     * @return the server key
     */
    public static String createServerKey(CrawlURI curi) {
        return createServerKey(curi.getUURI());
    }
    
    /**
     * Returns the key that can uniquely identify the server this represents within a crawl.
     * @return the consistent key
     */
    public String getServerKey() {
        return serverKey;
    }
    
    /**
     * Force server to be set inactive.
     * @param value whether server should be inactive
     */
    private void setInactive(boolean value) { 
        inactive.set(value); 
    }
    /** 
     * @return if a successful request was seen for a uri at this server.
     */
    public boolean sawSuccess() { 
        return sawSuccess.get(); 
    }

    /**
     * @return if a request was seen at this server.
     */
    public boolean sawRequests() { 
        return sawRequests.get();
    }

    /**
     * Used to set the isSeed flag on instances of this class.
     * @param isSeed true if this is a seed server
     */
    public void setIsSeed(boolean isSeed) {
        this.isSeed.set(isSeed);
    } 
    
    /**
     * Returns true if this was set to be a seed server before the crawl started.
     * 
     * @return true if this server was a seed server.
     */
    public boolean getIsSeed() {
        return isSeed.get();
    }
}
