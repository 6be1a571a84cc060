/*
 * Stand-in for the Bradato platform's exposed-API marker (the platform is served by no registry).
 */
package com.bradato.sdk.client.exposedapi;

/**
 * Marks an interface whose beans the host exports as a web service and for management.
 */
public interface ExposedApi {
}
