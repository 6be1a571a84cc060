package com.bradato.siteharvester.jscrawler.htmlunitextends;

import com.gargoylesoftware.htmlunit.CookieManager;
import com.gargoylesoftware.htmlunit.util.Cookie;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.log4j.Logger;

/**
 * HtmlUnitCookieManagerExtention
 *
 * Extend the HtmlUnit CookieManager to try to keep it in sync with the CookieStore of the HTTPCLient
 * This makes sure that the cookies are persisted irrespective of how they are returned by the server
 *
 */
public class HtmlUnitCookieManagerExtention extends CookieManager {
    private static Logger log = Logger.getLogger(HtmlUnitCookieManagerExtention.class);

    private transient CookieSpecRegistry registry;
    /**
     * This name is looked up in the HttpClient registry on every getCookies(URL) call. It must be
     * a spec registered there, or the registry throws IllegalStateException.
     */
    private String cookieSpecPolicy = "rfc2109";
    CookieStore httpClientcookieStore;

    /**
     * This manager holds no cookies of its own. Every read and write goes to the cookie store of
     * the supplied HttpClient, and matching uses that client's spec registry.
     */
    public HtmlUnitCookieManagerExtention(AbstractHttpClient pHttpClient) {
        // Get references to the CookieSpecRegistry and CookieStore of the AbstractHttpClient
        registry = pHttpClient.getCookieSpecs();
        httpClientcookieStore = pHttpClient.getCookieStore();
    }

    public String getCookieSpecPolicy() {
        return cookieSpecPolicy;
    }

    public void setCookieSpecPolicy(String cookiePolicy) {
        this.cookieSpecPolicy = cookiePolicy;
    }

    /**
     * Each call returns a new unmodifiable snapshot of the store, so later additions are not
     * reflected in it.
     */
    public synchronized Set<Cookie> getCookies() {
        List<Cookie> listHtmlUnitCookies = Cookie.fromHttpClient(httpClientcookieStore.getCookies());

        final Set<Cookie> copy = new HashSet<Cookie>(listHtmlUnitCookies);
        return Collections.unmodifiableSet(copy);
    }

    /**
     * Returns all of the cookies that would be sent to the specified URL using the currently configured policy.
     * @param url the URL
     * @return the cookies
     */
    public synchronized Set<Cookie> getCookies(final URL url) {
        final String host = url.getHost();
        final String path = url.getPath();
        final String protocol = url.getProtocol();
        final boolean secure = "https".equals(protocol);

        // A URL with an empty host, such as a file URL, matches no cookies.
        if (host.isEmpty()) {
            return Collections.emptySet();
        }

        final int port = getPort(url);
        // clearExpired removes nothing here, so every stored cookie still reaches the spec's match
        // test.
        clearExpired(new Date());

        final CookieSpec spec = registry.getCookieSpec(cookieSpecPolicy);
        final CookieOrigin cookieOrigin = new CookieOrigin(host, port, path, secure);
        final List<org.apache.http.cookie.Cookie> matches = new ArrayList<org.apache.http.cookie.Cookie>();

        for (final org.apache.http.cookie.Cookie cookie : httpClientcookieStore.getCookies()) {
            if (spec.match(cookie, cookieOrigin)) {
                matches.add(cookie);
            }
        }

        // A LinkedHashSet keeps the store's order of the matched cookies. Duplicates under
        // HtmlUnit Cookie equality collapse to one.
        final Set<Cookie> cookies = new LinkedHashSet<Cookie>();
        cookies.addAll(Cookie.fromHttpClient(matches));

        return Collections.unmodifiableSet(cookies);
    }

    /**
     * Clear the cookies that are expired as of now. Note that this is now a no op and
     * all cookies are actually kept indefinitely.
     * @param now the current time
     * @return whether cookies have expired
     */
    public synchronized boolean clearExpired(final Date now) {
        // we actually never clear anything because we want
        // to be able to persist cookies
        return false;
    }

    @Override
    protected int getPort(final URL url) {
        return super.getPort(url);
    }

    /**
     * Gets a cookie of a given the name.
     * @param name the cookie to retrieve
     * @return the cookie with the name specified or <code>null</code> if not found
     */
    public synchronized Cookie getCookie(final String name) {
        // Returns the first cookie with that exact name, in store order. A null name matches a
        // cookie whose name is null.
        Set<Cookie> cookies = new LinkedHashSet<Cookie>();
        cookies.addAll(Cookie.fromHttpClient(httpClientcookieStore.getCookies()));

        for (final Cookie cookie: cookies) {
            if (StringUtils.equals(cookie.getName(), name)) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * While cookies are disabled, added cookies are dropped silently. A cookie expiring at or
     * before now is discarded. A cookie with no expiry date, a session cookie, is kept.
     */
    public synchronized void addCookie(final Cookie pCookie) {
        if (isCookiesEnabled()) {
            final org.apache.http.cookie.Cookie cookie = pCookie.toHttpClient();
            //Do not keep expired cookies.
            if (pCookie.getExpires() != null && !pCookie.getExpires().after(new Date())) {
                return;
            }
            httpClientcookieStore.addCookie(cookie);
        }
    }

    /**
     * Does nothing; cookies are never removed from this cookie manager.
     * @param cookie the cookie which is kept
     */
    public synchronized void removeCookie(final Cookie cookie) {
        // Nothing, do not remove
    }

    /**
     * Does nothing; cookies are never cleared from this manager.
     */
    public synchronized void clearCookies() {
        // Nothing, do not remove
    }
}
