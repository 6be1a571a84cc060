/*
 * Marks a connector as configurable with a list of authentication methods; the getter's annotation
 * exposes the setting in configuration forms as a Spring bean name entry.
 */
package com.bradato.siteharvester.connector;

import com.bradato.model.ConfigurationOption;

public interface HasAuthenticationList {
    @ConfigurationOption(displayName = "Authentication Methods", description = "The list of Spring Bean of " +
            "AuthenticationMethod(s) to use for authentication.",
            formEntryClass="com.bradato.gwt.model.form.client.entries.SpringBeanNameEntry")
    public AuthenticationList getAuthenticationMethods();
    public void setAuthenticationMethods(AuthenticationList authenticationMethods);    	
}
