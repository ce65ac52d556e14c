package com.evdenor.jira.fieldsecurity;

import com.atlassian.jira.standin.host.JiraHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The plug-in served by the stand-in host (JiraHost) on a free localhost port, and requests to it as a user of the
 * sample data (password = name), without following redirects.
 */
public final class Http {
	/**
	 * newHttpClient follows no redirects, so location() can read the redirect answer itself.
	 */
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	public static String base;

	/** StandInFixture.start(), then the host serves it. */
	public static void start() throws Exception {
		StandInFixture.start();
		// Port 0 lets the system pick a free port; the bound port is read back from the first
		// connector. base stays null until this runs.
		base = "http://localhost:" + JiraHost.serve(StandInFixture.jira, StandInFixture.plugin, 0).getConnectors()[0].getLocalPort();
	}

	public static HttpResponse<String> get(String user, String path) throws Exception {
		return send(user, path, null, null, BodyHandlers.ofString());
	}

	/** A url-encoded form post. */
	public static HttpResponse<String> post(String user, String path, String form) throws Exception {
		return send(user, path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8), BodyHandlers.ofString());
	}

	public static <T> HttpResponse<T> send(String user, String path, String contentType, byte[] body, BodyHandler<T> handler) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
		// A null user sends the request without credentials.
		if (user != null) {
			// Basic authentication with the name as password too, e.g. tester:tester,
			// Base64-encoded.
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		}
		// No body means a GET. With a body, contentType must not be null, because header() throws
		// NullPointerException on a null value.
		if (body != null) {
			request.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body));
		}
		return CLIENT.send(request.build(), handler);
	}

	/** Where a redirect answer points. */
	public static String location(HttpResponse<?> response) {
		// null when the answer has no Location header.
		return response.headers().firstValue("Location").orElse(null);
	}
}
