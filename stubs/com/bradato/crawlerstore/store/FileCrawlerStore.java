/*
 * Stand-in for the Bradato crawler store service (the platform is served by no registry): a
 * file-backed implementation of CrawlerStoreApi.
 */
package com.bradato.crawlerstore.store;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.bradato.bus.Resources;
import com.bradato.model.BradatoException;
import com.bradato.model.error.PlatformError;
import com.bradato.util.BradatoLogger;

/**
 * A {@link CrawlerStoreApi} that keeps each crawl's state in memory, loaded lazily from one file
 * per crawl name under its directory ({@code <url-encoded crawl name>.crawl}, Java serialization).
 * A changed state is written at most once per second while it changes, always at start, cleanup
 * and fingerprint updates, before another store in this JVM loads the same file, and at JVM
 * shutdown. Every store in a JVM shares one lock.
 */
public class FileCrawlerStore implements CrawlerStoreApi {

	private static final BradatoLogger log = BradatoLogger.getLogger(FileCrawlerStore.class);
	private static final long WRITE_INTERVAL_MS = 1000;
	private static final Object LOCK = new Object();
	/** Every store made in this JVM, so that their unwritten changes are written at shutdown. */
	private static final List<FileCrawlerStore> STORES = new ArrayList<>();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(FileCrawlerStore::writeAll, "crawler-store-shutdown"));
	}

	private File directory;
	private final Map<String, CrawlState> states = new HashMap<>();

	/** A duplicate group: its members in the order they joined, and its primary. */
	private static final class Group implements Serializable {
		private static final long serialVersionUID = 1L;
		final LinkedHashSet<String> members = new LinkedHashSet<>();
		String primary;
	}

	/** Everything stored for one crawl name. */
	private static final class CrawlState implements Serializable {
		private static final long serialVersionUID = 1L;
		final Map<String, CrawlerPageInfo> pages = new LinkedHashMap<>();
		/** Page id to the time value of the crawl start in which it was last recorded or seen. */
		final Map<String, Long> seen = new HashMap<>();
		final Map<String, Group> groups = new HashMap<>();
		/** Page id to the checksum of the group it is in. */
		final Map<String, String> groupOf = new HashMap<>();
		final Set<String> changedChecksums = new LinkedHashSet<>();
		final Set<String> changedLinkTargets = new LinkedHashSet<>();
		String fingerprint;
		Date crawlStart;
		transient File file;
		transient boolean dirty;
		transient long lastWrite;
	}

	/** Makes a store; its directory defaults to {@code crawlerstore} under the data directory. */
	public FileCrawlerStore() {
		synchronized (LOCK) {
			STORES.add(this);
		}
	}

	/** @return the directory holding the crawl files */
	public File getDirectory() {
		synchronized (LOCK) {
			if (directory == null) {
				directory = new File(Resources.getDataDirectory(), "crawlerstore");
			}
			return directory;
		}
	}

	/** Sets the directory holding the crawl files; states already loaded are written and forgotten. */
	public void setDirectory(File directory) {
		synchronized (LOCK) {
			writeQuietly(this);
			states.clear();
			this.directory = directory;
		}
	}

	@Override
	public void start(String crawlName, Date crawlStart) throws BradatoException {
		synchronized (LOCK) {
			state(crawlName).crawlStart = crawlStart;
			cleanup(crawlName);
		}
	}

	@Override
	public String getConfigurationFingerprint(String crawlName) throws BradatoException {
		synchronized (LOCK) {
			return state(crawlName).fingerprint;
		}
	}

	@Override
	public void updateConfigurationFingerprint(String crawlName, String fingerprint) throws BradatoException {
		synchronized (LOCK) {
			CrawlState s = state(crawlName);
			s.fingerprint = fingerprint;
			s.dirty = true;
			write(s);
		}
	}

	@Override
	public CrawlerPageInfo getLastVisit(String crawlName, String uri, boolean loadLinkInfo) throws BradatoException {
		synchronized (LOCK) {
			CrawlerPageInfo page = uri == null ? null : state(crawlName).pages.get(uri);
			return page == null ? null : page.clone();
		}
	}

	/**
	 * Outlink changes are found against the stored record, which is what previous was read from.
	 */
	@Override
	public void recordVisit(String crawlName, CrawlerIncrementalInfo previous, CrawlerPageInfo current) throws BradatoException {
		synchronized (LOCK) {
			CrawlState s = state(crawlName);
			CrawlerPageInfo old = s.pages.get(current.getUri());
			addLinkChanges(s, old == null ? null : old.getOutlinks(), current.getOutlinks());
			CrawlerPageInfo page = current.clone();
			page.setDeleted(null);
			s.pages.put(page.getUri(), page);
			s.seen.put(page.getUri(), timeOf(current.getCrawlStart(), s));
			changed(s);
		}
	}

	/** The group left is the one the store has the uri filed in, which previous's checksum names. */
	@Override
	public DuplicateInfo recordDuplicates(String crawlName, CrawlerIncrementalInfo previous, CrawlerPageInfo current) throws BradatoException {
		synchronized (LOCK) {
			CrawlState s = state(crawlName);
			String uri = current.getUri();
			String checksum = current.getChecksum();
			String oldChecksum = s.groupOf.get(uri);
			List<Duplicate> other = null;
			if (oldChecksum == null || oldChecksum.equals(checksum)) {
				oldChecksum = null;
			} else {
				other = leave(s, uri, oldChecksum);
			}
			List<Duplicate> duplicates;
			if (checksum == null) {
				// Without a checksum the page is in no group, so it stands alone as its own primary.
				duplicates = new ArrayList<>();
				duplicates.add(new Duplicate(uri, true));
			} else {
				Group g = s.groups.computeIfAbsent(checksum, k -> new Group());
				g.members.add(uri);
				if (g.primary == null) {
					g.primary = uri;
				}
				s.groupOf.put(uri, checksum);
				s.changedChecksums.add(checksum);
				duplicates = list(g);
			}
			changed(s);
			return new DuplicateInfo(duplicates, oldChecksum, other);
		}
	}

	@Override
	public void markAsSeen(String crawlName, String uri, Date crawlStart) throws BradatoException {
		synchronized (LOCK) {
			CrawlState s = state(crawlName);
			CrawlerPageInfo page = s.pages.get(uri);
			if (page != null) {
				s.seen.put(uri, timeOf(crawlStart, s));
				page.setDeleted(null);
				changed(s);
			}
		}
	}

	@Override
	public Iterable<String> getPagesNotSeenSince(String crawlName, Date crawlStart) throws BradatoException {
		synchronized (LOCK) {
			CrawlState s = state(crawlName);
			Long start = timeOf(crawlStart, s);
			List<String> unseen = new ArrayList<>();
			for (String uri : s.pages.keySet()) {
				if (!start.equals(s.seen.get(uri))) {
					unseen.add(uri);
				}
			}
			return unseen;
		}
	}

	@Override
	public void markAsPageNotFound(String crawlName, String uri, Date since) throws BradatoException {
		synchronized (LOCK) {
			CrawlState s = state(crawlName);
			CrawlerPageInfo page = s.pages.get(uri);
			if (page != null && page.getDeleted() == null) {
				page.setDeleted(new Date(timeOf(since, s)));
				changed(s);
			}
		}
	}

	@Override
	public void delete(String crawlName, String uri) throws BradatoException {
		synchronized (LOCK) {
			CrawlState s = state(crawlName);
			CrawlerPageInfo page = s.pages.remove(uri);
			if (page != null) {
				s.seen.remove(uri);
				addLinkChanges(s, page.getOutlinks(), null);
				changed(s);
			}
		}
	}

	/**
	 * Takes the uri out of the group it is filed in (the given checksum when it is in none).
	 */
	@Override
	public DuplicateInfo deleteDuplicates(String crawlName, String uri, String checksum) throws BradatoException {
		synchronized (LOCK) {
			CrawlState s = state(crawlName);
			String groupChecksum = s.groupOf.getOrDefault(uri, checksum);
			List<Duplicate> other = groupChecksum == null ? null : leave(s, uri, groupChecksum);
			changed(s);
			return new DuplicateInfo(new ArrayList<>(), groupChecksum, other);
		}
	}

	@Override
	public Iterable<String> getChecksumsWithChangedInfo(String crawlName) throws BradatoException {
		synchronized (LOCK) {
			return new ArrayList<>(state(crawlName).changedChecksums);
		}
	}

	@Override
	public List<Duplicate> getDuplicates(String crawlName, String checksum) throws BradatoException {
		synchronized (LOCK) {
			Group g = state(crawlName).groups.get(checksum);
			return g == null ? new ArrayList<>() : list(g);
		}
	}

	/** Does nothing when primaryUri is not a member of the group. */
	@Override
	public void setDuplicatePrimary(String crawlName, String checksum, String primaryUri) throws BradatoException {
		synchronized (LOCK) {
			CrawlState s = state(crawlName);
			Group g = s.groups.get(checksum);
			if (g != null && g.members.contains(primaryUri) && !primaryUri.equals(g.primary)) {
				g.primary = primaryUri;
				changed(s);
			}
		}
	}

	@Override
	public Iterable<String> getPagesWithChangedLinkInfo(String crawlName) throws BradatoException {
		synchronized (LOCK) {
			CrawlState s = state(crawlName);
			List<String> targets = new ArrayList<>();
			for (String uri : s.changedLinkTargets) {
				CrawlerPageInfo page = s.pages.get(uri);
				if (page != null && !page.getIsRedirect()) {
					targets.add(uri);
				}
			}
			return targets;
		}
	}

	@Override
	public void cleanup(String crawlName) throws BradatoException {
		synchronized (LOCK) {
			CrawlState s = state(crawlName);
			s.changedChecksums.clear();
			s.changedLinkTargets.clear();
			s.dirty = true;
			write(s);
		}
	}

	@Override
	public void reset(String crawlName) throws BradatoException {
		synchronized (LOCK) {
			File file = fileOf(crawlName);
			for (FileCrawlerStore store : STORES) {
				store.states.values().removeIf(s -> s.file.equals(file));
			}
			if (file.exists() && !file.delete()) {
				throw new BradatoException(PlatformError.FAILED_WRITE, "Could not delete crawler store file %s", file);
			}
			log.info("Crawler store reset for crawl %s", crawlName);
		}
	}

	@Override
	public Iterable<String> getCrawlIds(String crawlName) throws BradatoException {
		synchronized (LOCK) {
			return new ArrayList<>(state(crawlName).pages.keySet());
		}
	}

	/** Adds to the changed set every target whose anchor texts differ between the two outlink lists. */
	private static void addLinkChanges(CrawlState s, List<Link> before, List<Link> after) {
		Map<String, List<String>> a = anchorsByTarget(before);
		Map<String, List<String>> b = anchorsByTarget(after);
		Set<String> targets = new HashSet<>(a.keySet());
		targets.addAll(b.keySet());
		for (String target : targets) {
			if (!Objects.equals(a.get(target), b.get(target))) {
				s.changedLinkTargets.add(target);
			}
		}
	}

	private static Map<String, List<String>> anchorsByTarget(List<Link> links) {
		Map<String, List<String>> anchors = new HashMap<>();
		if (links != null) {
			for (Link link : links) {
				anchors.computeIfAbsent(link.getUri(), k -> new ArrayList<>()).add(link.getAnchorText());
			}
			for (List<String> texts : anchors.values()) {
				texts.sort(Comparator.nullsFirst(Comparator.naturalOrder()));
			}
		}
		return anchors;
	}

	/**
	 * Takes the uri out of a group, electing its first remaining member when the uri was primary.
	 * @return the remaining members, or null when the uri was not a member or none remain
	 */
	private static List<Duplicate> leave(CrawlState s, String uri, String checksum) {
		Group g = s.groups.get(checksum);
		if (g == null || !g.members.remove(uri)) {
			return null;
		}
		s.groupOf.remove(uri, checksum);
		s.changedChecksums.add(checksum);
		if (g.members.isEmpty()) {
			s.groups.remove(checksum);
			return null;
		}
		if (uri.equals(g.primary)) {
			g.primary = g.members.iterator().next();
		}
		return list(g);
	}

	/** @return new Duplicates of the group's members, primary first */
	private static List<Duplicate> list(Group g) {
		List<Duplicate> duplicates = new ArrayList<>();
		duplicates.add(new Duplicate(g.primary, true));
		for (String uri : g.members) {
			if (!uri.equals(g.primary)) {
				duplicates.add(new Duplicate(uri, false));
			}
		}
		return duplicates;
	}

	private static long timeOf(Date crawlStart, CrawlState s) {
		Date d = crawlStart != null ? crawlStart : s.crawlStart;
		return d != null ? d.getTime() : System.currentTimeMillis();
	}

	private File fileOf(String crawlName) {
		String name = URLEncoder.encode(crawlName, StandardCharsets.UTF_8).replace(".", "%2E").replace("*", "%2A");
		return new File(getDirectory(), name + ".crawl");
	}

	/** @return the crawl's state, read from its file (or new) on first use */
	private CrawlState state(String crawlName) throws BradatoException {
		CrawlState s = states.get(crawlName);
		if (s != null) {
			return s;
		}
		File file = fileOf(crawlName);
		for (FileCrawlerStore store : STORES) {
			for (CrawlState other : store.states.values()) {
				if (other.file.equals(file)) {
					write(other);
				}
			}
		}
		if (file.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
				s = (CrawlState) in.readObject();
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Could not read crawler store file %s", file);
			}
		} else {
			s = new CrawlState();
		}
		s.file = file;
		states.put(crawlName, s);
		return s;
	}

	/** Notes a change, writing the state when it was last written long enough ago. */
	private static void changed(CrawlState s) throws BradatoException {
		s.dirty = true;
		if (System.currentTimeMillis() - s.lastWrite >= WRITE_INTERVAL_MS) {
			write(s);
		}
	}

	/** Writes a changed state to a temporary file, then moves it over the crawl's file. */
	private static void write(CrawlState s) throws BradatoException {
		if (!s.dirty) {
			return;
		}
		File tmp = new File(s.file.getPath() + ".tmp");
		try {
			Files.createDirectories(s.file.getParentFile().toPath());
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
				out.writeObject(s);
			}
			Files.move(tmp.toPath(), s.file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new BradatoException(PlatformError.FAILED_WRITE, e, "Could not write crawler store file %s", s.file);
		}
		s.dirty = false;
		s.lastWrite = System.currentTimeMillis();
	}

	private static void writeQuietly(FileCrawlerStore store) {
		for (CrawlState s : store.states.values()) {
			try {
				write(s);
			} catch (BradatoException e) {
				log.error(PlatformError.FAILED_WRITE, e, "Crawler store changes were lost");
			}
		}
	}

	private static void writeAll() {
		synchronized (LOCK) {
			for (FileCrawlerStore store : STORES) {
				writeQuietly(store);
			}
		}
	}
}
