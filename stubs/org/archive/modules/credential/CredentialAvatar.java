/*
 * Stand-in for Heritrix 2.0's CredentialAvatar (served by no registry): a reference to a
 * credential attached to a URI.
 */
package org.archive.modules.credential;

import java.io.Serializable;

/**
 * Names a credential of a store by its type and key.
 */
public class CredentialAvatar implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Class<? extends Credential> type;
	private final String key;

	public CredentialAvatar(Class<? extends Credential> type, String key) {
		this.type = type;
		this.key = key;
	}

	public Class<? extends Credential> getType() {
		return this.type;
	}

	public String getKey() {
		return this.key;
	}
}
