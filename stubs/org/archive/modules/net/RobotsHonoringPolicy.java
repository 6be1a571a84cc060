/*
 * Stand-in for Heritrix 2.0's RobotsHonoringPolicy (served by no registry): how the crawl treats
 * robots.txt.
 */
package org.archive.modules.net;

import java.io.Serializable;

import org.archive.state.Key;
import org.archive.state.StateProvider;

/**
 * Whether robots.txt rules are obeyed, set by the job's {@link #TYPE} (default
 * {@link Type#CLASSIC}).
 */
public class RobotsHonoringPolicy implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How robots.txt is treated. */
	public enum Type {
		/** Fetch robots.txt and obey its rules for the crawler's user agent. */
		CLASSIC,
		/** Neither fetch nor obey robots.txt. */
		IGNORE
	}

	/** The policy type. */
	public static final Key<Type> TYPE = Key.make(Type.CLASSIC);

	public RobotsHonoringPolicy() {
	}

	/**
	 * @return the policy type in force, never null
	 */
	public Type getType(StateProvider context) {
		Type type = context.get(this, TYPE);
		return type == null ? Type.CLASSIC : type;
	}
}
