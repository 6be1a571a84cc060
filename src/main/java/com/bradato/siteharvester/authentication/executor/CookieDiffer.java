/*
 * Compares cookie name-to-value maps taken before and after a login attempt, sorting added names
 * and changed values into two maps in the constructor. The query methods only read those maps.
 * Cookies the login removed are not recorded anywhere.
 */
package com.bradato.siteharvester.authentication.executor;

import java.util.HashMap;
import java.util.Map;

public class CookieDiffer {
	private Map<String, String> newCookies = new HashMap<String, String>();
	private Map<String, String> modifiedCookies = new HashMap<String, String>();

	public CookieDiffer(Map<String, String> beforeCookies, Map<String, String> afterCookies) {
		for(Map.Entry<String, String> entry: afterCookies.entrySet()) {
			String newValue = entry.getValue();
			String name = entry.getKey();
			String origValue = beforeCookies.get(name);
			// A name absent before, or mapped to null, counts as new; an equal value is skipped.
			// Example: before {sid=a}, after {sid=b, lang=en} gives new {lang=en} and modified
			// {sid=b}.
			if(origValue == null) {
				this.newCookies.put(name, newValue);
			} else if (!origValue.equals(newValue)) { 
				this.modifiedCookies.put(name, newValue);
			}
		}
	}
	
	public boolean hasNewCookies() {
		return this.newCookies.size() > 0;
	}
	
	public boolean hasCookieChanges() {
		return this.newCookies.size() > 0 || this.modifiedCookies.size() > 0;
	}
	
	public Map<String, String> getNewCookies() {
		return this.newCookies;
	}
	
	public Map<String, String> getModifiedCookies() {
		return this.modifiedCookies;
	}

	/**
	 * Returns true if there are no new cookies and none of the "modified" cookies contain
	 * the word "session" in their name, false otherwise.
	 */
	public boolean hasPotentialLoginFailure() {
		if(this.newCookies.size() > 0) {
			return false;
		}
		
		// For example, modified {JSESSIONID=x} lowercases to a name containing session, so no
		// failure is reported.
		for (String modifiedCookieNames: this.modifiedCookies.keySet()) {
			if(modifiedCookieNames.toLowerCase().contains("session")) {
				return false;
			}
		}
		return true;
	}
}
