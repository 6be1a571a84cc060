/*
 * Serves crawl credentials from two instance collections instead of the settings-backed lookup of
 * the base store. getAll returns the list and subset returns the set whatever URI, type or root is
 * given, while lookup by name always throws. getCredential scans the list in order for a
 * credential that applies to the URI.
 */
package com.bradato.siteharvester.crawler.heritrix.auth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.archive.modules.ProcessorURI;
import org.archive.modules.credential.Credential;
import org.archive.modules.credential.CredentialAvatar;
import org.archive.modules.credential.CredentialStore;
import org.archive.state.Initializable;
import org.archive.state.KeyManager;
import org.archive.state.StateProvider;

/**
 * Override the CredentialStore to get the HeritrixCrawler's basic auth.
 *
 */
public class BradatoCredentialStore extends CredentialStore implements Initializable {

    private static final long serialVersionUID = 941332950386285256L;
    /**
     * Scanned by getCredential and handed out as-is by getAll, so callers share this instance
     * rather than a copy.
     */
    private Collection<Credential> credColl;
    private Set<Credential> credSet;

    static {
        // Registers this class's settings keys with the key manager when the class loads.
        KeyManager.addKeys(BradatoCredentialStore.class);
    }

    /**
     * Constructor.
     */
    public BradatoCredentialStore() {
        super();

        credColl = new ArrayList<Credential>();
        credSet = new HashSet<Credential>();
    }

    @Override
    public void initialTasks(StateProvider global) {
    }

    @Override
    public Collection<Credential> getAll(StateProvider context) {
        return getCredCollection();
    }

    @Override
    public Credential get(StateProvider context, String name) {
        // Name-based lookup is not served here; any call fails with an unchecked exception
        // carrying the requested name.
        throw new RuntimeException("unexpected call to get credential for " + name);
    }

    @Override
    public Set<Credential> subset(ProcessorURI context, Class type, String rootUri) {
        return getCredSet();
    }

    @SuppressWarnings("rawtypes")
    public Credential getCredential(ProcessorURI curi, CredentialAvatar ca) {

        // First match wins, so list order decides among credentials that all apply; the avatar
        // argument is not consulted, and null comes back when none apply.
        for (Credential c : credColl) {
            if (c.isPrerequisite(curi)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Get the collection of basic auth credentials.
     *
     * @return collection of basic auth credentials.
     */
    private Collection<Credential> getCredCollection() {
        return credColl;
    }

    private Set<Credential> getCredSet() {
        return credSet;
    }
}
