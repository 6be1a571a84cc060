/*
 * Stand-in for Heritrix 2.0's Immutable (served by no registry): marks a Key whose value may not
 * change once the job runs.
 */
package org.archive.state;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@link Key} constant whose value is fixed for the life of a job.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Immutable {
}
