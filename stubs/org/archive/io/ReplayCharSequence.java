/*
 * Stand-in for Heritrix 2.0's ReplayCharSequence (served by no registry): a recorded response body
 * as text.
 */
package org.archive.io;

/**
 * The decoded body of a recorded response.
 */
public interface ReplayCharSequence extends CharSequence {
}
