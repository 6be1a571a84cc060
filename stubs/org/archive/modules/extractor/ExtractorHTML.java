/*
 * Stand-in for Heritrix 2.0's ExtractorHTML (served by no registry): the HTML link extractor. It
 * scans the raw markup tag by tag with regular expressions, so that each tag's raw text can be
 * handed to processGeneralTag; attribute values are unescaped with jsoup.
 */
package org.archive.modules.extractor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.URIException;
import org.archive.crawler.datamodel.CrawlURI;
import org.archive.io.ReplayInputStream;
import org.archive.modules.ProcessorURI;
import org.archive.net.UURI;
import org.archive.net.UURIFactory;
import org.archive.state.Initializable;
import org.archive.state.StateProvider;
import org.jsoup.parser.Parser;

/**
 * Extracts links from HTML responses. Each link gets its own {@link HTMLLinkContext}
 * ("element/@attribute"): {@code a} and {@code area} hrefs are {@link Hop#NAVLINK}s, other hrefs and
 * all srcs (img, script, frame, iframe ...) are {@link Hop#EMBED}s. Every tag with an href or src
 * goes through {@link #processGeneralTag}, a meta refresh through {@link #handleMetaRefresh}; the
 * content of {@code <meta name="robots">} goes into the data key {@value #META_ROBOTS}, and
 * {@code <base href>} sets the URI's base. Only http(s) links are kept, each destination once;
 * script and style bodies and comments are skipped. Anchor text is left to subclasses.
 */
