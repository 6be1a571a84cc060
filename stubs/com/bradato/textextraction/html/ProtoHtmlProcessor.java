/*
 * Stand-in for the Bradato platform's HTML pre-processor (the platform is served by no registry):
 * detects a page's charset, decodes it and lists its hyperlinks; the parsing is jsoup's.
 */
package com.bradato.textextraction.html;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Reads the raw body of an HTML page, then {@link #detectCharsetAndBuildHtmlString(String)} finds
 * its charset (byte-order mark, else the hint from the Content-Type header, else a meta charset or
 * XML declaration in the first bytes, else UTF-8 when the bytes are valid UTF-8 and ISO-8859-1 when
 * not), decodes the page and lists its &lt;a href&gt; and &lt;area href&gt; links in document order.
 */
public class ProtoHtmlProcessor {

	private static final int SNIFF_BYTES = 8192;
	private static final Pattern META_CHARSET = Pattern.compile(
			"<meta\\s[^>]*?charset\\s*=\\s*[\"']?\\s*([A-Za-z0-9._:-]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern XML_ENCODING = Pattern.compile(
			"^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)", Pattern.CASE_INSENSITIVE);

	private final byte[] body;
	private Charset charset;
	private String html;
	private List<HtmlLink> links = Collections.emptyList();

	/**
	 * Reads the whole body from the stream, which is left open.
	 */
	public ProtoHtmlProcessor(InputStream body) throws IOException {
		this.body = body.readAllBytes();
	}

	/**
	 * Detects the charset, decodes the page and extracts its links.
	 *
	 * @param suspectedCharset the charset named by the response, possibly quoted; may be null
	 */
	public void detectCharsetAndBuildHtmlString(String suspectedCharset) throws IOException {
		int bomLength = detectBom();
		if (charset == null) {
			charset = toCharset(suspectedCharset);
		}
		if (charset == null) {
			charset = sniffDeclaredCharset();
		}
		if (charset == null) {
			charset = isValidUtf8() ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
		}
		html = new String(body, bomLength, body.length - bomLength, charset);
		List<HtmlLink> found = new ArrayList<HtmlLink>();
		for (Element e : Jsoup.parse(html).select("a[href], area[href]")) {
			found.add(new HtmlLink(e.attr("href"), anchorText(e)));
		}
		links = found;
	}

	/**
	 * @return the Java name of the charset used to decode the page, null before detection
	 */
	public String getDetectedCharsetName() {
		return charset == null ? null : charset.name();
	}

	/**
	 * @return the decoded markup of the whole page, null before detection
	 */
	public String getHtmlAsString() {
		return html;
	}

	/**
	 * @return the page's links in document order; empty before detection
	 */
	public List<HtmlLink> getOutgoingLinks() {
		return links;
	}

	private int detectBom() {
		if (startsWith(0xEF, 0xBB, 0xBF)) {
			charset = StandardCharsets.UTF_8;
			return 3;
		}
		if (startsWith(0xFE, 0xFF)) {
			charset = StandardCharsets.UTF_16BE;
			return 2;
		}
		if (startsWith(0xFF, 0xFE)) {
			charset = StandardCharsets.UTF_16LE;
			return 2;
		}
		return 0;
	}

	private boolean startsWith(int... prefix) {
		if (body.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if ((body[i] & 0xFF) != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	private Charset sniffDeclaredCharset() {
		String head = new String(body, 0, Math.min(body.length, SNIFF_BYTES), StandardCharsets.ISO_8859_1);
		Matcher m = XML_ENCODING.matcher(head);
		if (!m.find()) {
			m = META_CHARSET.matcher(head);
			if (!m.find()) {
				return null;
			}
		}
		Charset declared = toCharset(m.group(1));
		// A page that could be read this far in ASCII is not UTF-16, whatever it declares.
		if (declared != null && declared.name().startsWith("UTF-16")) {
			return StandardCharsets.UTF_8;
		}
		return declared;
	}

	private boolean isValidUtf8() {
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT);
		// Not end of input: a sequence cut off by a truncated download does not count as invalid.
		return !decoder.decode(ByteBuffer.wrap(body), CharBuffer.allocate(body.length), false).isError();
	}

	private static Charset toCharset(String name) {
		if (name == null) {
			return null;
		}
		String cleaned = name.trim().replace("\"", "").replace("'", "").trim();
		try {
			return cleaned.isEmpty() || !Charset.isSupported(cleaned) ? null : Charset.forName(cleaned);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String anchorText(Element link) {
		String text = link.text();
		if (text.isEmpty()) {
			Element img = link.selectFirst("img[alt]");
			text = img != null ? img.attr("alt").trim() : link.attr("alt").trim();
		}
		return text;
	}
}
