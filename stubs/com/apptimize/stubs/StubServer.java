package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the library's server, which can't be had: a small local HTTP server (the JDK's
 * com.sun.net.httpserver) on the loopback address at a port the system chooses (url() gives the
 * URL prefix to set in the library). It records every request the library makes (method, path,
 * headers, body) and answers each with the next response it was given for that path (status,
 * content type, body), or 200 with an empty body when it was given none. It computes nothing: what
 * it answers is only what a test or the example handed it.
 */
public final class StubServer implements AutoCloseable {

	/** One request as the library made it. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, List<String>> headers;
		public final String body;

		Request(String method, String path, Map<String, List<String>> headers, String body) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
		}

		/** A field of a URL-encoded form body, or null. */
		public String formField(String name) throws UnsupportedEncodingException {
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				}
			}
			return null;
		}
	}

	private static final class Answer {
		final int status;
		final String contentType;
		final byte[] body;

		Answer(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final List<Request> requests = new ArrayList<Request>();
	private final Map<String, ArrayDeque<Answer>> answers = new HashMap<String, ArrayDeque<Answer>>();

	public StubServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The URL prefix of this server, such as the library's settings take. */
	public String url() {
		InetSocketAddress address = server.getAddress();
		return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
	}

	/** Queues an answer for the next request to the path. */
	public synchronized void respond(String path, int status, String contentType, byte[] body) {
		ArrayDeque<Answer> queue = answers.get(path);
		if (queue == null) {
			queue = new ArrayDeque<Answer>();
			answers.put(path, queue);
		}
		queue.add(new Answer(status, contentType, body));
	}

	public void respond(String path, String jsonBody) {
		respond(path, HttpURLConnection.HTTP_OK, "application/json", jsonBody.getBytes(StandardCharsets.UTF_8));
	}

	public synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** Waits until some request to the path satisfies the check; null after the timeout. */
	public synchronized Request await(String path, java.util.function.Predicate<Request> check, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			for (Request request : requests) {
				if (request.path.equals(path) && check.test(request)) {
					return request;
				}
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return null;
			}
			wait(left);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		Answer answer;
		synchronized (this) {
			requests.add(new Request(exchange.getRequestMethod(), path, new HashMap<String, List<String>>(exchange.getRequestHeaders()), body));
			ArrayDeque<Answer> queue = answers.get(path);
			answer = queue == null || queue.isEmpty() ? new Answer(HttpURLConnection.HTTP_OK, "text/plain", new byte[0]) : queue.poll();
			notifyAll();
		}
		exchange.getResponseHeaders().set("Content-Type", answer.contentType);
		exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer.body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
