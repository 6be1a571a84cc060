package com.bradato.siteharvester.authentication.executor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;

public class HttpAuthenticationUtils {

	/**
	 * Names and values are trimmed, and cookies missing either are skipped. Cookies sharing a name
	 * collapse into one entry, and the last one in the state's order wins.
	 */
	public static Map<String,String> getCookies(HttpClient http) {
		Map<String,String> stringMap = new HashMap<String,String>();
		for(Cookie c: http.getState().getCookies()) {
			if(c != null && c.getName() != null && c.getValue() != null) {
				stringMap.put(c.getName().trim(), c.getValue().trim());
			}
		}
		return stringMap;
	}
	
	/**
	 * Matches the exact, untrimmed name and returns the first match in the state's order, or null.
	 */
	public static String getCookieValue(HttpClient http, String cookieName) {
		for(Cookie c: http.getState().getCookies()) {
			if(c != null && c.getName() != null && c.getValue() != null && cookieName.equals(c.getName())) {
				return c.getValue();
			}
		}
		return null;
	}
}
