/*
 * Stand-in for Heritrix 2.0's Credential (served by no registry): a credential a credential store
 * can hold.
 */
package org.archive.modules.credential;

import java.io.Serializable;

import org.archive.modules.ProcessorURI;

/**
 * A credential for part of a site.
 */
public abstract class Credential implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return true if this credential must be used (e.g. a login fetched) before the URI
	 */
	public abstract boolean isPrerequisite(ProcessorURI uri);
}
