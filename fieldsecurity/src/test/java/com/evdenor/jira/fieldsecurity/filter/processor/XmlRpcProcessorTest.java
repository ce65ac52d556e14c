/*
 * Encodes jira1 XML-RPC calls and their results with Apache XML-RPC, passes both through the
 * fixture as a POST to /rpc/xmlrpc, and decodes what comes out. The tests check that tester's
 * hidden fields leave responses and that hidden and read-only fields leave requests. map, list and
 * issue build the structs and arrays; call does the round trip and returns the filtered result
 * together with the filtered request parameters; cfIds collects the custom field ids of an issue
 * struct.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import static org.junit.Assert.assertEquals;

import com.evdenor.jira.fieldsecurity.Requests;
import com.evdenor.jira.fieldsecurity.StandInFixture;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.xmlrpc.XmlRpcClientRequestProcessor;
import org.apache.xmlrpc.XmlRpcClientResponseProcessor;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcRequestProcessor;
import org.apache.xmlrpc.XmlRpcResponseProcessor;
import org.junit.BeforeClass;
import org.junit.Test;

/** XML-RPC: JIRA's jira1 calls encoded with Apache XML-RPC; the user comes from the token. */
public class XmlRpcProcessorTest {
	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start();
		StandInFixture.hidingScheme();
	}

	/** A struct of these keys and values, leaving out null values (as XML-RPC does). */
	static Hashtable<String, Object> map(Object... keysAndValues) {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		// Arguments alternate key and value, so an odd count fails with an index error at i + 1.
		// Null values are skipped because a Hashtable throws on them, e.g. map("key", null) gives
		// an empty map.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] != null) {
				map.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		return map;
	}

	static Vector<Object> list(Object... values) {
		return new Vector<Object>(Arrays.asList(values));
	}

	/** An issue struct as jira1 gives and takes it, with its custom field values. */
	static Hashtable<String, Object> issue(String key, String assignee, String... cfIdsAndValues) {
		Vector<Object> cfValues = list();
		for (int i = 0; i < cfIdsAndValues.length; i += 2) {
			// Each pair becomes a struct with its id and a one-item values array, e.g.
			// customfield_10000, 1500 gives {customfieldId: customfield_10000, values: [1500]}.
			cfValues.add(map("customfieldId", cfIdsAndValues[i], "values", list(cfIdsAndValues[i + 1])));
		}
		return map("key", key, "project", "DEMO", "type", "1", "summary", "Plan", "assignee", assignee, "customFieldValues", cfValues);
	}

	/** Runs the call (method, token, params) with the given result; returns the result and the request as JIRA gets them. */
	static Object[] call(Object result, String method, Object... params) throws Exception {
		// The request is encoded as a client would send it and the result as a server would answer
		// it, so the fixture sees real XML on both sides.
		byte[] request = new XmlRpcClientRequestProcessor().encodeRequestBytes(new XmlRpcRequest(method, list(params)), "UTF-8");
		String response = new String(new XmlRpcResponseProcessor().encodeResponse(result, "UTF-8"), StandardCharsets.UTF_8);
		StandInFixture.Processed p = StandInFixture.process(Requests.request("POST", "/rpc/xmlrpc", "text/xml", request,
				new HashMap<String, Object>()), "text/xml", response);
		// Element 0 is the response decoded as the client gets it; element 1 holds the parameters
		// decoded from the request body the fixture passes on, in the call's own parameter order.
		return new Object[] {new XmlRpcClientResponseProcessor().decodeResponse(new ByteArrayInputStream(p.content.getBytes(StandardCharsets.UTF_8))),
				new XmlRpcRequestProcessor().decodeRequest(p.request.getInputStream()).getParameters()};
	}

	static Set<Object> cfIds(Map<?, ?> issue) {
		return ((List<?>) issue.get("customFieldValues")).stream().map(v -> ((Map<?, ?>) v).get("customfieldId")).collect(Collectors.toSet());
	}

	@Test
	public void responsesLoseHiddenFields() throws Exception {
		Map<?, ?> issue = (Map<?, ?>) call(issue("DEMO-1", "tester", "customfield_10000", "1500", "customfield_10001", "confidential"),
				"jira1.getIssue", "tok-tester", "DEMO-1")[0];
		// The assignee is gone from the key set and customfield_10001 from the custom fields,
		// while customfield_10000 stays.
		assertEquals(Set.of("key", "project", "type", "summary", "customFieldValues"), issue.keySet());
		assertEquals(Set.of("customfield_10000"), cfIds(issue));

		List<?> issues = (List<?>) call(list(issue("DEMO-1", "tester", "customfield_10001", "confidential"),
				issue("DEMO-3", "boss", "customfield_10001", "closed case")), "jira1.getIssuesFromFilter", "tok-tester", "10000")[0];
		for (Object found : issues) {
			// Both filter results lose customfield_10001 and the assignee, whatever the issue key.
			assertEquals(Set.of(), cfIds((Map<?, ?>) found));
			assertEquals(null, ((Map<?, ?>) found).get("assignee"));
		}
	}

	@Test
	public void requestsLoseHiddenAndReadOnlyFields() throws Exception {
		Hashtable<String, Object> values = map("summary", list("New plan"), "assignee", list("boss"), "customfield_10000", list("2000"),
				"customfield_10001", list("leak"), "timetracking", list("2h"));
		List<?> sent = (List<?>) call(issue("DEMO-1", "tester"), "jira1.updateIssue", "tok-tester", "DEMO-1", values)[1];
		// The parameters are token, key and values, so index 2 is the map; of its five fields only
		// summary is left.
		assertEquals(Set.of("summary"), ((Map<?, ?>) sent.get(2)).keySet());

		Hashtable<String, Object> created = issue(null, "boss", "customfield_10000", "2000", "customfield_10001", "leak", "customfield_10005", "10100");
		sent = (List<?>) call(issue("DEMO-4", "boss"), "jira1.createIssue", "tok-tester", created)[1];
		// For createIssue, index 1 is the issue struct: the assignee and custom fields 10000 and
		// 10001 go, and customfield_10005 stays.
		assertEquals(null, ((Map<?, ?>) sent.get(1)).get("assignee"));
		assertEquals(Set.of("customfield_10005"), cfIds((Map<?, ?>) sent.get(1)));
	}
}
