package com.bradato.siteharvester.authentication.executor;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;

public class HttpAuthenticationUtils {

	/**
	 * Names and values are trimmed, and cookies missing either are skipped. Cookies sharing a name
	 * collapse into one entry, and the last one in the map's key order wins.
	 */
	public static Map<String,String> getCookies(HttpClient http) {
		Map<String,String> stringMap = new HashMap<String,String>();
		SortedMap<String,Cookie> cookiesMap = http.getState().getCookiesMap();
		for(Map.Entry<String,Cookie> entry: cookiesMap.entrySet()) {
			Cookie c = entry.getValue();
			if(c != null && c.getName() != null && c.getValue() != null) {
				stringMap.put(c.getName().trim(), c.getValue().trim());
			}
		}
		return stringMap;
	}
	
	/**
	 * Matches the exact, untrimmed name and returns the first match in key order, or null.
	 */
	public static String getCookieValue(HttpClient http, String cookieName) {
		SortedMap<String,Cookie> cookiesMap = http.getState().getCookiesMap();
		for(Map.Entry<String,Cookie> entry: cookiesMap.entrySet()) {
			Cookie c = entry.getValue();
			if(c != null && c.getName() != null && c.getValue() != null && cookieName.equals(c.getName())) {
				return c.getValue();
			}
		}
		return null;
	}
}
