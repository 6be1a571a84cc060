/*
 * Carries one feed item's values as plain mutable fields with no checks; each starts null until
 * its setter runs, and the two Date fields keep the very objects passed in.
 */
package com.bradato.siteharvester.rss;

import java.util.Date;

/**
 * Represents one item (entry) of an RSS feed.
 */
public class RssFeedEntry {
  private String title;
  private String link;
  private String author;
  private Date publishedDate;
  /**
   * Kept apart from publishedDate; nothing here fills one from the other, so either may be null
   * while the other is set.
   */
  private Date updatedDate;
  private String description;
  private String category;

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

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public Date getPublishedDate() {
    return publishedDate;
  }

  public void setPublishedDate(Date publishedDate) {
    this.publishedDate = publishedDate;
  }

  public Date getUpdatedDate() {
    return updatedDate;
  }

  public void setUpdatedDate(Date updatedDate) {
    this.updatedDate = updatedDate;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }
}
