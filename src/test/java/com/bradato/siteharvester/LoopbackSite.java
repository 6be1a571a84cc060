package com.bradato.siteharvester;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A web site served on 127.0.0.1 for tests: fixed pages, redirects or handlers by path, and the log
 * of the paths requested. Unknown paths answer 404.
 */
public class LoopbackSite implements AutoCloseable {

	private final HttpServer server;
	private final Map<String, Function<HttpExchange, String>> handlers = new ConcurrentHashMap<>();
	private final List<String> requests = new CopyOnWriteArrayList<>();

	public LoopbackSite() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * @return the absolute URL of a path of this site
	 */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Serves the text at the path with the content type, status 200.
	 */
	public void page(String path, String contentType, String text) {
		handle(path, ex -> {
			ex.getResponseHeaders().set("Content-Type", contentType);
			return text;
		});
	}

	/**
	 * Serves an HTML page at the path.
	 */
	public void page(String path, String html) {
		page(path, "text/html; charset=UTF-8", html);
	}

	/**
	 * Answers the path with a 302 to the location.
	 */
	public void redirect(String path, String location) {
		handle(path, ex -> {
			ex.getResponseHeaders().set("Location", location);
			return null;
		});
	}

	/**
	 * Answers the path with the handler: it may set headers and returns the body of a 200, or null
	 * for a 302 (when it set a Location) or a 404, or the response code in the form ":401".
	 */
	public void handle(String path, Function<HttpExchange, String> handler) {
		handlers.put(path, handler);
	}

	/**
	 * Forgets the path, which then answers 404.
	 */
	public void remove(String path) {
		handlers.remove(path);
	}

	/**
	 * @return the paths requested so far, with their query, in order
	 */
	public List<String> requests() {
		return requests;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		requests.add(ex.getRequestURI().toString());
		Function<HttpExchange, String> handler = handlers.get(path);
		String body = handler == null ? null : handler.apply(ex);
		int status = 200;
		if (body == null) {
			status = ex.getResponseHeaders().containsKey("Location") ? 302 : 404;
			body = "";
		} else if (body.startsWith(":")) {
			status = Integer.parseInt(body.substring(1));
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
