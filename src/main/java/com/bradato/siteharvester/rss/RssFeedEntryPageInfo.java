package com.bradato.siteharvester.rss;

/**
 * Represents the page data associated with an item in an RSS feed (each RSS item can have an
 * associated webpage at the link specified in the RSS item).
 */
public class RssFeedEntryPageInfo {
  private String pageUrl;
  private String pageTitle;
  private String pageContent;
  private Integer statusCode;
  private Boolean supportsLastModifiedDate;
  private String lastModifiedDate;
 
  public String getPageUrl() {
    return pageUrl;
  }
  
  public void setPageUrl(String pageUrl) {
    this.pageUrl = pageUrl;
  }
  
  public String getPageTitle() {
    return pageTitle;
  }
  
  public void setPageTitle(String pageTitle) {
    this.pageTitle = pageTitle;
  }
  
  public String getPageContent() {
    return pageContent;
  }
  
  public void setPageContent(String pageContent) {
    this.pageContent = pageContent;
  }
  
  public Integer getStatusCode() {
    return statusCode;
  }
  
  public void setStatusCode(Integer statusCode) {
    this.statusCode = statusCode;
  }

  public Boolean getSupportsLastModifiedDate() {
    return supportsLastModifiedDate;
  }
  
  public void setSupportsLastModifiedDate(Boolean supportsLastModifiedDate) {
    this.supportsLastModifiedDate = supportsLastModifiedDate;
  }
  
  public String getLastModifiedDate() {
    return lastModifiedDate;
  }
  
  public void setLastModifiedDate(String lastModifiedDate) {
    this.lastModifiedDate = lastModifiedDate;
  }
}
