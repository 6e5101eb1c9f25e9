/*
 * Tests HttpUtils and UXContext.get against an in-process HttpServer on a free port. Its handler
 * echoes one line: method, URI, Content-Type, whether User-Agent is Mozilla/5.0, X-Key and body,
 * separated by spaces. The /empty path answers 204 with no body, so each expected string shows
 * what a helper sent.
 */
package com.selleto.square.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selleto.square.TestApp;
import com.selleto.square.ux.UXContext;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against a local server that answers with what it received.
 */
class HttpUtilsTest {
	private static HttpServer server;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into url after start.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String echo = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
					+ " " + "Mozilla/5.0".equals(exchange.getRequestHeaders().getFirst("User-Agent")) + " " + exchange.getRequestHeaders().getFirst("X-Key") + " " + body;
			if (exchange.getRequestURI().getPath().equals("/empty")) {
				// -1 tells HttpServer the reply has no body.
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
				return;
			}
			byte[] bytes = echo.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/echo";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void getAndPosts() throws Exception {
		// Params become a query string with spaces as +; a GET sends no Content-Type, and without
		// headers User-Agent is Mozilla/5.0.
		assertEquals("GET /echo?q=a+b null true null ", text(HttpUtils.get(url, new JSONObject().put("q", "a b"), null)));
		// Headers go as a JSON string; when headers are given, the Mozilla User-Agent is not sent.
		assertEquals("GET /echo null false v ", text(HttpUtils.get(url, null, "{\"X-Key\": \"v\"}")));
		assertEquals("GET /echo?n=1 null true null ", new UXContext(TestApp.start().getUX()).get(url, "{\"n\": 1}"));

		// The form body is URL-encoded in UTF-8: è becomes %C3%A8 and the space becomes +.
		assertEquals("POST /echo application/x-www-form-urlencoded; charset=UTF-8 false k2 k=%C3%A8+1", text(HttpUtils.postForm(url, new JSONObject().put("k", "è 1"), new JSONObject().put("X-Key", "k2"))));
		assertEquals("POST /echo application/json; charset=UTF-8 true null {\"a\":1}", text(HttpUtils.postJson(url, new JSONObject().put("a", 1), null)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpUtils.post(url, null, new ByteArrayInputStream("raw".getBytes(StandardCharsets.UTF_8)), out);
		// post streams the raw bytes as given while labelling them multipart/form-data in
		// ISO-8859-1.
		assertEquals("POST /echo multipart/form-data; charset=ISO-8859-1 true null raw", text(out.toByteArray()));
	}

	@Test
	void replyWithNoBody() throws Exception {
		String empty = url.replace("/echo", "/empty");
		// A 204 reply yields an empty array or no output, not an error.
		assertEquals(0, HttpUtils.get(empty).length);
		assertEquals(0, HttpUtils.postForm(empty, null, null).length);
		assertEquals(0, HttpUtils.postJson(empty, null, null).length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpUtils.post(empty, null, null, out);
		assertEquals(0, out.size());
	}

	private static String text(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
