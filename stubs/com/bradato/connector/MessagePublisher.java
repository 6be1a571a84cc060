/*
 * Stand-in for the Bradato platform's message publisher (the platform is served by no registry):
 * the connector's way into the ingestion pipeline.
 */
package com.bradato.connector;

import com.bradato.model.BradatoException;
import com.bradato.model.ContentPointer;
import com.bradato.model.document.BradatoDocument;
import com.bradato.util.stream.ByteArrayInputStreamBuilder;

/**
 * Publishes a connector's content and documents; thread-safe.
 */
public interface MessagePublisher {

	/**
	 * Stores content under an id.
	 *
	 * @return a pointer to the stored content, to be set as a document field
	 */
	ContentPointer put(String contentId, ByteArrayInputStreamBuilder content) throws BradatoException;

	/**
	 * Publishes documents, which travel together, each according to its mode.
	 *
	 * @throws BradatoException with ConnectorError.CRAWL_STOPPED once the connector has been stopped
	 */
	void feed(BradatoDocument... docs) throws BradatoException;

	/**
	 * Deletes the document with this id from the index.
	 */
	void delete(String docId) throws BradatoException;

	/**
	 * Waits until everything published so far has been processed.
	 *
	 * @param timeoutMillis the longest wait in milliseconds, -1 for no limit
	 */
	void waitForCompletion(int timeoutMillis) throws BradatoException;

	/**
	 * @return true once the connector has been asked to stop
	 */
	boolean isStopped();
}
