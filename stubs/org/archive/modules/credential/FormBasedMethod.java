/*
 * Stand-in for Heritrix 2.0's FormBasedMethod (served by no registry): a login form, configured as
 * a bean, that fills the request submitting it.
 */
package org.archive.modules.credential;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.archive.modules.ProcessorURI;

/**
 * A login form: where it is submitted ({@code formAuthUri}), how ("POST" or "GET"), its fields, the
 * URLs that need it ({@code needToLoginRegex}) and how long a login lasts ({@code timeout}, in
 * seconds; 0 or less for the whole crawl).
 */
public class FormBasedMethod extends AuthenticationMethod {

	private static final long serialVersionUID = 1L;

	private String formAuthUri;
	private String formAuthMethod = "POST";
	private Map<String, String> formItems = new LinkedHashMap<String, String>();
	private String needToLoginRegex;
	private int timeout;

	/**
	 * Puts the form fields into the request: a POST's body (UTF-8), or a GET's query string after
	 * any query already there.
	 *
	 * @param uri the form URI
	 * @param http the client that will send the request
	 * @param method the request, a {@link PostMethod} or {@link GetMethod}
	 * @param extraItems fields added after the configured ones, or null
	 * @return false if the request cannot be filled: no fields, or another kind of request
	 */
	public boolean populate(ProcessorURI uri, HttpClient http, HttpMethod method, Map<String, String> extraItems) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		addPairs(pairs, this.formItems);
		addPairs(pairs, extraItems);
		if (pairs.isEmpty()) {
			return false;
		}
		if (method instanceof PostMethod) {
			PostMethod post = (PostMethod) method;
			post.getParams().setContentCharset("UTF-8");
			for (NameValuePair p : pairs) {
				post.addParameter(p);
			}
			return true;
		}
		if (method instanceof GetMethod) {
			String query = EncodingUtil.formUrlEncode(pairs.toArray(new NameValuePair[0]), "UTF-8");
			String existing = method.getQueryString();
			method.setQueryString(existing == null || existing.isEmpty() ? query : existing + "&" + query);
			return true;
		}
		return false;
	}

	private static void addPairs(List<NameValuePair> pairs, Map<String, String> items) {
		if (items != null) {
			for (Map.Entry<String, String> e : items.entrySet()) {
				pairs.add(new NameValuePair(e.getKey(), e.getValue() == null ? "" : e.getValue()));
			}
		}
	}

	public String getFormAuthUri() {
		return this.formAuthUri;
	}

	public void setFormAuthUri(String formAuthUri) {
		this.formAuthUri = formAuthUri;
	}

	/**
	 * @return "POST" (the default) or "GET"
	 */
	public String getFormAuthMethod() {
		return this.formAuthMethod;
	}

	public void setFormAuthMethod(String formAuthMethod) {
		this.formAuthMethod = formAuthMethod;
	}

	/**
	 * @return the form fields, name to value, in order
	 */
	public Map<String, String> getFormItems() {
		return this.formItems;
	}

	public void setFormItems(Map<String, String> formItems) {
		this.formItems = formItems == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(formItems);
	}

	/**
	 * @return the regular expression for the URLs that need this login; blank for all
	 */
	public String getNeedToLoginRegex() {
		return this.needToLoginRegex;
	}

	public void setNeedToLoginRegex(String needToLoginRegex) {
		this.needToLoginRegex = needToLoginRegex;
	}

	/**
	 * @return how long a login lasts, in seconds; 0 or less for the whole crawl
	 */
	public int getTimeout() {
		return this.timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
