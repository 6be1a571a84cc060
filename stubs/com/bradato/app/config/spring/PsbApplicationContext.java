/*
 * Stand-in for the Bradato platform's application context (the platform is served by no registry):
 * the Spring context that holds the host's beans.
 */
package com.bradato.app.config.spring;

import org.springframework.context.support.GenericApplicationContext;

/**
 * The host's Spring application context; beans are loaded into it and then it is refreshed once.
 */
public class PsbApplicationContext extends GenericApplicationContext {
}
