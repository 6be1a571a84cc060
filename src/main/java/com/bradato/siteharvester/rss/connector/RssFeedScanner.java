/*
 * Crawls the entries of configured RSS seed feeds and reduces each linked page to its title and
 * body text. Each page is published as a document and, when a crawler store is set, recorded so
 * later runs refeed only changed pages. start drives a run: it resolves the crawl name and
 * credentials, reads every seed feed and passes each entry to processRssFeed. It then rechecks
 * stored links that no feed listed this time and deletes the links queued for removal. Known
 * entries go through doIncrementalCheck, which compares a text checksum and the metadata map and
 * times the 404 grace period.
 */
package com.bradato.siteharvester.rss.connector;

import com.bradato.connector.AbstractScanner;
import com.bradato.connector.MessagePublisher;
import com.bradato.connector.TestModeAware;
import com.bradato.crawlerstore.store.CrawlerPageInfo;
import com.bradato.crawlerstore.store.CrawlerStoreApi;
import com.bradato.model.BradatoException;
import com.bradato.model.ConfigurationOption;
import com.bradato.model.ConfigurationOptionInfo;
import com.bradato.model.ContentPointer;
import com.bradato.model.document.BradatoDocument;
import com.bradato.model.error.ConfigurationError;
import com.bradato.model.error.ConnectorError;
import com.bradato.model.error.PlatformError;
import com.bradato.sdk.server.annotation.ScannerInfo;
import com.bradato.siteharvester.connector.AuthenticationList;
import com.bradato.siteharvester.connector.HasAuthenticationList;
import com.bradato.siteharvester.rss.RssFeed;
import com.bradato.siteharvester.rss.RssFeedEntry;
import com.bradato.siteharvester.rss.RssFeedEntryPageInfo;
import com.bradato.siteharvester.rss.RssFeedReader;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.StringUtils;
import com.bradato.util.stream.ByteArrayInputStreamBuilder;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.archive.modules.credential.BasicOrDigestMethod;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Scanner whose configuration is filled through the annotated getters and setters, then run once
 * per start call. Per-run state lives in instance fields, so start is the only entry point, and
 * the private helpers expect crawlName, messagePublisher and crawlStartTime to be set by it first.
 */
@ScannerInfo(suggestedWorkflow = "webSiteIngest")
@ConfigurationOptionInfo(displayName = "RSS Feed Connector", description = "Kicks off RSS feed extraction job and manages the feeding of extracted data downstream.", groups = {
        @ConfigurationOptionInfo.Group(path = "Scanner", propertyNames = { "seeds", "useAuthentication" }),
        @ConfigurationOptionInfo.Group(path = "Crawling Options", propertyNames = { "deletePageWaitTime", "doIncrementalCheck" }),
        @ConfigurationOptionInfo.Group(path = {
                "Crawling Options", "Proxy" }, propertyNames = { "proxyHost", "proxyPort" }),
        @ConfigurationOptionInfo.Group(path = {
                "Crawling Options", "Authentication" }, propertyNames = { "authenticationMethodNames",
                        "useAuthenticationRssFeed", "useAuthenticationRssFeedEntry" }), })
public class RssFeedScanner extends AbstractScanner implements HasAuthenticationList, TestModeAware {
    // Key for all crawler store lookups and writes. When left null, start fills it from the
    // connector name.
    private String crawlName = null;
    private List<String> seeds = new ArrayList<String>();
    private AuthenticationList authenticationMethods = new AuthenticationList();
    // Preemptive "Basic " header built from the configured login and password. It is set only when
    // feed authentication is on and stays null otherwise.
    private String authorizationRequestProperty = null;
    private String proxyHost = null;
    // -1 means no proxy. isProxyAvailable needs a non-null host and a port above -1.
    private int proxyPort = -1;
    // Minutes a 404 entry must age, counted from its first 404 since it was last available, before it
    // is deleted.
    private int deletePageWaitTime = 60;
    // Forced to false by start when no crawler store is set, since both the comparison and the
    // sweep read stored records.
    private Boolean doIncrementalCheck = true;
    // Turns on the Basic header for the seed feeds. It is also the only path that fills
    // authorizationRequestProperty.
    private Boolean useAuthenticationRssFeed = false;
    // Turns on credentials for fetching entry pages. The preemptive header on those requests
    // additionally needs useAuthenticationRssFeed, because that header is only built when it is
    // on.
    private Boolean useAuthenticationRssFeedEntry = false;
    // Taken from the base class at the start of each run. saveFeed and the delete step use it.
    private MessagePublisher messagePublisher;
    private static BradatoLogger log = BradatoLogger.getLogger(RssFeedScanner.class);
    private CrawlerStoreApi crawlerStore;
    // Start time of the current run. It becomes the crawl start of new store records and the seen
    // or not-found time of existing ones, and it is the fallback start of the 404 grace period.
    private Date crawlStartTime;
    // Every entry link listed by any feed in this run, duplicates included. The sweep in start
    // skips these links because processRssFeed already handled them.
    private final List<String> rssCurrentCrawlFeedEntryLinks = new ArrayList<String>();
    // Links whose 404 grace period ran out. Each link is added once, and they are removed from the
    // index and the store after all checks finish.
    private final List<String> rssFeedEntryLinksToBeDeleted = new ArrayList<String>();
    // Key holding the entry link. createBradatoDocument needs it as the document id and uses its
    // absence to reject an empty metadata map.
    private static final String FEED_ENTRY_DOC_ID = ".id";
    private static final String FEED_ENTRY_DOC_TITLE = "title";
    private static final String FEED_ENTRY_DOC_PAGE_TITLE = "title_s";
    private static final String FEED_ENTRY_DOC_URI = "uri";
    private static final String FEED_ENTRY_DOC_AUTHOR = "author";
    private static final String FEED_ENTRY_DOC_PUBLISHED_DATE = "date";
    private static final String FEED_ENTRY_DOC_UPDATED_DATE = "creation_date";
    private static final String FEED_ENTRY_DOC_DESCRIPTION = "text";
    private static final String FEED_ENTRY_DOC_CATEGORY = "cat";
    private static final String FEED_DOC_URI = "feeduri";
    private static final String FEED_DOC_TITLE = "feedtitle";
    private static final String FEED_DOC_LINK = "feedlink";
    private static final String FEED_DOC_COPYRIGHT = "feedcopyright";
    private static final String FEED_DOC_DESCRIPTION = "feeddescription";
    private static final String FEED_DOC_PUBLISHED_DATE = "feedpublisheddate";
    private static final String FEED_DOC_AUTHOR = "feedauthor";
    private static final String FEED_DOC_LANGUAGE = "language";
    private static final String FEED_DOC_RSS_TYPE = "feedtype";
    private static final String FEED_DOC_CATEGORY = "feedcategory";
    private static final String FEED_DOC_HOSTNAME = "hostname";
    private static final String FEED_DOC_ENTRY_REFERRER = "referrer";

