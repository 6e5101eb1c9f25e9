/*
 * Sends GET and POST requests (raw stream, URL-encoded form or JSON body) through Apache
 * HttpClient and copies each response body into an OutputStream. Every call builds its own client
 * with newClient, adds headers, executes, then passes the response to write; no state is shared
 * between calls. The byte[] overloads buffer the stream overloads in memory, and the String
 * overloads parse JSON text into params and headers first. No status code is checked, so error
 * replies come back as ordinary bodies.
 */
package com.selleto.square.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HttpUtils {

	public static void post(String url, JSONObject headers, InputStream in, OutputStream out) throws Exception {
		CloseableHttpClient client = newClient();
		HttpPost request = new HttpPost(url);

		if (in != null) {
			// The stream's bytes are sent unchanged under the multipart/form-data content type;
			// with a null stream the POST has no body.
			HttpEntity entity = new InputStreamEntity(in, ContentType.MULTIPART_FORM_DATA);
			request.setEntity(entity);
		}

		// With null headers only a default User-Agent is added.
		headers(request, headers);
		// The response body is written to out whatever the status code; a reply with no body, such
		// as 204, writes nothing. Client and response are closed on every path.
		try (client; CloseableHttpResponse response = client.execute(request)) {
			write(response, out);
		}
	}

	/**
	 * POST come form-urlencoded, con parametri provenienti da JSONObject.
	 * Esempio parametri: { "username": "mario", "code": "12345" }
	 */
	public static byte[] postForm(String url, JSONObject params, JSONObject headers) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		postForm(url, params, headers, out);
		// The whole response body is held in memory, so large downloads are better sent to a
		// stream overload.
		byte[] bytes = out.toByteArray();
		out.close();
		return bytes;
	}

	public static void postForm(String url, JSONObject params, JSONObject headers, OutputStream out) throws Exception {
		CloseableHttpClient client = newClient();
		HttpPost request = new HttpPost(url);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		if (params != null) {
			// Each entry becomes one form field whose value is its toString text, in the key-set
			// order, which org.json does not tie to insertion order.
			for (String key : params.keySet()) {
				Object v = params.get(key);
				form.add(new BasicNameValuePair(key, v != null ? v.toString() : ""));
			}
		}
		// Null or empty params still send an empty form body, encoded as UTF-8.
		request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		headers(request, headers);

		try (client; CloseableHttpResponse response = client.execute(request)) {
			write(response, out);
		}
	}

	/**
	 * POST con body JSON (Content-Type: application/json).
	 */
	public static byte[] postJson(String url, JSONObject jsonBody, JSONObject headers) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		postJson(url, jsonBody, headers, out);
		byte[] bytes = out.toByteArray();
		out.close();
		return bytes;
	}

	public static void postJson(String url, JSONObject jsonBody, JSONObject headers, OutputStream out)
			throws Exception {
		CloseableHttpClient client = newClient();
		HttpPost request = new HttpPost(url);
		// A null body is sent as an empty JSON object.
		String payload = jsonBody != null ? jsonBody.toString() : "{}";
		request.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
		headers(request, headers);

		try (client; CloseableHttpResponse response = client.execute(request)) {
			write(response, out);
		}
	}

	public static byte[] get(String url, JSONObject params, JSONObject headers) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		get(url, params, headers, out);
		byte[] bytes = out.toByteArray();
		out.close();
		return bytes;
	}

	public static void get(String url, JSONObject params, JSONObject headers, OutputStream out) throws Exception {
		CloseableHttpClient client = newClient();
		// The URL is parsed first, so any query it already has is kept, and the params are
		// appended to it.
		URIBuilder builder = new URIBuilder(url);
		params(builder, params);
		HttpGet request = new HttpGet(builder.build());
		headers(request, headers);

		try (client; CloseableHttpResponse response = client.execute(request)) {
			write(response, out);
		}
	}

	public static byte[] get(String url, String paramsAsString, String headersAsString) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		get(url, paramsAsString, headersAsString, out);
		byte[] bytes = out.toByteArray();
		out.close();
		return bytes;
	}

	public static void get(String url, String paramsAsString, String headersAsString, OutputStream out)
			throws Exception {
		// Malformed JSON text throws a JSONException before any request is made; null stands for
		// no params or no headers.
		JSONObject params = paramsAsString != null ? new JSONObject(paramsAsString) : null;
		JSONObject headers = headersAsString != null ? new JSONObject(headersAsString) : null;
		get(url, params, headers, out);
	}

	public static byte[] get(String url) throws Exception {
		// The casts pick the String overload, so the request has no params and only the default
		// User-Agent.
		return get(url, (String) null, (String) null);
	}

	// ---------------- utils interni ----------------

	private static void write(CloseableHttpResponse response, OutputStream out) throws Exception {
		HttpEntity entity = response.getEntity();
		// A response with no entity leaves out untouched.
		if (entity != null) {
			entity.writeTo(out);
		}
	}

	private static void params(URIBuilder builder, JSONObject params) {
		if (params == null) {
			return;
		}
		for (String key : params.keySet()) {
			// A JSONObject.NULL value is sent as the text "null".
			builder.addParameter(key, params.get(key).toString());
		}
	}

	private static void headers(HttpRequest request, JSONObject headers) {
		if (headers == null) {
			// An empty, non-null headers object adds no header at all, not even this default.
			request.addHeader("User-Agent", "Mozilla/5.0");
		} else {
			for (String key : headers.keySet()) {
				request.addHeader(key, headers.get(key).toString());
			}
		}
	}

	private static CloseableHttpClient newClient() throws Exception {
		HttpClientBuilder builder = HttpClients.custom();
		try {
			// 300000 ms, five minutes, bounds both connecting and waiting for a pooled connection;
			// no socket read timeout is set here.
			int timeout = 300000;
			RequestConfig.Builder requestBuilder = RequestConfig.custom();
			requestBuilder.setConnectTimeout(timeout);
			requestBuilder.setConnectionRequestTimeout(timeout);
			builder.setDefaultRequestConfig(requestBuilder.build());
		} catch (Exception e) {
		}

		// With this strategy redirects are followed for POST as well as GET.
		builder.setRedirectStrategy(new LaxRedirectStrategy());

		return builder.build();
	}

	public static void main(String[] args) throws Exception {
	}
}
