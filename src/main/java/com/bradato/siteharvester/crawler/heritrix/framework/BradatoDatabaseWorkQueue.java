package com.bradato.siteharvester.crawler.heritrix.framework;

import com.bradato.model.error.ConnectorError;
import com.bradato.siteharvester.util.SiteHarvesterUtils;
import com.bradato.util.BradatoLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ConcurrentModificationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.SerializationUtils;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.crawler.frontier.WorkQueue;
import org.archive.crawler.frontier.WorkQueueFrontier;

/**
 * Implementation of a work queue relying on persistent storage of the
 * queue; only priority requests (DNS and robots.txt) are kept in memory.
 *
 */
public class BradatoDatabaseWorkQueue extends WorkQueue {

    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoDatabaseWorkQueue.class);

    private static final long serialVersionUID = -5900026685511629242L;

    /**
     * currentItem is the insertorder of the head row, read by peek and removed by delete. maxItem
     * is the last number handed out, so the first insert gets 1. Once currentItem passes maxItem,
     * peek finds no row.
     */
    private AtomicLong currentItem = new AtomicLong(1);
    private AtomicLong maxItem = new AtomicLong(0);
    private transient PreparedStatement selectExistsStmt;
    private transient PreparedStatement insertStmt;
    private transient PreparedStatement updateStmt;
    private transient PreparedStatement deleteStmt;
    private transient PreparedStatement selectStmt;
    private transient Connection connection;
    /**
     * DNS and robots.txt URIs live only in memory and are always served before database rows.
     */
    private transient ConcurrentLinkedQueue<CrawlURI> priorityQueue;

    /**
     * Constructor.
     *
     * @param pClassKey classKey
     * @param dbDir
     */
    public BradatoDatabaseWorkQueue(String pClassKey, File dbDir) {
        super(pClassKey);

        priorityQueue = new ConcurrentLinkedQueue<CrawlURI>();

        // Each queue gets its own H2 database at dbDir/workqueues/<classKey>/db.
        File qDir = new File(dbDir, "workqueues/" + pClassKey);
        try {
            String db = qDir.getAbsolutePath() + "/db";
            log.debug("Creating work queue db " + db);
            connection = DriverManager.getConnection("jdbc:h2:" + db);
            Statement stmt = connection.createStatement();
            // The table is created unconditionally, so no table q may already exist at this path.
            // If one does, the SQLException ends in a RuntimeException.
            stmt.execute("create table q (insertorder long unique, uri varchar, crawluri blob)");
            // Supports the exists-by-URI lookup used when overwriting.
            stmt.execute("create index q_uri_index on q(uri)");
            stmt.close();
            selectExistsStmt = connection.prepareStatement("SELECT 1 FROM q WHERE uri = ?");
            selectStmt = connection.prepareStatement("SELECT uri, crawluri FROM q where insertorder = ?");
            insertStmt = connection.prepareStatement("INSERT INTO q (insertorder, uri, crawluri) values (?, ?, ?)");
            updateStmt = connection.prepareStatement("UPDATE q SET crawluri = ? WHERE uri = ?");
            deleteStmt = connection.prepareStatement("DELETE FROM q where insertorder = ?");
        }
        catch (SQLException e) {
            log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e, "Failed to create work queue databases at %s", qDir);
            // Closing the connection also releases the statements made on it and the database file.
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (SQLException e2) {
                    log.ignoreException(e2);
                }
            }
            throw new RuntimeException("failed to get h2 connection", e);
        }
    }

    /**
     * Closing the connection also releases the prepared statements created on it.
     */
    @Override
    public void close() throws IOException {
        try {
            connection.close();
        }
        catch (SQLException e) {
            log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e, "Failed to close the work queue database for %s", classKey);
            throw new RuntimeException("failed to close the h2 connection", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.archive.crawler.frontier.WorkQueue#insertItem
     */
    @Override
    protected void insertItem(WorkQueueFrontier frontier, CrawlURI curi, boolean overwriteIfPresent) throws IOException {
        if (isPriorityRequest(curi)) {
            if (overwriteIfPresent) {
                // Removing first replaces an equal entry instead of queuing it twice; without
                // overwrite, duplicates can be queued.
                priorityQueue.remove(curi);
            }
            priorityQueue.offer(curi);
            return;
        }

        // Otherwise, insert the normal way
        String key = curi.toString();
        try {
            // Serialize with a bounded number of retries; the URI is skipped if it keeps failing.
            ByteArrayOutputStream baos = serializeCuri(curi, 3, 1000);

            // Serialization happens before any update, so a URI skipped for serialization failure
            // leaves existing rows untouched.
            if (overwriteIfPresent) {
                selectExistsStmt.setString(1, key);
                if (selectExistsStmt.execute()) {
                    if (selectExistsStmt.getResultSet().next()) {
                        // replace the item in its row, which keeps its place in the queue
                        updateStmt.setBinaryStream(1, new ByteArrayInputStream(baos.toByteArray()));
                        updateStmt.setString(2, key);
                        updateStmt.execute();
                        return;
                    }
                }
            }
            // insert the item
            InputStream is = new ByteArrayInputStream(baos.toByteArray());
            // Inserts are serialized by the queue's lock, and the counter moves on only once the
            // row is in, so each row gets the next position and a failed insert leaves no gap.
            insertStmt.setLong(1, maxItem.get() + 1);
            insertStmt.setString(2, key);
            insertStmt.setBinaryStream(3, is);
            insertStmt.execute();
            maxItem.incrementAndGet();
            is.close();
        }
        catch (SQLException e) {
            log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e, "Failed to insert %s into the work queue", key);
            throw new IOException("Failed to insert " + key, e);
        }

    }

    /**
     * Serialize the curi, retrying when it is modified concurrently during serialization.
     *
     * @param curi - URI to be serialized
     * @param numRetries
     * @param sleepBetweenRetries
     * @return serialized CrawlURI
     * @throws WorkQueue.SkippableUriRuntimeException
     * @throws IOException
     */
    private ByteArrayOutputStream serializeCuri(CrawlURI curi, int numRetries, int sleepBetweenRetries) throws IOException {
        // Each pass is one attempt. With 3 retries and 1000 ms there are at most 3 attempts, each
        // followed by a 1 s sleep, before the URI is skipped (about 3 s).
        int retry = 0;
        Throwable exception = null;
        while (true) {
            if (++retry > numRetries) {
                String message = String.format("Failed to insert %s into the work queue because of %s.  Skipping it.", curi, exception);
                log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, message);
                throw new WorkQueue.SkippableUriRuntimeException(message, exception);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(curi);
                oos.flush();
                oos.close();
                return baos;
            }
            catch (ConcurrentModificationException e) {
                exception = e;
                log.debug(e, "Failed to serialize %s. Retrying.", curi);
                baos.reset();
                baos.close();
            }

            try {
                Thread.sleep(sleepBetweenRetries);
            }
            catch (InterruptedException e2) {
                // An interrupt only cuts the wait short; retrying continues.
                log.ignoreException(e2);
            }
        }
    }

    /**
     * Check if the CrawlURI is a priority request for DNS or
     * Robots.txt.
     *
     * @param curi
     * @return true if it's a priority request
     */
    private boolean isPriorityRequest(CrawlURI curi) {
        return SiteHarvesterUtils.isDnsRequest(curi) || SiteHarvesterUtils.isRobotsFile(curi);
    }

    /*
     * (non-Javadoc)
     * @see org.archive.crawler.frontier.WorkQueue#deleteMatchingFromQueue
     */
    @Override
    protected long deleteMatchingFromQueue(WorkQueueFrontier frontier, String match) throws IOException {
        log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "deleteMatchingFromQueue() is unsupported for this Queue implementation");
        // Removal by pattern is not supported here; every call fails.
        throw new IOException("deleteMatchingFromQueue() is unsupported for this Queue implementation");
    }

    /*
     * (non-Javadoc)
     * @see org.archive.crawler.frontier.WorkQueue#deleteItem
     */
    @Override
    protected void deleteItem(WorkQueueFrontier frontier, CrawlURI item) throws IOException {
        // Priority items are removed by equality from the in-memory queue, never from the
        // database.
        if (isPriorityRequest(item)) {
            priorityQueue.remove(item);
            return;
        }

        String key = item.toString();
        try {
            // Queue items are deleted in insertion order
            deleteStmt.setLong(1, currentItem.getAndIncrement());
            deleteStmt.execute();
            // Sanity check that we deleted only one item
            int deleteCount = deleteStmt.getUpdateCount();
            if (deleteCount != 1) {
                log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "Unexpected delete count %d when deleting %s", deleteCount, key);
            }
        }
        catch (SQLException e) {
            throw new IOException("failed to delete " + key, e);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.archive.crawler.frontier.WorkQueue#peekItem
     */
    @Override
    protected CrawlURI peekItem(WorkQueueFrontier frontier) throws IOException {

        // Priority items come first regardless of when they arrived relative to database rows.
        CrawlURI curi = priorityQueue.peek();
        if (curi != null) {
            return curi;
        }

        // Must find the next matching item
        ResultSet rs = null;
        try {
            // Get item # currentItem from the queue
            selectStmt.setLong(1, currentItem.get());
            if (selectStmt.execute()) {
                rs = selectStmt.getResultSet();
                if (rs.next()) {
                    InputStream is = rs.getBinaryStream(2);
                    // Each peek deserializes a fresh copy, so changes to the returned CrawlURI are
                    // not written back to the row.
                    return (CrawlURI) SerializationUtils.deserialize(is);
                }
                else {
                    // No row at currentItem means the database part of the queue is empty.
                    return null;
                }
            }
            else {
                return null;
            }
        }
        catch (SQLException e) {
            log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e, "Failed to peek for item # %d", currentItem.get());
            throw new IOException("failed to peek for item # " + currentItem.get(), e);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException e) {
                    log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e, "Failed to close peek result set");
                    // Throwing from finally discards any CrawlURI already deserialized for return.
                    throw new IOException("failed to close peek result set", e);
                }
            }
        }
    }

}
