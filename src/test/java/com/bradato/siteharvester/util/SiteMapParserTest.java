/*
 * Checks SiteMapParser on sitemap files written to a temporary folder for each test: a plain
 * urlset, a sitemap index, the same urlset gzipped, and malformed XML. The constructor parses the
 * file at the given path. isSitemapIndex tells the two root kinds apart, and getLocationIterator
 * yields the loc values in document order, which locations collects into a list for comparison.
 */
package com.bradato.siteharvester.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ConnectorError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SiteMapParserTest {

	/**
	 * Holds a second namespace, whose image:loc must not appear among the locations, and an
	 * escaped &amp; that must come back as a plain &.
	 */
	private static final String URLSET = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\""
			+ " xmlns:image=\"http://www.google.com/schemas/sitemap-image/1.1\">\n"
			+ "<url><loc>http://h.example/a</loc><lastmod>2024-01-01</lastmod></url>\n"
			+ "<url><loc>http://h.example/b?x=1&amp;y=2</loc>"
			+ "<image:image><image:loc>http://h.example/pic.jpg</image:loc></image:image></url>\n"
			+ "</urlset>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String xml, boolean gzip) throws Exception {
		File f = tmp.newFile(name);
		// try-with-resources closes the gzip stream, so its trailer is written before the parser
		// reads the file.
		try (OutputStream out = gzip ? new GZIPOutputStream(new FileOutputStream(f)) : new FileOutputStream(f)) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	private static List<String> locations(SiteMapParser p) {
		List<String> l = new ArrayList<String>();
		// Drains the iterator completely; the tests compare the full sequence, not single
		// elements.
		for (Iterator<String> it = p.getLocationIterator(); it.hasNext();) {
			l.add(it.next());
		}
		return l;
	}

	@Test
	public void readsPageLocationsOfASitemapInOrder() throws Exception {
		SiteMapParser p = new SiteMapParser(write("sitemap.xml", URLSET, false).getPath());
		assertFalse(p.isSitemapIndex());
		// Only the two page URIs appear: the image location is skipped and the entity is decoded.
		assertEquals(Arrays.asList("http://h.example/a", "http://h.example/b?x=1&y=2"), locations(p));
	}

	@Test
	public void readsSitemapLocationsOfAnIndex() throws Exception {
		String index = "<?xml version=\"1.0\"?>\n<sitemapindex xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">"
				+ "<sitemap><loc>http://h.example/s1.xml</loc></sitemap>"
				+ "<sitemap><loc>http://h.example/s2.xml.gz</loc><lastmod>2024-01-01</lastmod></sitemap>"
				+ "</sitemapindex>";
		SiteMapParser p = new SiteMapParser(write("index.xml", index, false).getPath());
		assertTrue(p.isSitemapIndex());
		// An index yields the locations of its child sitemaps, including a .gz one, without
		// opening them.
		assertEquals(Arrays.asList("http://h.example/s1.xml", "http://h.example/s2.xml.gz"), locations(p));
	}

	@Test
	public void readsAGzippedSitemap() throws Exception {
		// A compressed file yields the same locations as the plain one.
		SiteMapParser p = new SiteMapParser(write("sitemap.xml.gz", URLSET, true).getPath());
		assertEquals(Arrays.asList("http://h.example/a", "http://h.example/b?x=1&y=2"), locations(p));
	}

	@Test
	public void refusesMalformedXml() throws Exception {
		try {
			// The loc element is never closed, so parsing fails in the constructor, before any
			// iteration, and is reported as a BradatoException with PARSING_ERROR rather than as a
			// parser exception.
			new SiteMapParser(write("broken.xml", "<urlset><url><loc>http://h.example/</url>", false).getPath());
			fail("malformed XML is refused");
		} catch (BradatoException e) {
			assertEquals(ConnectorError.PARSING_ERROR, e.getErrorCode());
		}
	}
}
