package com.bradato.siteharvester.authentication.credential;

import com.bradato.siteharvester.authentication.executor.AuthenticationMethodExecutor;
import com.bradato.siteharvester.authentication.executor.FormBasedMethodExecutor;

import org.archive.modules.credential.FormBasedMethod;

/**
 * A custom override of {@link FormBasedMethod} with the additional ability to specify a different 
 * Java implementation class for the execution of the authentication and, thus, provide different implementations 
 * for what can and should be done with the HTTP calls behind the authentication.
 */
public class CustomFormBasedMethod extends FormBasedMethod {

	/**
	 * Fixed so the serialized form stays stable across builds.
	 */
	private static final long serialVersionUID = 5568511149324110779L;

	/**
	 * Defaults to the standard form login executor, so a bean that never sets one behaves like a
	 * plain form login.
	 */
	private AuthenticationMethodExecutor authenticationExecutor = new FormBasedMethodExecutor();
	
	public AuthenticationMethodExecutor getAuthenticationExecutor() {
		return this.authenticationExecutor;
	}

	public void setAuthenticationExecutor(final AuthenticationMethodExecutor authenticationExecutor) {
		this.authenticationExecutor = authenticationExecutor;
	}
}
