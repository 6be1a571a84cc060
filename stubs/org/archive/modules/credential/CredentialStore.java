/*
 * Stand-in for Heritrix 2.0's CredentialStore (served by no registry): the job's credentials. The
 * base store holds none.
 */
package org.archive.modules.credential;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.archive.modules.ProcessorURI;
import org.archive.state.StateProvider;

/**
 * The credentials of a job. The base store is empty; subclasses supply credentials.
 */
public class CredentialStore implements Serializable {

	private static final long serialVersionUID = 1L;

	public CredentialStore() {
	}

	/**
	 * @return every credential; none in the base store
	 */
	public Collection<Credential> getAll(StateProvider context) {
		return Collections.emptyList();
	}

	/**
	 * @return the credential of that name, or null; always null in the base store
	 */
	public Credential get(StateProvider context, String name) {
		return null;
	}

	/**
	 * @param type the credential class wanted
	 * @param rootUri the server the credentials are for
	 * @return the credentials of that type for that server; none in the base store
	 */
	public Set<Credential> subset(ProcessorURI context, Class<?> type, String rootUri) {
		return Collections.emptySet();
	}
}
