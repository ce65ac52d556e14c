/*
 * Builds HttpServletRequest, HttpSession and HttpServletResponse objects as
 * java.lang.reflect.Proxy instances whose handlers answer from a few captured values, so
 * processors can be called without a servlet container. request splits the URI at the first
 * question mark and parses the query into one ordered parameter map; for form-encoded content
 * types it parses the body into the same map. It also serves the body through a single
 * ServletInputStream. get and post are shortcuts that each use a fresh session map.
 */
package com.evdenor.jira.fieldsecurity;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Requests and responses as the servlet container hands them to the filter, for calling processors directly:
 * method, URI with query, body, content type, parameters (query and url-encoded body) and a session.
 */
public final class Requests {
	/**
	 * Scheme, host and port placed before the URI in getRequestURL; tests also use it to build
	 * absolute self links.
	 */
	public static final String BASE = "http://localhost:8090";

	public static HttpServletRequest get(String uriWithQuery) {
		return request("GET", uriWithQuery, null, new byte[0], new HashMap<String, Object>());
	}

	public static HttpServletRequest post(String uriWithQuery, String contentType, String body) {
		return request("POST", uriWithQuery, contentType, body.getBytes(StandardCharsets.UTF_8), new HashMap<String, Object>());
	}

	/** A request of the given session (its attributes). */
	public static HttpServletRequest request(String method, String uriWithQuery, String contentType, byte[] body,
			Map<String, Object> sessionAttributes) {
		// Limit 2 keeps any later question marks inside the query, e.g. "/a?x=1?y" gives "/a" and
		// "x=1?y".
		String[] parts = uriWithQuery.split("\\?", 2);
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		// The query is parsed before the body, so for a key in both, getParameter returns the
		// query value.
		parse(parts.length > 1 ? parts[1] : "", params);
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(body, StandardCharsets.UTF_8), params);
		}
		// The session is backed by the caller's map, so attributes a processor sets are visible to
		// the test and to other requests built on the same map.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(Requests.class.getClassLoader(), new Class<?>[] {HttpSession.class},
				(proxy, m, args) -> {
					switch (m.getName()) {
						case "getAttribute": return sessionAttributes.get(args[0]);
						case "setAttribute": return sessionAttributes.put((String) args[0], args[1]);
						default: return null;
					}
				});
		// One stream per request, returned by every getInputStream call, so the body can be read
		// only once.
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream stream = new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}
		};
		return (HttpServletRequest) Proxy.newProxyInstance(Requests.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, m, args) -> {
					switch (m.getName()) {
						case "getMethod": return method;
						case "getRequestURI": return parts[0];
						case "getRequestURL": return new StringBuffer(BASE + parts[0]);
						case "getQueryString": return parts.length > 1 ? parts[1] : null;
						case "getContextPath": return "";
						case "getContentType": return contentType;
						case "getCharacterEncoding": return "UTF-8";
						case "getContentLength": return body.length;
						case "getInputStream": return stream;
						case "getSession": return session;
						// getParameter gives the first value of a repeated key: for a=1&a=2 it
						// yields "1", while getParameterValues yields both.
						case "getParameter": return params.containsKey(args[0]) ? params.get(args[0]).get(0) : null;
						case "getParameterValues": return params.containsKey(args[0]) ? params.get(args[0]).toArray(new String[0]) : null;
						case "getParameterNames": return Collections.enumeration(params.keySet());
						case "getParameterMap":
							// A new map on each call, so changes to the returned map never reach
							// the parameters.
							Map<String, String[]> map = new LinkedHashMap<String, String[]>();
							params.forEach((k, v) -> map.put(k, v.toArray(new String[0])));
							return map;
						case "getHeader": return null;
						case "getHeaders": return Collections.emptyEnumeration();
						case "getAttribute": return null;
						default: return null;
					}
				});
	}

	private static void parse(String query, Map<String, List<String>> params) {
		// Empty pieces, as from a trailing or doubled &, are skipped; a key without = gets the
		// empty string as its value.
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			String[] kv = pair.split("=", 2);
			try {
				params.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<String>())
						.add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this only turns the
				// checked exception into an unchecked one.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Only getContentType and getCharacterEncoding answer; every other call, including status or
	 * header setters, returns null and records nothing.
	 */
	public static HttpServletResponse response(String contentType) {
		return (HttpServletResponse) Proxy.newProxyInstance(Requests.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(proxy, m, args) -> "getContentType".equals(m.getName()) ? contentType
						: "getCharacterEncoding".equals(m.getName()) ? "UTF-8" : null);
	}
}
