/*
 * Stand-in for Heritrix 2.0's BasicOrDigestMethod (served by no registry): HTTP Basic or Digest
 * credentials, configured as a bean.
 */
package org.archive.modules.credential;

/**
 * Login and password for HTTP Basic or Digest authentication on a host, port and realm. A null
 * host or realm, or port -1, means any.
 */
public class BasicOrDigestMethod extends AuthenticationMethod {

	private static final long serialVersionUID = 1L;

	private String host;
	private int port = -1;
	private String realm;
	private String login;
	private String password;

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getRealm() {
		return this.realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getLogin() {
		return this.login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
