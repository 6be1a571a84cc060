/*
 * Stand-in for Heritrix 2.0's Module (served by no registry): marker of a class that a job
 * profile can configure.
 */
package org.archive.state;

/**
 * Marks a class as a job module.
 */
public interface Module {
}
