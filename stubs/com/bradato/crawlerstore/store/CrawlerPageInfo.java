/*
 * Stand-in for the Bradato crawler store's page record (the platform is served by no registry).
 */
package com.bradato.crawlerstore.store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * What the crawler store keeps about one visit of a page. The store hands out copies of it.
 */
public class CrawlerPageInfo implements CrawlerIncrementalInfo, Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private String uri;
	private Date crawlStart;
	private List<Link> outlinks;
	private String checksum;
	private String ifModifiedSince;
	private String ifNoneMatch;
	private List<Redirect> redirects;
	private TreeMap<String, String> metadata;
	private Date deleted;

	@Override
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/** @return the start of the crawl that recorded this visit */
	public Date getCrawlStart() {
		return crawlStart;
	}

	public void setCrawlStart(Date crawlStart) {
		this.crawlStart = crawlStart;
	}

	/** @return the page's outlinks, or null */
	public List<Link> getOutlinks() {
		return outlinks;
	}

	public void setOutlinks(List<Link> outlinks) {
		this.outlinks = outlinks;
	}

	@Override
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	/** @return the raw Last-Modified value last received, or null */
	public String getIfModifiedSince() {
		return ifModifiedSince;
	}

	public void setIfModifiedSince(String ifModifiedSince) {
		this.ifModifiedSince = ifModifiedSince;
	}

	/** @return the ETag last received, or null */
	public String getIfNoneMatch() {
		return ifNoneMatch;
	}

	public void setIfNoneMatch(String ifNoneMatch) {
		this.ifNoneMatch = ifNoneMatch;
	}

	/** @return the redirects recorded instead of content, or null */
	public List<Redirect> getRedirects() {
		return redirects;
	}

	public void setRedirects(List<Redirect> redirects) {
		this.redirects = redirects;
	}

	@Override
	public boolean getIsRedirect() {
		return redirects != null && !redirects.isEmpty();
	}

	/** @return the metadata as a {@link TreeMap}, or null */
	public Map<String, String> getMetadata() {
		return metadata;
	}

	/** Keeps a sorted copy of the map (null clears it). */
	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata == null ? null : new TreeMap<>(metadata);
	}

	@Override
	public Date getDeleted() {
		return deleted;
	}

	/** Sets the first time the page was missed; null clears the not-found mark. */
	public void setDeleted(Date deleted) {
		this.deleted = deleted;
	}

	/**
	 * @return a copy of this record whose lists, map and dates are copies too
	 */
	@Override
	public CrawlerPageInfo clone() {
		try {
			CrawlerPageInfo copy = (CrawlerPageInfo) super.clone();
			copy.crawlStart = crawlStart == null ? null : new Date(crawlStart.getTime());
			copy.deleted = deleted == null ? null : new Date(deleted.getTime());
			copy.outlinks = outlinks == null ? null : new ArrayList<>(outlinks);
			copy.redirects = redirects == null ? null : new ArrayList<>(redirects);
			copy.metadata = metadata == null ? null : new TreeMap<>(metadata);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
