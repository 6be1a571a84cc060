/*
 * Holds a feed's channel values in plain mutable fields and its entries in one list that is
 * created with the object and never replaced. Every field but the list starts null and stays so
 * until its setter runs, and no setter checks its value. Entries only ever grow, through addEntry
 * or through the list that getEntries hands out.
 */
package com.bradato.siteharvester.rss;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents an RSS feed as read by {@link RssFeedReader}: the feed's own attributes and its
 * entries.
 */
public class RssFeed {
  private String feedLink;
  private String title;
  private String link;
  private String copyright;
  private String description;
  /**
   * Date is mutable and stored as given, so a caller that later changes the same Date object
   * changes this feed's date too.
   */
  private Date publishedDate;
  private String author;
  private String language;
  private String type;
  private String category;
  /**
   * Final and set here, so getEntries can promise a non-null list; with no setter, entries arrive
   * only through addEntry or the returned list.
   */
  private final List<RssFeedEntry> entries = new ArrayList<>();

  public String getFeedLink() {
    return feedLink;
  }

  public void setFeedLink(String feedLink) {
    this.feedLink = feedLink;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public String getCopyright() {
    return copyright;
  }

  public void setCopyright(String copyright) {
    this.copyright = copyright;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Date getPublishedDate() {
    return publishedDate;
  }

  public void setPublishedDate(Date publishedDate) {
    this.publishedDate = publishedDate;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  /**
   * Adds an entry to the end of this feed's entries.
   */
  public void addEntry(RssFeedEntry entry) {
    // ArrayList accepts null and duplicate entries, so both are kept as given.
    this.entries.add(entry);
  }

  /**
   * Returns the feed's entries in the order they were added (never null).
   */
  public List<RssFeedEntry> getEntries() {
    // Returns the live list, not a copy: anything a caller adds or removes shows up in this feed.
    return entries;
  }
}
