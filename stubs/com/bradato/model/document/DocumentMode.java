/*
 * Stand-in for the Bradato platform's document mode (the platform is served by no registry).
 */
package com.bradato.model.document;

/**
 * What the ingestion pipeline does with a document.
 */
public enum DocumentMode {
	/** Add the document, replacing any earlier one with the same id (the default). */
	FULL,
	/** Merge only the given fields into the existing document. */
	PARTIAL,
	/** Delete the document with this id. */
	DELETE
}
