/*
 * Stand-in for Heritrix 2.0's AuthenticationMethod (served by no registry): common type of the
 * configured login methods.
 */
package org.archive.modules.credential;

import java.io.Serializable;

/**
 * A way of logging in to a site, configured as a bean.
 */
public abstract class AuthenticationMethod implements Serializable {

	private static final long serialVersionUID = 1L;
}
