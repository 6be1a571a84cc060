package com.bradato.siteharvester.authentication.executor;

import com.bradato.model.BradatoException;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.archive.modules.credential.FormBasedMethod;
import org.archive.net.UURI;

/**
 * Classes that implement this interface provide the execution
 * for a particular authentication scheme.
 */
public interface AuthenticationMethodExecutor {

	/**
	 * Performs the login through http so the resulting cookies stay in its state for later
	 * requests.
	 */
	public void execute(UURI baseUuri, FormBasedMethod auth, HttpClient http) throws BradatoException, IOException;
}