    // empty list: every metadata key is compared
    private final List<String> metadata_to_validate = new ArrayList<String>();
    // Test mode keeps documents flowing to the publisher but skips every crawler store read and
    // write, the sweep and the deletes.
    private transient boolean inTestMode;

    // Runs one crawl. The steps happen in order: resolve the crawl name, check the store, set up
    // authentication, read and process all feeds, then sweep and delete. A missing crawl name with
    // no connector name fails before any request is sent, and so does enabled authentication with
    // an empty method list.
    @Override
    public void start() throws BradatoException {
        messagePublisher = this.getMessagePublisher();
        crawlStartTime = new Date();

        log.debug("Crawling started - " + crawlStartTime);
        if (this.crawlName == null && this.getConnectorName() == null) {
            throw new BradatoException(ConfigurationError.MISSING_PROPERTY, "Missing property 'crawlName'");
        } else if (this.crawlName == null) {
            this.crawlName = this.getConnectorName();
        }

        log.debug("crawlName = " + crawlName);
        log.debug("Do incremental check = " + doIncrementalCheck);
        if (crawlerStore == null) {
            this.doIncrementalCheck = false;
            log.warn(PlatformError.CONFIGURATION_ERROR,
                    "No crawlerStore is set.  A crawlerStore is required to do incremental updates/deletes");
            log.warn(PlatformError.CONFIGURATION_ERROR, "Since no crawlerStore is set, setting incremental check to " + doIncrementalCheck);
        } else {
            if (this.inTestMode) {
                log.debug("Running in Save & Test mode - crawlerStore not available");
            } else {
                log.debug("crawlerStore available !!!");
            }
        }
        // Must run before the feeds are read, because scanSeedRSSURIs passes the header built here
        // to the feed reader.
        setupAuthorizationInfo();
        // Checked after setup, so enabling either authentication flag without any configured
        // method stops the run.
        if ((useAuthenticationRssFeed || useAuthenticationRssFeedEntry) && getAuthenticationMethods().size() == 0) {
            throw new BradatoException(ConnectorError.CRAWL_FAILED, "No authentication information can be found.");
        }

        // Entries are processed feed by feed. A link listed in two feeds is handled twice, once
        // per feed.
        HashMap<String, RssFeed> rssfeeds = scanSeedRSSURIs();
        for (Map.Entry<String, RssFeed> item : rssfeeds.entrySet()) {
            RssFeed feed = item.getValue();
            processRssFeed(feed);
        }
        log.debug("total nos. of RSS feed entry link in current crawl - " + rssCurrentCrawlFeedEntryLinks.size());
        // The sweep and the deletes need a store outside test mode with incremental checks on.
        // Without them, links that vanished from the feeds stay indexed.
        if (isCrawlerStoreAvailable() && !inTestMode && getdoIncrementalCheck()) {
            Iterable<String> existingFeedLinksInStore = crawlerStore.getCrawlIds(crawlName);

            // feed entry links from previous crawls that are not in the current run are checked again,
            // so that pages no longer available can be marked for delete
            if (existingFeedLinksInStore != null) {
                log.debug("Processing RSS feed entry links previously fed to AIE (not in the current run) ...");
                for (String feedentrylink : existingFeedLinksInStore) {
                    if (!rssCurrentCrawlFeedEntryLinks.contains(feedentrylink)) {
                        // A swept link has no feed context, so it is passed with no metadata
                        // change and null metadata. doIncrementalCheck then falls back to the
                        // stored metadata when the page text changed.
                        doIncrementalCheck(feedentrylink, false, null, null, null);
                    }
                }
            }

            // Processing feed entry links to be deleted from AIE and crawlerStore ...
            if (rssFeedEntryLinksToBeDeleted.size() > 0) {
                for (String linktodelete : rssFeedEntryLinksToBeDeleted) {
                    // Each queued link is removed from the index first and then from the store
                    // under this crawl's name.
                    messagePublisher.delete(linktodelete);
                    crawlerStore.delete(crawlName, linktodelete);
                    log.debug("Deleted from Index: %s", linktodelete);
                }
            }
        }
        log.debug("Crawling completed - " + new Date());
    }

