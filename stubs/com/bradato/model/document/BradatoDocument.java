/*
 * Stand-in for the Bradato platform's document (the platform is served by no registry): an id, a
 * mode and named field values, as fed to the ingestion pipeline.
 */
package com.bradato.model.document;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A document to feed: an id, a {@link DocumentMode} ({@link DocumentMode#FULL} by default) and fields.
 */
public class BradatoDocument {

	private final String id;
	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
	private DocumentMode mode = DocumentMode.FULL;

	public BradatoDocument(String id) {
		this.id = id;
	}

	/**
	 * @return the id given to the constructor
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets a field; a null value removes the field, as a field without a value is absent.
	 */
	public void setField(String name, Object value) {
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value);
		}
	}

	/**
	 * @return the fields in the order they were first set, as a read-only view
	 */
	public Map<String, Object> getFields() {
		return Collections.unmodifiableMap(fields);
	}

	public DocumentMode getMode() {
		return mode;
	}

	/**
	 * Sets the mode; null stands for the default, {@link DocumentMode#FULL}.
	 */
	public void setMode(DocumentMode mode) {
		this.mode = mode == null ? DocumentMode.FULL : mode;
	}
}
