/*
 * Loads a sitemap from a local file or a URL, unpacking it with gzip when the name ends in ".gz",
 * and runs a SAX handler over the XML. The handler collects the text of each loc element found
 * directly under urlset/url or under sitemapindex/sitemap. Once parsing ends, the parser keeps
 * only one list: nested sitemap locations if any were found, otherwise page URLs. That list is
 * then exposed through getLocationIterator.
 */
package com.bradato.siteharvester.util;

import com.bradato.model.BradatoException;
import com.bradato.model.error.ConnectorError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SiteMapParser {

    private List<String> urls;
    private boolean isSitemapIndex = false;

    /**
     * The argument is read as a local path when such a file exists, and otherwise as a URI opened
     * through URL; I/O and URI syntax failures are both reported as a parsing error.
     */
    public SiteMapParser(String uri) throws BradatoException {
        InputStream is = null;
        try {
            File f = new File(uri);
            if (f.exists()) {
                is = new FileInputStream(f);
            } else {
                is = new URI(uri).toURL().openStream();
            }
            init(is, uri);
        } catch (IOException | URISyntaxException e) {
            throw new BradatoException(ConnectorError.PARSING_ERROR, e, "Failed to parse sitemap file");
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Parsing reads the given stream to its end and closes it; uri only decides gzip handling and
     * appears in error messages.
     */
    public SiteMapParser(InputStream is, String uri) throws BradatoException {
        init(is, uri);
    }

    private void init(InputStream is, String uri) throws BradatoException {
        try {
            // Decompression is chosen only from the name's ".gz" suffix, not from the stream's
            // content.
            if (uri.endsWith(".gz")) {
                is = new GZIPInputStream(is);
            }
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Sitemaps need no external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            SiteMapHandler smh = new SiteMapHandler();
            sp.parse(is, smh);
            isSitemapIndex = smh.isSitemapIndex();
            // Both kinds of document are served through the same iterator, so callers must check
            // isSitemapIndex to know whether it yields sitemap files or pages.
            if (isSitemapIndex) {
                urls = smh.getSitemaps();
            } else {
                urls = smh.getUrls();
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new BradatoException(ConnectorError.PARSING_ERROR, e, "Failed to parse sitemap file %s", uri);
        } finally {
            // When the stream was wrapped for gzip, closing the wrapper also closes the stream
            // beneath it.
            if (is != null) {
                IOUtils.closeQuietly(is);
            }
        }
    }

    public Iterator<String> getLocationIterator() {
        return urls.iterator();
    }

    public boolean isSitemapIndex() {
        return isSitemapIndex;
    }

    private static class SiteMapHandler extends DefaultHandler {

        private enum InElement {
            URL_LOC,
            SITEMAP_LOC,
        }

        /**
         * Holds the names of the open elements, with index 0 as the document root, so a size of
         * three means a grandchild of the root, such as urlset > url > loc.
         */
        private Stack<String> path = new Stack<>();

        private InElement inElement;
        private StringBuilder value = new StringBuilder();
        private List<String> urls = new ArrayList<>();
        private List<String> sitemaps = new ArrayList<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            String name = getNormalizedName(localName, qName);
            path.push(name);
            if (path.size() == 3 && "urlset".equals(path.get(0)) &&
                    "url".equals(path.get(1)) && "loc".equals(name)) {
                inElement = InElement.URL_LOC;
            } else if (path.size() == 3 && "sitemapindex".equals(path.get(0)) &&
                    "sitemap".equals(path.get(1)) && "loc".equals(name)) {
                inElement = InElement.SITEMAP_LOC;
            } else {
                inElement = null;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // SAX may deliver one element's text in several chunks, so each chunk is appended
            // rather than assigned.
            if (inElement != null) {
                value.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            path.pop();
            if (inElement == InElement.URL_LOC) {
                urls.add(value.toString());
            } else if (inElement == InElement.SITEMAP_LOC) {
                sitemaps.add(value.toString());
            }
            // Both are reset at every end tag so a closed loc's text never carries into the next
            // one; two url entries therefore yield two separate strings.
            inElement = null;
            value.setLength(0);
        }

        private String getNormalizedName(String localName, String qName) {
            // The qualified name is preferred, and the local name is used only when the parser
            // supplies a blank qName.
            if (StringUtils.isNotBlank(qName)) {
                return qName;
            }
            return localName;
        }

        public List<String> getUrls() {
            return urls;
        }

        /**
         * A document has only one root, so only one list can fill. A sitemapindex root with no loc
         * entries therefore reads as a plain sitemap with no URLs.
         */
        public boolean isSitemapIndex() {
            return sitemaps.size() > 0;
        }

        public List<String> getSitemaps() {
            return sitemaps;
        }
    }
}