    // Builds the Basic header for the seed feeds from each BasicOrDigestMethod in the list. When
    // several are configured, each one overwrites the header, so the last one in the list wins.
    // Other method types are logged as configuration errors and ignored.
    private void setupAuthorizationInfo() throws BradatoException {
        if (useAuthenticationRssFeed) {
            for (Object auth : getAuthenticationMethods().getMethods()) {
                if (auth instanceof BasicOrDigestMethod) {
                    BasicOrDigestMethod method = (BasicOrDigestMethod) auth;
                    String authString = method.getLogin() + ":" + method.getPassword();
                    // Encodes "login:password" with the platform default charset. A non-ASCII
                    // login or password therefore depends on the host's charset.
                    byte[] authEncBytes = Base64.encodeBase64(authString.getBytes(Charset.defaultCharset()));
                    String authStringEnc = new String(authEncBytes, Charset.defaultCharset());
                    authorizationRequestProperty = "Basic " + authStringEnc;
                    log.info("authorizationRequestProperty set for login " + method.getLogin());
                } else {
                    log.error(PlatformError.CONFIGURATION_ERROR, "Invalid authentication type supplied: %s", auth.getClass().getName());
                }
            }
        }

        if (authenticationMethods != null)
            log.info("%d Authentication method beans supplied by XML config", authenticationMethods.size());
    }

    // Handles every non-null entry of one feed. With no store or in test mode, no previous visit
    // is found, so every entry counts as new and is fed on every run. Otherwise an entry with a
    // stored record goes to doIncrementalCheck, but only when incremental checks are on.
    private void processRssFeed(RssFeed feed) throws BradatoException {
        List<RssFeedEntry> feedentries = feed.getEntries();
        for (RssFeedEntry feedentry : feedentries) {
            if (feedentry != null) {
                // Recorded before any fetch, so even an entry whose page fails to load is kept out
                // of the later sweep.
                rssCurrentCrawlFeedEntryLinks.add(feedentry.getLink());
                CrawlerPageInfo incrementalPageInfo = null;
                if (isCrawlerStoreAvailable() && !inTestMode) {
                    incrementalPageInfo = this.crawlerStore.getLastVisit(this.crawlName, feedentry.getLink(), false);
                }
                Boolean isNewPage = (incrementalPageInfo == null);
                // Always fetched in full without If-Modified-Since. A failed request gives null,
                // which leads to an empty metadata map and no document.
                RssFeedEntryPageInfo pageinfo = getFeedEntryPageInfo(feedentry.getLink(), null);
                TreeMap<String, String> metadata = setupFeedMetaData(feed, feedentry, pageinfo);
                if (isNewPage) {
                    log.debug("New feed entry link - " + feedentry.getLink());
                    BradatoDocument doc = null;
                    if (pageinfo != null)
                        doc = createBradatoDocument(metadata, pageinfo.getPageContent());
                    // Only a 200 response with extracted content is fed. createBradatoDocument
                    // returns null for null content, so a non-null doc implies content.
                    if (pageinfo != null && pageinfo.getStatusCode() == 200 && pageinfo.getPageContent() != null && doc != null) {
                        // The entry link serves as the id of both the stored bytes and the
                        // document.
                        Boolean saved_properly = saveFeed(pageinfo.getPageContent(), feedentry.getLink(), doc);
                        if (saved_properly && isCrawlerStoreAvailable() && !inTestMode) {
                            CrawlerPageInfo cpi = new CrawlerPageInfo();
                            cpi.setCrawlStart(crawlStartTime);
                            cpi.setUri(feedentry.getLink());
                            cpi.setOutlinks(null);
                            cpi.setIfModifiedSince(pageinfo.getLastModifiedDate());
                            // Computed over the extracted title-and-body text with the default
                            // charset, the same way doIncrementalCheck computes it. This keeps
                            // later comparisons meaningful, and markup-only changes do not alter
                            // the checksum.
                            cpi.setChecksum(SiteHarvesterUtils.calculateCheckSum(pageinfo.getPageContent().getBytes(Charset.defaultCharset())));
                            cpi.setMetadata(metadata);
                            // A null previous visit makes this a fresh record. Its crawl start is
                            // this run's start time.
                            this.crawlerStore.recordVisit(this.crawlName, null, cpi);
                            log.debug("Added crawled page link info to crawlstore - " + feedentry.getLink());
                        } else {
                            if (!inTestMode) {
                                log.debug("Failed to store crawled page info in the crawler store - " + feedentry.getLink());
                            } else {
                                log.debug("[In Test Mode] Skipped adding crawled page info in the crawler store - " + feedentry.getLink());
                            }
                        }
                    } else {
                        log.debug("Failed to save page for url - " + feedentry.getLink());
                    }
                } else {
                    // With incremental checks off, known entries are skipped entirely: no refetch
                    // comparison and no refeed.
                    if (getdoIncrementalCheck()) {
                        log.debug("Existing feed entry link - " + feedentry.getLink() + "... performing incremental check");
                        Boolean metadata_changed = false;
                        if (incrementalPageInfo != null) {
                            // The stored metadata must be a TreeMap, or this cast throws
                            // ClassCastException.
                            TreeMap<String, String> oldmetadata = (TreeMap<String, String>) incrementalPageInfo.getMetadata();
                            metadata_changed = hasMetaDataChanged(oldmetadata, metadata, metadata_to_validate);
                        }
                        doIncrementalCheck(feedentry.getLink(), metadata_changed, feed, feedentry, metadata);
                    }
                }
            }
        }
    }

