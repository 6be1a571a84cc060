/*
 * Implements URL scheduling by routing URLs into a blocking queue that a running connector
 * registers under its name and unregisters when it stops. The map is concurrent, so registration
 * and scheduling can run on different threads.
 */
package com.bradato.shared.siteharvester.exposedapi;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ConnectorError;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

public class SiteHarvesterApiImpl implements SiteHarvesterApi {

	/**
	 * Keyed by connector name; registering the same name again replaces the earlier queue.
	 */
	private ConcurrentHashMap<String, ArrayBlockingQueue<String>> connectorQueues = new ConcurrentHashMap<String, ArrayBlockingQueue<String>>();
	
	public void registerQueueForConnector(String connectorName, ArrayBlockingQueue<String> queue) {
		connectorQueues.put(connectorName, queue);
	}
	
	public void unregisterQueueForConnector(String connectorName) {
		connectorQueues.remove(connectorName);
	}
	
	@Override
	public void schedule(String connectorName, List<String> urls) throws BradatoException {
        try {
        	ArrayBlockingQueue<String> queue = this.connectorQueues.get(connectorName);
        	// An unregistered name is rejected before the URL list is checked.
        	if(queue == null) {
        		throw new BradatoException(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "The connector %s does not exist or is not running", connectorName);
        	}
        	if(urls == null || urls.size() == 0) {
        		throw new BradatoException(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "At least one url must be specified");        		
        	}
        	
        	for(String url: urls) {        	
        		// put blocks while the bounded queue is full, so a large batch waits for the
        		// connector to drain it; URLs put before an interrupt stay queued.
        		queue.put(url);
        	}
        	
        } catch (InterruptedException e) {
            // Reached only from put, so urls is non-null here.
            throw new BradatoException(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e, "failed to schedule the %d urls supplied", urls.size());
        }

	}

}
