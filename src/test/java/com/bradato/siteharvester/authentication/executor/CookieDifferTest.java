/*
 * Checks how CookieDiffer compares an earlier cookie map with a later one. It splits the later
 * names into new cookies and cookies with a changed value, ignores removed or unchanged ones, and
 * flags a likely failed login.
 */
package com.bradato.siteharvester.authentication.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CookieDifferTest {

	/**
	 * Takes names and values in turns, so an odd count throws ArrayIndexOutOfBoundsException, and
	 * no arguments give an empty map.
	 */
	private static Map<String, String> cookies(String... nameValues) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2) {
			m.put(nameValues[i], nameValues[i + 1]);
		}
		return m;
	}

	@Test
	public void separatesNewFromModifiedAndIgnoresRemovedOrUnchanged() {
		CookieDiffer d = new CookieDiffer(cookies("a", "1", "b", "2", "gone", "x"), cookies("a", "1", "b", "3", "c", "4"));
		assertEquals(cookies("c", "4"), d.getNewCookies());
		assertEquals(cookies("b", "3"), d.getModifiedCookies());
		assertTrue(d.hasNewCookies());
		assertTrue(d.hasCookieChanges());

		CookieDiffer same = new CookieDiffer(cookies("a", "1", "gone", "x"), cookies("a", "1"));
		assertFalse(same.hasNewCookies());
		assertFalse(same.hasCookieChanges());
	}

	@Test
	public void loginFailureIsSuspectedUnlessANewOrSessionCookieAppears() {
		// Unchanged cookies and a changed non-session cookie both stay suspect; a changed
		// JSESSIONID or any new cookie clears the suspicion.
		assertTrue(new CookieDiffer(cookies("a", "1"), cookies("a", "1")).hasPotentialLoginFailure());
		assertTrue(new CookieDiffer(cookies("pref", "1"), cookies("pref", "2")).hasPotentialLoginFailure());
		assertFalse(new CookieDiffer(cookies("JSESSIONID", "1"), cookies("JSESSIONID", "2")).hasPotentialLoginFailure());
		assertFalse(new CookieDiffer(cookies(), cookies("auth", "t")).hasPotentialLoginFailure());
	}
}