    // Walks the keys of the new map and reports true on the first differing value. Only keys
    // present in both maps are compared, so added or dropped keys do not count. Values match
    // case-insensitively. For example, "Title" against "title" is unchanged; old null against new
    // "x" is changed; old "x" against new null is changed; old null against blank new is
    // unchanged. Null maps give false, and any exception is logged and also gives false.
    private Boolean hasMetaDataChanged(TreeMap<String, String> oldmetadata, TreeMap<String, String> newmetadata, List<String> metadatatovalidate) {
        Boolean metadata_changed = false;
        Boolean use_metadata_validation_list = false;
        // An empty or null list means every key is compared. A non-empty list restricts the check
        // to the keys it names.
        if (metadatatovalidate != null && metadatatovalidate.size() > 0)
            use_metadata_validation_list = true;
        try {
            if (oldmetadata != null && newmetadata != null) {
                for (Map.Entry<String, String> entry : newmetadata.entrySet()) {
                    Boolean proceed_with_check = false;
                    String metadata_key = entry.getKey();
                    if (!use_metadata_validation_list || (use_metadata_validation_list && metadatatovalidate.contains(metadata_key))) {
                        proceed_with_check = true;
                    }
                    if (proceed_with_check) {
                        if (oldmetadata.containsKey(entry.getKey())) {
                            String old_val = oldmetadata.get(metadata_key);
                            String new_val = newmetadata.get(metadata_key);
                            if (old_val == null && new_val != null && new_val.trim().length() > 0) {
                                metadata_changed = true;
                            }
                            if (old_val != null && !old_val.equalsIgnoreCase(new_val)) {
                                metadata_changed = true;
                            }
                            if (metadata_changed) {
                                log.debug("Meta data: [metadata_key] = " + metadata_key + ", [old_val] = " + old_val + ", [new_val] = " + new_val);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.debug("Error !!! in hasMetaDataChanged() - " + e.toString());
        }
        return metadata_changed;
    }

    // Flattens entry fields, the fetched page title and feed fields into one sorted map. That map
    // is both stored in the crawler store and used to build the document. If the feed, entry or
    // page info is null, the map stays empty, which createBradatoDocument later rejects for
    // lacking the id key.
    private TreeMap<String, String> setupFeedMetaData(RssFeed feed, RssFeedEntry feedentry, RssFeedEntryPageInfo pageinfo) {
        TreeMap<String, String> feed_metadata = new TreeMap<String, String>();
        if (feed != null && feedentry != null && pageinfo != null) {
            feed_metadata.put(FEED_ENTRY_DOC_ID, feedentry.getLink());
            feed_metadata.put(FEED_ENTRY_DOC_TITLE, feedentry.getTitle());
            feed_metadata.put(FEED_ENTRY_DOC_URI, feedentry.getLink());
            feed_metadata.put(FEED_ENTRY_DOC_AUTHOR, feedentry.getAuthor());
            // Dates are stored as their toString text and turned back into dates by parseDate when
            // the document is built.
            feed_metadata.put(FEED_ENTRY_DOC_PUBLISHED_DATE, feedentry.getPublishedDate() != null ? feedentry.getPublishedDate().toString() : null);
            feed_metadata.put(FEED_ENTRY_DOC_UPDATED_DATE, feedentry.getUpdatedDate() != null ? feedentry.getUpdatedDate().toString() : null);
            feed_metadata.put(FEED_ENTRY_DOC_DESCRIPTION, feedentry.getDescription());
            feed_metadata.put(FEED_ENTRY_DOC_CATEGORY, feedentry.getCategory());
            feed_metadata.put(FEED_ENTRY_DOC_PAGE_TITLE, pageinfo.getPageTitle());
            feed_metadata.put(FEED_DOC_URI, feed.getFeedLink());
            feed_metadata.put(FEED_DOC_TITLE, feed.getTitle());
            feed_metadata.put(FEED_DOC_LINK, feed.getLink());
            feed_metadata.put(FEED_DOC_COPYRIGHT, feed.getCopyright());
            feed_metadata.put(FEED_DOC_DESCRIPTION, feed.getDescription());
            feed_metadata.put(FEED_DOC_PUBLISHED_DATE, feed.getPublishedDate() != null ? feed.getPublishedDate().toString() : null);
            feed_metadata.put(FEED_DOC_AUTHOR, feed.getAuthor());
            feed_metadata.put(FEED_DOC_LANGUAGE, feed.getLanguage());
            feed_metadata.put(FEED_DOC_RSS_TYPE, feed.getType());
            feed_metadata.put(FEED_DOC_CATEGORY, feed.getCategory());
            // Host of the entry link and host of the feed link. A link URI.create cannot parse
            // throws IllegalArgumentException, which is not caught here or in processRssFeed.
            feed_metadata.put(FEED_DOC_HOSTNAME, URI.create(feedentry.getLink()).getHost());
            feed_metadata.put(FEED_DOC_ENTRY_REFERRER, URI.create(feed.getFeedLink()).getHost());
            log.debug("Metadata generated ...");
        } else {
            log.debug("Error !!! Failed to generate metadata  ...");
        }
        return feed_metadata;
    }

    // Copies the metadata into a new document keyed by the entry link and adds the extracted text
    // as "content". Date fields pass through parseDate, so they hold a Date when a pattern matches
    // and the raw string otherwise. It returns null when the metadata lacks the id key or the
    // content is null.
    private BradatoDocument createBradatoDocument(TreeMap<String, String> metadata, String doccontent) {
        BradatoDocument doc = null;
        if (metadata != null && metadata.containsKey(FEED_ENTRY_DOC_ID) && doccontent != null) {
            String bradato_doc_id = metadata.get(FEED_ENTRY_DOC_ID);
            doc = new BradatoDocument(bradato_doc_id);
            doc.setField(FEED_ENTRY_DOC_ID, metadata.get(FEED_ENTRY_DOC_ID));
            doc.setField(FEED_ENTRY_DOC_TITLE, metadata.get(FEED_ENTRY_DOC_TITLE));
            doc.setField(FEED_ENTRY_DOC_PAGE_TITLE, metadata.get(FEED_ENTRY_DOC_PAGE_TITLE));
            doc.setField(FEED_ENTRY_DOC_URI, metadata.get(FEED_ENTRY_DOC_URI));
            doc.setField(FEED_ENTRY_DOC_AUTHOR, metadata.get(FEED_ENTRY_DOC_AUTHOR));
            doc.setField(FEED_ENTRY_DOC_PUBLISHED_DATE, parseDate(metadata.get(FEED_ENTRY_DOC_PUBLISHED_DATE)));
            doc.setField(FEED_ENTRY_DOC_UPDATED_DATE, parseDate(metadata.get(FEED_ENTRY_DOC_UPDATED_DATE)));
            doc.setField(FEED_ENTRY_DOC_DESCRIPTION, metadata.get(FEED_ENTRY_DOC_DESCRIPTION));
            doc.setField(FEED_ENTRY_DOC_CATEGORY, metadata.get(FEED_ENTRY_DOC_CATEGORY));
            doc.setField("content", doccontent);
            doc.setField(FEED_DOC_URI, metadata.get(FEED_DOC_URI));
            doc.setField(FEED_DOC_TITLE, metadata.get(FEED_DOC_TITLE));
            doc.setField(FEED_DOC_LINK, metadata.get(FEED_DOC_LINK));
            doc.setField(FEED_DOC_COPYRIGHT, metadata.get(FEED_DOC_COPYRIGHT));
            doc.setField(FEED_DOC_DESCRIPTION, metadata.get(FEED_DOC_DESCRIPTION));
            doc.setField(FEED_DOC_PUBLISHED_DATE, parseDate(metadata.get(FEED_DOC_PUBLISHED_DATE)));
            doc.setField(FEED_DOC_AUTHOR, metadata.get(FEED_DOC_AUTHOR));
            doc.setField(FEED_DOC_LANGUAGE, metadata.get(FEED_DOC_LANGUAGE));
            doc.setField(FEED_DOC_RSS_TYPE, metadata.get(FEED_DOC_RSS_TYPE));
            doc.setField(FEED_DOC_CATEGORY, metadata.get(FEED_DOC_CATEGORY));
            doc.setField(FEED_DOC_HOSTNAME, metadata.get(FEED_DOC_HOSTNAME));
            doc.setField(FEED_DOC_ENTRY_REFERRER, metadata.get(FEED_DOC_ENTRY_REFERRER));
            log.debug("Bradato Document created - " + bradato_doc_id);
        } else {
            log.debug("Error !!! Failed to create Bradato Document");
            if (metadata == null)
                log.debug("Error !! MetaData not available");
            if (metadata != null && !metadata.containsKey(FEED_ENTRY_DOC_ID))
                log.debug("Error !! MetaData not null but doe snot contian key " + FEED_ENTRY_DOC_ID);
        }
        return doc;
    }

    // Rechecks a link that already has a store record. It refetches the page, compares the text
    // checksum, and on 404 starts or continues the deletion grace period. When the page is
    // available and either the checksum or the caller's metadata flag changed, it refeeds the page
    // and updates the store record. Both callers only reach this with a store set, which it uses
    // without a null check.
    private void doIncrementalCheck(String feedentrylink, Boolean metadatachanged, RssFeed feed, RssFeedEntry feedentry, TreeMap<String, String> cur_metadata)
            throws BradatoException {
        log.debug("Incremental checking - " + feedentrylink);
        CrawlerPageInfo incrementalPageInfo = this.crawlerStore.getLastVisit(this.crawlName, feedentrylink, false);
        String lastmodifieddate = null;
        String old_page_checksum = null;
        String new_page_checksum = null;
        Boolean checksum_changed = false;
        String pagecontent = null;
        Date notfoundsince = null;
        BradatoDocument doc = null;
        Boolean page_available = true;
        TreeMap<String, String> stored_metadata = null;
        if (incrementalPageInfo != null) {
            lastmodifieddate = incrementalPageInfo.getIfModifiedSince();
            old_page_checksum = incrementalPageInfo.getChecksum();
            // Time of the first 404 since the page was last available, read before this run's own
            // mark is written below.
            notfoundsince = incrementalPageInfo.getDeleted();
            stored_metadata = (TreeMap<String, String>) incrementalPageInfo.getMetadata();
            log.debug("Retrieved page info from crawlerStore");
        }
        lastmodifieddate = null; // turning off last-modified date concept
        RssFeedEntryPageInfo pageinfo = getFeedEntryPageInfo(feedentrylink, lastmodifieddate);
        // Nothing happens unless both the fetch succeeded and a previous record exists.
        if (pageinfo != null && incrementalPageInfo != null) {
            switch (pageinfo.getStatusCode()) {
            case 200: {
                // A 200 response always carries extracted text, so the content is never null here.
                new_page_checksum = SiteHarvesterUtils.calculateCheckSum(pageinfo.getPageContent().getBytes(Charset.defaultCharset()));
                checksum_changed = !StringUtils.equals(new_page_checksum, old_page_checksum);
                pagecontent = pageinfo.getPageContent();
                this.crawlerStore.markAsSeen(this.crawlName, feedentrylink, crawlStartTime);
                break;
            }
            // Only logged. The checksum stays unchanged and the page content stays null.
            case 304: {
                log.debug("Page Not Modified - Server returned 304 ... NOOP - " + feedentrylink);
                break;
            }
            case 404: {
                page_available = false;
                // grace-wait period for deletion of data from AIE and crawlerStore
                DateTime now = new DateTime();
                // The wait is counted from the first 404 since the page was last available: the
                // store keeps that run's start as the not-found mark, and a 200 clears it.
                // Example: with deletePageWaitTime 60 and a first 404 90 minutes ago, 90 >= 60
                // marks the link, while at 59 minutes it is left for a later run.
                this.crawlerStore.markAsPageNotFound(this.crawlName, feedentrylink, crawlStartTime);
                // On a first 404 nothing is stored yet, so the count starts at this run's start
                // and is usually below the wait. A wait of 0 or less deletes on the first 404,
                // since the minute count is never negative.
                DateTime notfoundstart = new DateTime(notfoundsince != null ? notfoundsince : crawlStartTime);
                int mins = Minutes.minutesBetween(notfoundstart, now).getMinutes();
                log.debug("Minutes since the page became unavailable = " + mins + ", deletePageWaitTime = " + deletePageWaitTime);
                if (mins >= deletePageWaitTime) {
                    log.debug("404 Page Not Found - " + feedentrylink + " ... marked for delete from AIE index and crawler store");
                    // The same link can be checked twice when several feeds list it, so this keeps
                    // one delete per link.
                    if (!rssFeedEntryLinksToBeDeleted.contains(feedentrylink))
                        rssFeedEntryLinksToBeDeleted.add(feedentrylink);
                }
                break;
            }
            // Other status codes leave the page counted as available with an unchanged checksum.
            // Only a metadata change can lead to a refeed, and then the null content produces no
            // document.
            default: {
            }
            }
            // A refeed needs an available page and either a new checksum or changed metadata.
            if (page_available && (checksum_changed || metadatachanged)) {
                if (checksum_changed) {
                    log.debug("Page Modified; Checksum changed - [old] = " + old_page_checksum + ", [new] = " + new_page_checksum + " - " + feedentrylink);
                } else {
                    log.debug("Page Not Modified; Checksum not changed - " + feedentrylink);
                }
                if (metadatachanged) {
                    log.debug("Metadata changed - " + feedentrylink);
                } else {
                    log.debug("Metadata not changed - " + feedentrylink);
                    // Swept links arrive without metadata, so the stored map is used to rebuild
                    // the document.
                    if (cur_metadata == null && stored_metadata != null) {
                        cur_metadata = stored_metadata;
                        log.debug("Using stored Metadata - " + feedentrylink);
                    }
                }
                // With null content, as after a 304, the document is null, saveFeed returns false
                // and the store is left untouched.
                doc = createBradatoDocument(cur_metadata, pagecontent);
                Boolean saved_properly = saveFeed(pagecontent, pageinfo.getPageUrl(), doc);
                if (saved_properly && isCrawlerStoreAvailable() && !inTestMode) {
                    // Updates a copy of the previous record and passes both to the store. Checksum
                    // and metadata are only replaced when they changed, and the last-modified
                    // value is always refreshed.
                    CrawlerPageInfo cpi = incrementalPageInfo.clone();
                    cpi.setIfModifiedSince(pageinfo.getLastModifiedDate());
                    if (checksum_changed)
                        cpi.setChecksum(new_page_checksum);
                    if (metadatachanged)
                        cpi.setMetadata(cur_metadata);
                    this.crawlerStore.recordVisit(this.crawlName, incrementalPageInfo, cpi);
                    log.debug("Updated the crawlstore - " + feedentrylink);
                }
            } else if (page_available) {
                log.debug("Page is available; No changed detected - " + feedentrylink);
            } else {
                log.debug("Page is not available - " + feedentrylink);
            }
        } else {
            log.debug("Failed to do incremental check - " + feedentrylink);
        }
    }

    // Stores the page text as bytes under the given id, attaches the returned content pointer to
    // the document as "bytes", then feeds the document. It returns false without publishing when
    // any argument is null. Exceptions from the publisher propagate to the caller.
    private Boolean saveFeed(String pagecontent, String docid, BradatoDocument doc) throws BradatoException {
        Boolean saved_ok = true;
        if (pagecontent != null && docid != null && doc != null) {
            byte[] bodyBytes = IOUtils.getBytes(pagecontent);
            ContentPointer cp = messagePublisher.put(docid, new ByteArrayInputStreamBuilder(bodyBytes));

            doc.setField("bytes", cp);
            messagePublisher.feed(doc);
            log.debug("Successfully saved - " + docid);
            saved_ok = true;
        } else {
            log.debug("Something went wrong in saveFeed() - Either pagecontent is null or bradato document is null !!! Failed to save - " + docid);
            saved_ok = false;
        }
        return saved_ok;
    }

    // Fetches one entry page with a fresh HTTP client, which is shut down in the finally block. On
    // a 200 response the content is reduced to the Jsoup title plus body text; for example, title
    // "News" and body "Hello world" give "News Hello world". Any other status keeps null content
    // and an empty title. Any exception is logged and returns null instead of a page info.
    @SuppressWarnings("deprecation")
    private RssFeedEntryPageInfo getFeedEntryPageInfo(String pageurl, String lastmoddate) {
        RssFeedEntryPageInfo pageinfo = null;
        Boolean supports_last_modified = false;
        Header lastmodifiedheader = null;
        String lastmodifieddate = null;
        String pagecontent = null;
        int status_code = -1;
        DefaultHttpClient httpclient = null;
        HttpHost proxy = null;
        try {
            httpclient = new DefaultHttpClient();
            if (isProxyAvailable()) {
                proxy = new HttpHost(proxyHost, proxyPort);
                // Parameter name of the client's default proxy route, so every request of this
                // client goes through the configured proxy.
                httpclient.getParams().setParameter("http.route.default-proxy", proxy);
            }
            if (useAuthenticationRssFeedEntry && getAuthenticationMethods() != null) {

                // Registers each BasicOrDigestMethod for its host, port and realm, so the client
                // can answer a server's Basic or Digest challenge.
                for (Object auth : getAuthenticationMethods().getMethods()) {
                    if (auth instanceof BasicOrDigestMethod) {
                        BasicOrDigestMethod method = (BasicOrDigestMethod) auth;
                        AuthScope authscope = new AuthScope(method.getHost(), method.getPort(), method.getRealm());
                        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(method.getLogin(), method.getPassword());
                        httpclient.getCredentialsProvider().setCredentials(authscope, credentials);
                    } else {
                        log.error(PlatformError.CONFIGURATION_ERROR, "Invalid authentication type supplied: %s", auth.getClass().getName());
                    }
                }

            }
            HttpGet httpGet = new HttpGet(pageurl);
            // Also sends the Basic header up front, but only to hosts that match a configured
            // method, so the credentials are not sent to other sites.
            if (useAuthenticationRssFeedEntry && getAuthenticationMethods() != null && authorizationRequestProperty != null
                    && isAuthenticationHost(pageurl)) {
                httpGet.setHeader("Authorization", authorizationRequestProperty);
            }
            // Sent only when a date is given. Both callers currently pass null.
            if (lastmoddate != null) {
                httpGet.setHeader("If-Modified-Since", lastmoddate);
            }
            HttpResponse response = httpclient.execute(httpGet);
            HttpEntity entity = response.getEntity();

            status_code = response.getStatusLine().getStatusCode();
            lastmodifiedheader = response.getFirstHeader("Last-Modified");
            // A Last-Modified value is kept only when the header is present and non-empty.
            supports_last_modified = (lastmodifiedheader != null && lastmodifiedheader.getValue().length() > 0 && lastmodifiedheader.getName()
                    .equalsIgnoreCase("Last-Modified"));
            if (supports_last_modified) {
                lastmodifieddate = lastmodifiedheader.getValue();
            }
            log.debug("HTTP status code = " + status_code + " - " + pageurl);
            switch (status_code) {
            case 200: {
                // Reads the body using the entity's declared charset, or the HttpClient default
                // when none is declared.
                pagecontent = EntityUtils.toString(entity);
                break;
            }
            default: {
            }
            }
            // Releases the connection. For non-200 responses this discards the unread body.
            EntityUtils.consume(entity);
            String doctitle = "";
            String docbody = "";
            if (pagecontent != null) {
                Document htmldoc = Jsoup.parse(pagecontent);
                doctitle = htmldoc.title();
                docbody = htmldoc.body().text();
                pagecontent = doctitle + " " + docbody;
                log.debug("Page content available - " + pageurl);
            } else {
                log.debug("Page content not available - " + pageurl);
            }
            pageinfo = new RssFeedEntryPageInfo();
            pageinfo.setPageUrl(pageurl);
            pageinfo.setPageTitle(doctitle);
            pageinfo.setPageContent(pagecontent);
            pageinfo.setStatusCode(status_code);
            pageinfo.setSupportsLastModifiedDate(supports_last_modified);
            pageinfo.setLastModifiedDate(lastmodifieddate);
        } catch (Exception e) {
            log.debug("Failed to fetch page - " + pageurl + " ... " + e.toString());
        } finally {
            if (httpclient != null)
                httpclient.getConnectionManager().shutdown();
        }
        return pageinfo;
    }

    // Checks whether the URL's host and port fall within the scope of any BasicOrDigestMethod. A
    // missing port is filled from the scheme: 443 for https and 80 otherwise. A URL with no host
    // never matches. AuthScope.match returns a negative score on mismatch, so any score of 0 or
    // more counts as a match.
    private boolean isAuthenticationHost(String pageurl) {
        URI uri = URI.create(pageurl);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        int port = uri.getPort();
        if (port == -1) {
            port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        }
        AuthScope target = new AuthScope(host, port);
        for (Object auth : getAuthenticationMethods().getMethods()) {
            if (auth instanceof BasicOrDigestMethod) {
                BasicOrDigestMethod method = (BasicOrDigestMethod) auth;
                if (new AuthScope(method.getHost(), method.getPort()).match(target) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Reads every seed feed through RssFeedReader with the feed Basic header, which is null when
    // feed authentication is off.
    private HashMap<String, RssFeed> scanSeedRSSURIs() {
        RssFeedReader rssfeedreader = new RssFeedReader(getSeeds());
        rssfeedreader.setAuthenticationInfo(authorizationRequestProperty);
        return rssfeedreader.read();
    }

    // Tries each pattern in order and returns a Date on the first match. An unmatched, blank or
    // null string comes back unchanged, so the field keeps the raw text. The first pattern is the
    // layout java.util.Date.toString produces, the form setupFeedMetaData stores when the feed
    // library's dates are java.util.Date values.
    private Object parseDate(String datestr) {
        String[] dateformats = { "EEE MMM d HH:mm:ss zzz yyyy", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };
        Object dateval = null;
        try {
            if (datestr != null && datestr.trim().length() > 0) {
                dateval = DateUtils.parseDate(datestr, dateformats);
                if (dateval != null) {
                    log.debug("SUCCESS in parsing date - " + datestr);
                    return dateval;
                } else {
                    log.debug("NO SUCCESS in parsing date. UnKnown Format - " + datestr);
                    return datestr;
                }
            } else {
                log.debug("NULL date string. Skip parsing");
            }
        } catch (Exception e) {
            log.debug("FAILURE to parse date " + datestr);
        }
        return datestr;
    }

    // Required option listing the feed URLs that each run reads.
    @ConfigurationOption(optionLevel = ConfigurationOption.OptionLevel.Required, displayName = "Seed RSS URIs", formEntryClass = "com.bradato.gwt.model.form.client.entries.StringListEntry", description = "The seed list of RSS URIs to crawl")
    public List<String> getSeeds() {
        return seeds;
    }

    public void setSeeds(List<String> seeds) {
        this.seeds = seeds;
    }

    // Optional. Without a store, start turns incremental checks off, and every entry is treated as
    // new on each run.
    @com.bradato.platform.util.jmx.Readable(desc = "The crawler store used for incremental handling. If not set, the default crawler store will be used if installed.")
    @ConfigurationOption(longOpt = "crawler-store", displayName = "Crawler Store", formEntryClass = "com.bradato.gwt.model.form.client.entries.SpringBeanNameEntry")
    public CrawlerStoreApi getCrawlerStore() {
        return crawlerStore;
    }

    public void setCrawlerStore(CrawlerStoreApi crawlerStore) {
        this.crawlerStore = crawlerStore;
    }

    // Gates every store read and write outside doIncrementalCheck.
    public Boolean isCrawlerStoreAvailable() {
        return (this.crawlerStore != null);
    }

    // A port of 0 counts as set, because the check is only greater than -1.
    public Boolean isProxyAvailable() {
        return (this.proxyHost != null && this.proxyPort > -1);
    }

    // All store records are keyed by this name. Changing it makes existing records invisible, so
    // every entry is fed again as new.
    @com.bradato.platform.util.jmx.Readable(desc = "The name of the crawl.  By default this is the connector name.  This name is used by the crawler store and incremental processing and should only be changed on advice from Bradato.")
    @ConfigurationOption(longOpt = "crawl-name", displayName = "Crawl Name")
    public String getCrawlName() {
        return crawlName;
    }

    public void setCrawlName(String crawlName) {
        this.crawlName = crawlName;
    }

    @Override
    public AuthenticationList getAuthenticationMethods() {
        return authenticationMethods;
    }

    @Override
    public void setAuthenticationMethods(AuthenticationList authMethods) {
        this.authenticationMethods = authMethods;
    }

    @com.bradato.platform.util.jmx.Readable(desc = "This option tells the connector whether to use authentication information to connect to the RSS feed.")
    @ConfigurationOption(longOpt = "use-auth-feed", displayName = "Authentication Needed for RSS Feed")
    public Boolean getuseAuthenticationRssFeed() {
        return useAuthenticationRssFeed;
    }

    public void setuseAuthenticationRssFeed(Boolean useauth) {
        this.useAuthenticationRssFeed = useauth;
    }

    @com.bradato.platform.util.jmx.Readable(desc = "This option tells the connector whether to use authentication information to connect and fetch page links in the RSS feed.")
    @ConfigurationOption(longOpt = "use-auth-feedentry", displayName = "Authentication Needed for RSS Feed-Entry")
    public Boolean getuseAuthenticationRssFeedEntry() {
        return useAuthenticationRssFeedEntry;
    }

    public void setuseAuthenticationRssFeedEntry(Boolean useauth) {
        this.useAuthenticationRssFeedEntry = useauth;
    }

    @com.bradato.platform.util.jmx.Readable(desc = "Proxy host for all HTTP traffic for this scanner.")
    @ConfigurationOption(longOpt = "proxy-host", displayName = "HTTP Proxy Host")
    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    @com.bradato.platform.util.jmx.Readable(desc = "Proxy port for all HTTP traffic for this scanner.")
    @ConfigurationOption(longOpt = "proxy-port", displayName = "HTTP Proxy Port")
    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    // A value of 0 or less deletes a page on its first 404.
    @com.bradato.platform.util.jmx.Readable(desc = "Minutes to wait before deleting un-available pages from index during a crawl")
    @ConfigurationOption(longOpt = "delete-page-wait-time", displayName = "Delete Page Wait Time")
    public int getdeletePageWaitTime() {
        return deletePageWaitTime;
    }

    public void setdeletePageWaitTime(int deletePageWaitTime) {
        this.deletePageWaitTime = deletePageWaitTime;
    }

    // Overridden to false by start when no crawler store is set.
    @com.bradato.platform.util.jmx.Readable(desc = "This option tells the connector whether to perform incremental check on feed entry links (current and previously crawled and indexed) during each run.")
    @ConfigurationOption(longOpt = "do-incremental-check", displayName = "Perform Incremental Check")
    public Boolean getdoIncrementalCheck() {
        return doIncrementalCheck;
    }

    public void setdoIncrementalCheck(Boolean doincrementalcheck) {
        this.doIncrementalCheck = doincrementalcheck;
    }

    // Set before start by the platform. The flag is not serialized.
    @Override
    public void setInTestMode(boolean inTestMode) {
        if (inTestMode) {
            log.info("Running connector in 'Save & Test' mode");
        }
        log.debug("inTestMode set to %b", inTestMode);
        this.inTestMode = inTestMode;
    }
}
