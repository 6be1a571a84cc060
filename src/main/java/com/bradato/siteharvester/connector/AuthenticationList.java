/*
 * Holds an ordered list of untyped authentication method objects. getMethods returns a copy and
 * setMethods copies the given list into the existing one, so no caller holds the internal list.
 */
package com.bradato.siteharvester.connector;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationList {
	private List<Object> methods = new ArrayList<Object>();

	/**
	 * @return the methods
	 */
	public List<Object> getMethods() {
		return new ArrayList<Object>(this.methods);
	}

	/**
	 * @param methods the methods to set
	 */
	public void setMethods(List<? extends Object> methods) {
		this.methods.clear();
		this.methods.addAll(methods);
	}

	public void add(Object authMethod) {
		this.methods.add(authMethod);
	}
	
	public int size() {
		return this.methods.size();
	}
}