public class ExtractorHTML extends Extractor implements Initializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(ExtractorHTML.class.getName());

	/** Data key of the {@code <meta name="robots">} content. */
	public static final String META_ROBOTS = "meta-robots";

	/** One attribute: its name (group 1) and, optionally, its quoted or bare value (group 2). */
	private static final String ATTRIBUTE = "([^\\s\"'<>/=]++)(?:\\s*+=\\s*+(\"[^\"]*+\"|'[^']*+'|[^\\s>]*+))?";

	private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(ATTRIBUTE);

	/** A comment, or a start tag with its name (group 1). */
	private static final Pattern TAG = Pattern.compile(
			"<!--.*?-->|<([a-zA-Z][^\\s/>]*+)(?:\\s*+(?:" + ATTRIBUTE + "|/))*+\\s*+>", Pattern.DOTALL);

	private static final Pattern END_SCRIPT = Pattern.compile("</script\\s*>", Pattern.CASE_INSENSITIVE);

	private static final Pattern END_STYLE = Pattern.compile("</style\\s*>", Pattern.CASE_INSENSITIVE);

	/** The target of a meta refresh: "5; url=/next", "0;URL='/next'" or "5; /next". */
	private static final Pattern REFRESH_TARGET = Pattern.compile(
			"^\\s*[\\d.]*\\s*[;,]\\s*(?:url\\s*=\\s*)?(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);

	private static final Pattern SCHEME = Pattern.compile("^([a-zA-Z][a-zA-Z0-9+.-]*):");

	/**
	 * Needs no set-up of its own.
	 */
	@Override
	public void initialTasks(StateProvider provider) {
	}

	/**
	 * Accepts successful (2xx) responses recorded with an HTML content type (text/html or
	 * application/xhtml+xml).
	 */
	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		int status = uri.getFetchStatus();
		String type = uri.getContentType();
		if (uri.getRecorder() == null || status < 200 || status >= 300 || type == null) {
			return false;
		}
		String mime = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
		return mime.equals("text/html") || mime.equals("application/xhtml+xml");
	}

	/**
	 * Parses the recorded HTML and adds its links; an empty body (e.g. a 304) yields none.
	 *
	 * @return true if the body could be read, false if nothing was recorded
	 */
	@Override
	protected boolean innerExtract(ProcessorURI uri) {
		if (uri.getRecorder() == null) {
			return false;
		}
		String html;
		try {
			html = readBody(uri);
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Cannot replay " + uri, e);
			return false;
		}
		Matcher m = TAG.matcher(html);
		int pos = 0;
		while (pos < html.length() && m.find(pos)) {
			pos = m.end();
			if (m.group(1) == null) {
				continue; // a comment
			}
			String element = m.group(1).toLowerCase(Locale.ROOT);
			String tag = m.group();
			Map<String, String> attributes = attributes(tag);
			if (element.equals("base")) {
				setBase(uri, attributes.get("href"));
			} else if (element.equals("meta")) {
				handleMeta(uri, attributes);
			} else if (attributes.containsKey("href") || attributes.containsKey("src")) {
				processGeneralTag(uri, element, tag);
			}
			if ((element.equals("script") || element.equals("style")) && !tag.endsWith("/>")) {
				Matcher end = (element.equals("script") ? END_SCRIPT : END_STYLE).matcher(html);
				pos = end.find(pos) ? end.end() : html.length();
			}
		}
		// Keep each destination once (the first). Meta refreshes stay, moved last so that a link
		// found again by destination (e.g. to add anchor text) is the ordinary one.
		Set<String> seen = new HashSet<String>();
		List<Link> refreshes = new ArrayList<Link>();
		int before = uri.getOutLinks().size();
		uri.getOutLinks().removeIf(l -> l.getContext() == HTMLLinkContext.META ? refreshes.add(l)
				: !seen.add(l.getDestination().toString()));
		uri.getOutLinks().addAll(refreshes);
		this.numberOfLinksExtracted.addAndGet(uri.getOutLinks().size() - before);
		return true;
	}

	/**
	 * Handles a tag with an href or src attribute: adds its links, the href of {@code a} and
	 * {@code area} as a navigation link, every other as an embed.
	 *
	 * @param element the tag name
	 * @param tag the whole tag text, e.g. {@code <link rel="canonical" href="/a">}
	 */
	protected void processGeneralTag(ProcessorURI uri, CharSequence element, CharSequence tag) {
		String name = element.toString().toLowerCase(Locale.ROOT);
		Map<String, String> attributes = attributes(tag);
		String href = attributes.get("href");
		if (href != null) {
			boolean nav = name.equals("a") || name.equals("area");
			addLink(uri, href, new HTMLLinkContext(name, "href"), nav ? Hop.NAVLINK : Hop.EMBED);
		}
		String src = attributes.get("src");
		if (src != null) {
			addLink(uri, src, new HTMLLinkContext(name, "src"), Hop.EMBED);
		}
	}

	/**
	 * Handles a meta refresh: adds {@code Link(uri, url, HTMLLinkContext.META, Hop.REFER)} for the
	 * URL in the content ("5; url=..."), resolved against the base.
	 */
	protected void handleMetaRefresh(ProcessorURI uri, String content) {
		Matcher m = REFRESH_TARGET.matcher(content == null ? "" : content);
		if (m.matches()) {
			String target = m.group(1).trim();
			if (target.length() > 1 && (target.charAt(0) == '\'' || target.charAt(0) == '"')) {
				int end = target.indexOf(target.charAt(0), 1);
				target = target.substring(1, end < 0 ? target.length() : end);
			}
			addLink(uri, target, HTMLLinkContext.META, Hop.REFER);
		}
	}

	private void handleMeta(ProcessorURI uri, Map<String, String> attributes) {
		String content = attributes.get("content");
		if ("refresh".equalsIgnoreCase(attributes.get("http-equiv"))) {
			handleMetaRefresh(uri, content);
		} else if ("robots".equalsIgnoreCase(attributes.get("name")) && content != null) {
			Object before = uri.getData().get(META_ROBOTS);
			uri.getData().put(META_ROBOTS, before == null ? content : before + "," + content);
		}
	}

	private void setBase(ProcessorURI uri, String href) {
		if (href == null || href.trim().isEmpty() || !(uri instanceof CrawlURI)) {
			return;
		}
		try {
			((CrawlURI) uri).setBaseURI(UURIFactory.getInstance(uri.getBaseURI(), href.trim()));
		} catch (URIException e) {
			LOGGER.fine("Bad base href " + href + " in " + uri);
		}
	}

	/**
	 * Resolves the value against the URI's base and adds it as an outlink if it is http(s).
	 */
	private void addLink(ProcessorURI uri, String value, LinkContext context, Hop hop) {
		String v = value.trim();
		Matcher scheme = SCHEME.matcher(v);
		if (v.isEmpty() || v.startsWith("#")
				|| (scheme.find() && !scheme.group(1).equalsIgnoreCase("http") && !scheme.group(1).equalsIgnoreCase("https"))) {
			return; // the page itself, or javascript:, mailto:, data: ...
		}
		try {
			UURI dest = UURIFactory.getInstance(uri.getBaseURI(), v);
			uri.getOutLinks().add(new Link(uri.getUURI(), dest, context, hop));
			this.numberOfLinksExtracted.incrementAndGet();
		} catch (URIException e) {
			LOGGER.fine("Bad link " + v + " in " + uri + ": " + e.getMessage());
		}
	}

	/**
	 * @return the tag's attributes by lower-case name (the first of a repeated one), values
	 *         unquoted and unescaped; "" for an attribute without a value
	 */
	private static Map<String, String> attributes(CharSequence tag) {
		Map<String, String> attributes = new HashMap<String, String>();
		Matcher m = ATTRIBUTE_PATTERN.matcher(tag);
		int start = 1;
		while (start < tag.length() && !Character.isWhitespace(tag.charAt(start)) && tag.charAt(start) != '/'
				&& tag.charAt(start) != '>') {
			start++; // skip the tag name
		}
		while (m.find(start)) {
			start = m.end();
			String value = m.group(2) == null ? "" : m.group(2);
			if (value.startsWith("\"") || value.startsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			attributes.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT), Parser.unescapeEntities(value, true));
		}
		return attributes;
	}

	/**
	 * @return the recorded body decoded with the charset of the Content-Type header, else of a
	 *         meta tag in its first 2 KB, else UTF-8 if valid, else windows-1252
	 */
	private static String readBody(ProcessorURI uri) throws IOException {
		byte[] body;
		try (ReplayInputStream in = uri.getRecorder().getReplayInputStream()) {
			in.setToResponseBodyStart();
			body = in.readAllBytes();
		}
		Charset charset = charset(uri.getContentType());
		if (charset == null) {
			charset = charset(new String(body, 0, Math.min(body.length, 2048), StandardCharsets.ISO_8859_1));
		}
		if (charset == null) {
			try {
				return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
			} catch (CharacterCodingException e) {
				charset = Charset.forName("windows-1252");
			}
		}
		return new String(body, charset);
	}

	private static Charset charset(String text) {
		Matcher m = CHARSET.matcher(text == null ? "" : text);
		try {
			return m.find() && Charset.isSupported(m.group(1)) ? Charset.forName(m.group(1)) : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
