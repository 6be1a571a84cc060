/*
 * Reads one or more syndication feeds over HTTP into RssFeed objects keyed by feed URL. URLs are
 * collected by the constructors and setters into a list without duplicates. read() then calls
 * parseRssUri once per URL, which fetches the document with ROME, copies the feed fields and each
 * entry, and logs rather than throws on the failures it catches. When authentication info is set
 * before read(), it goes out as the Authorization header on every feed request.
 */
package com.bradato.siteharvester.rss;

import com.bradato.model.error.ConnectorError;
import com.bradato.util.BradatoLogger;
import com.sun.syndication.feed.synd.SyndCategory;
import com.sun.syndication.feed.synd.SyndCategoryImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class RssFeedReader {
  /**
   * Insertion-ordered; the setters skip URLs already present, and getRssFeedUrls returns this same
   * list, so callers can change it directly.
   */
  private final List<String> rssFeedUrls = new ArrayList<>();
  
  private static BradatoLogger log = BradatoLogger.getLogger(RssFeedReader.class);
  private String authenticationInfo = null;
  
  public RssFeedReader() {
    
  }
  
  public RssFeedReader(String rssFeedUrl) {
    this.rssFeedUrls.add(rssFeedUrl);
  }
  
  public RssFeedReader(List<String> rssFeedUrls) {
    populateRssFeedUrls(rssFeedUrls);
  }
  
  public List<String> getRssFeedUrls() {
    return this.rssFeedUrls;
  }
  
  /**
   * Appends to the URLs already held rather than replacing them.
   */
  public void setRssFeedUrls(List<String> rssFeedUris) {
    populateRssFeedUrls(rssFeedUris);
  }
  
  public void setRssFeedUrl(String feedUrl) {
    if(!this.rssFeedUrls.contains(feedUrl)) {
      this.rssFeedUrls.add(feedUrl);
    }
  }
  
  /**
   * Each URL appears once in the list, so the map has one RssFeed per URL; a feed that failed
   * still gets an entry, possibly empty.
   */
  public HashMap<String, RssFeed> read() {
    HashMap<String, RssFeed> rssFeeds = new HashMap<>();
    
    for(String feedUrl : this.rssFeedUrls) {
      rssFeeds.put(feedUrl, parseRssUri(feedUrl));
    }
    
    return rssFeeds;
  }
  
  private RssFeed parseRssUri(String rssUri) {
    RssFeed rssFeed = new RssFeed();
    XmlReader reader = null;
    List<String> categories = new ArrayList<>();
    
    try {
      URL feedSource = new URL(rssUri);
      
      if(useAuthentication()) {
        HttpURLConnection httpConnection = (HttpURLConnection) feedSource.openConnection();
        // The value is sent unchanged, so it must already be the complete header value the server
        // expects.
        httpConnection.setRequestProperty("Authorization", getAuthenticationInfo());
        
        reader = new XmlReader(httpConnection);
      } else {
        reader = new XmlReader(feedSource);
      }
      
      SyndFeedInput input = new SyndFeedInput();
      SyndFeed feed = input.build(reader);
      
      // Feed categories are joined into the feed before the entry loop below reuses the same list.
      List<SyndCategory> feedCategories = feed.getCategories();
      for (SyndCategory sc : feedCategories){
        categories.add(sc.getName());
      }
      
      //feed attributes
      rssFeed.setFeedLink(rssUri);
      rssFeed.setTitle(feed.getTitle());
      rssFeed.setLink(removeLineBreaks(feed.getLink()));
      rssFeed.setCopyright(feed.getCopyright());
      rssFeed.setDescription(feed.getDescription());
      rssFeed.setPublishedDate(feed.getPublishedDate());
      rssFeed.setAuthor(feed.getAuthor());
      rssFeed.setLanguage(feed.getLanguage());
      rssFeed.setType(feed.getFeedType());
      rssFeed.setCategory(StringUtils.join(categories, ","));
      
      //entry attributes
      for(Iterator i = feed.getEntries().iterator(); i.hasNext();) {
        SyndEntry entry = (SyndEntry) i.next();
        // Clearing keeps earlier categories out of this entry, e.g. feed categories a,b and entry
        // category c give the entry just c.
        categories.clear();
        RssFeedEntry rssFeedEntry = new RssFeedEntry();
        
        List<SyndCategoryImpl> entryCategories = entry.getCategories();
        for (SyndCategoryImpl sci : entryCategories){
          categories.add(sci.getName());
        }
        
        rssFeedEntry.setTitle(entry.getTitle());
        rssFeedEntry.setLink(removeLineBreaks(entry.getLink()));
        rssFeedEntry.setAuthor(entry.getAuthor());
        rssFeedEntry.setPublishedDate(entry.getPublishedDate());
        rssFeedEntry.setUpdatedDate(entry.getUpdatedDate());

        // Entries with no description keep the RssFeedEntry default.
        if(entry.getDescription() != null) {
          rssFeedEntry.setDescription(entry.getDescription().getValue());
        }
        
        rssFeedEntry.setCategory(StringUtils.join(categories, ","));

        rssFeed.addEntry(rssFeedEntry);
      }
    } catch (MalformedURLException e) {
      // The caught failures only log, so the caller gets whatever was filled in before the
      // exception: an empty RssFeed if fetching or parsing failed, or the entries added so far.
      log.warn(ConnectorError.PARSING_ERROR, "Failed to read feed %s: MalformedURLException - %s", rssUri, e.getMessage());
    } catch (IOException e) {
      log.warn(ConnectorError.PARSING_ERROR, "Failed to read feed %s: IOException - %s", rssUri, e.getMessage());
    } catch (IllegalArgumentException e) {
      log.warn(ConnectorError.PARSING_ERROR, "Failed to read feed %s: IllegalArgumentException - %s", rssUri, e.getMessage());
    } catch (FeedException e) {
      log.warn(ConnectorError.PARSING_ERROR, "Failed to read feed %s: FeedException - %s", rssUri, e.getMessage());
    } finally {
      // Runs on success and failure; reader is still null after a malformed URL, which
      // closeQuietly ignores.
      IOUtils.closeQuietly(reader);
    }
    
    return rssFeed;
  }
  
  private void populateRssFeedUrls(List<String> rssFeedUris) {
    for(String feedUrl : rssFeedUris) {
      if(!this.rssFeedUrls.contains(feedUrl)) {
        this.rssFeedUrls.add(feedUrl);
      }
    }
  }
  
  /**
   * Strips newlines, carriage returns and tabs, so a link split across lines in the feed XML
   * becomes one URL; null passes through.
   */
  private String removeLineBreaks(final String input) {
    String cleanedStr = input;
    
    if(input != null) {
      cleanedStr = input.replaceAll("\\n|\\r|\\r\\n|\\t", "");
    }
    
    return cleanedStr;
  }
  
  public void setAuthenticationInfo(String authInfo){
    this.authenticationInfo = authInfo;
  }
  
  public String getAuthenticationInfo(){
    return this.authenticationInfo;
  }
  
  /**
   * Any non-null value turns authentication on.
   */
  private Boolean useAuthentication(){
    return this.authenticationInfo != null;
  }
}
