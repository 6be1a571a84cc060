/*
 * Stand-in for the Bradato platform's pair (the platform is served by no registry).
 */
package com.bradato.platform.util;

import java.io.Serializable;

/**
 * Two values held together.
 */
public class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
