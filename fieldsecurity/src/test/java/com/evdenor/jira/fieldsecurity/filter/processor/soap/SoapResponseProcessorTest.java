/*
 * Builds SOAP envelopes for jirasoapservice-v2 calls with Axis, in the multiRef style where each
 * bean is a body element referenced by href. It passes request and response through the fixture at
 * the SOAP URI and checks the text that comes out. ref, issue and fields add beans to multiRefs,
 * and envelope appends all pending beans to the body it builds and then clears the list, so beans
 * must be built before the envelope that should carry them. Because Java evaluates arguments left
 * to right, in process(envelope(...), envelope(...)) the request envelope takes its beans before
 * the response's beans are built.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdenor.jira.fieldsecurity.Requests;
import com.evdenor.jira.fieldsecurity.StandInFixture;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** SOAP: rpc/encoded messages of JIRA's jirasoapservice-v2 built with Axis; the user comes from the token. */
public class SoapResponseProcessorTest {
	static final String URI = "/rpc/soap/jirasoapservice-v2";
	/**
	 * Beans waiting for the next envelope; the list belongs to one test instance and is emptied by
	 * each envelope call.
	 */
	private final List<SOAPBodyElement> multiRefs = new ArrayList<SOAPBodyElement>();

	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start();
		StandInFixture.hidingScheme();
	}

	/** The element with these children: elements, or a String for its text. */
	static <T extends MessageElement> T fill(T el, Object... children) throws SOAPException {
		for (Object child : children) {
			if (child instanceof MessageElement) {
				el.addChild((MessageElement) child);
			} else {
				// Any child that is not a MessageElement is cast to String, so other types throw
				// ClassCastException.
				el.addTextNode((String) child);
			}
		}
		return el;
	}

	static MessageElement el(String name, Object... children) throws SOAPException {
		return fill(new MessageElement("", name), children);
	}

	/** A bean as Axis encodes it: a reference to a multiRef element of the body. */
	MessageElement ref(String name, Object... children) throws SOAPException {
		SOAPBodyElement multiRef = fill(new SOAPBodyElement("", "multiRef"), children);
		// The id is taken before the add and the href after it, so both use the same index, e.g.
		// the first bean gets id0 and href #id0; numbering restarts once envelope clears the list.
		multiRef.addAttribute("", "id", "id" + multiRefs.size());
		multiRefs.add(multiRef);
		MessageElement ref = el(name);
		ref.addAttribute("", "href", "#id" + (multiRefs.size() - 1));
		return ref;
	}

	/** A RemoteIssue with custom field values given as id, value pairs. */
	MessageElement issue(String name, String key, String project, String assignee, String... values) throws SOAPException {
		MessageElement cfValues = el("customFieldValues");
		for (int i = 0; i < values.length; i += 2) {
			cfValues.addChild(ref("customFieldValues", el("customfieldId", values[i]), el("values", el("values", values[i + 1]))));
		}
		// The custom field beans are referenced first, so their multiRefs come before the issue's
		// own multiRef in the body.
		return ref(name, el("assignee", assignee), cfValues, el("key", key), el("project", project), el("summary", "Plan"));
	}

	/** A RemoteField (getFieldsForEdit) or RemoteFieldValue (updateIssue) array. */
	MessageElement fields(String name, String... ids) throws SOAPException {
		MessageElement array = el(name);
		for (String id : ids) {
			// Every value reads new plus the id, e.g. new summary, which the request test searches
			// for.
			array.addChild(ref(name, el("id", id), el("values", el("values", "new " + id))));
		}
		return array;
	}

	String envelope(String method, MessageElement... params) throws Exception {
		SOAPEnvelope env = new SOAPEnvelope();
		// The cast passes params as the varargs array itself rather than as a single element.
		env.addBodyElement(fill(new SOAPBodyElement("http://soap.rpc.jira.atlassian.com", method), (Object[]) params));
		for (SOAPBodyElement multiRef : multiRefs) {
			env.addBodyElement(multiRef);
		}
		multiRefs.clear();
		return env.getAsString();
	}

	static StandInFixture.Processed process(String request, String response) throws Exception {
		return StandInFixture.process(Requests.post(URI, "text/xml; charset=utf-8", request), "text/xml; charset=utf-8", response);
	}

	static String body(HttpServletRequest request) throws Exception {
		return IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
	}

	@Test
	public void responsesLoseHiddenFields() throws Exception {
		String out = process(envelope("getIssue", el("in0", "tok-tester"), el("in1", "DEMO-1")), envelope("getIssueResponse",
				issue("getIssueReturn", "DEMO-1", "DEMO", "tester", "customfield_10000", "1500", "customfield_10001", "confidential"))).content;
		assertTrue(out, out.contains("1500") && out.contains("Plan"));
		// Tester must lose the assignee, whose value is tester, and customfield_10001, while
		// customfield_10000 and the summary remain.
		assertFalse(out, out.contains("confidential") || out.contains("tester"));

		String search = envelope("getIssuesFromJqlSearch", el("in0", "tok-tester"), el("in1", "assignee is not empty"), el("in2", "10"));
		out = process(search, envelope("getIssuesFromJqlSearchResponse", el("getIssuesFromJqlSearchReturn",
				issue("getIssuesFromJqlSearchReturn", "DEMO-1", "DEMO", "tester", "customfield_10001", "confidential"),
				issue("getIssuesFromJqlSearchReturn", "OPS-1", "OPS", "admin", "customfield_10001", "ops notes")))).content;
		// The OPS-1 issue keeps its custom field and assignee; only the DEMO-1 issue is stripped.
		assertTrue(out, out.contains("ops notes") && out.contains("admin"));
		assertFalse(out, out.contains("confidential") || out.contains("tester"));

		out = process(envelope("getFieldsForEdit", el("in0", "tok-tester"), el("in1", "DEMO-1")), envelope("getFieldsForEditResponse",
				fields("getFieldsForEditReturn", "summary", "assignee", "timetracking", "customfield_10000", "customfield_10001"))).content;
		// Of five editable fields only summary should remain, so the id tag appears exactly once.
		assertEquals(out, 1, out.split("<id>").length - 1);
		assertTrue(out, out.contains("<id>summary</id>"));
	}

	@Test
	public void requestsLoseHiddenAndReadOnlyFields() throws Exception {
		String update = envelope("updateIssue", el("in0", "tok-tester"), el("in1", "DEMO-1"),
				fields("in2", "summary", "assignee", "customfield_10000", "customfield_10001"));
		String sent = body(process(update, envelope("updateIssueResponse", issue("updateIssueReturn", "DEMO-1", "DEMO", "tester"))).request);
		assertTrue(sent, sent.contains("new summary"));
		// Only the summary update reaches JIRA; the assignee and both custom fields are removed.
		assertFalse(sent, sent.contains("new assignee") || sent.contains("new customfield"));
		// values given inline, with no multiRef: each value element is its own real element
		update = envelope("updateIssue", el("in0", "tok-tester"), el("in1", "DEMO-1"), el("in2",
				el("in2", el("id", "summary"), el("values", el("values", "new summary"))),
				el("in2", el("id", "customfield_10001"), el("values", el("values", "new customfield")))));
		sent = body(process(update, envelope("updateIssueResponse", issue("updateIssueReturn", "DEMO-1", "DEMO", "tester"))).request);
		assertTrue(sent, sent.contains("new summary"));
		assertFalse(sent, sent.contains("new customfield"));

		String create = envelope("createIssue", el("in0", "tok-tester"),
				issue("in1", null, "DEMO", "boss", "customfield_10000", "2000", "customfield_10001", "draft"));
		sent = body(process(create, envelope("createIssueResponse", issue("createIssueReturn", "DEMO-4", "DEMO", "boss"))).request);
		assertTrue(sent, sent.contains("Plan"));
		// The created issue keeps its summary but loses both custom field values and the assignee
		// boss.
		assertFalse(sent, sent.contains("2000") || sent.contains("draft") || sent.contains("boss"));
		// The same create with the issue given inline instead of as a multiRef must be filtered in
		// the same way.
		create = envelope("createIssue", el("in0", "tok-tester"), el("in1", el("assignee", "boss"), el("customFieldValues", el("customFieldValues",
				el("customfieldId", "customfield_10001"), el("values", el("values", "draft")))), el("key"), el("project", "DEMO"), el("summary", "Plan")));
		sent = body(process(create, envelope("createIssueResponse", issue("createIssueReturn", "DEMO-4", "DEMO", "boss"))).request);
		assertTrue(sent, sent.contains("Plan"));
		assertFalse(sent, sent.contains("draft") || sent.contains("boss"));
	}

	@Test
	public void wsdlRequestIsUntouched() throws Exception {
		String wsdl = "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" name=\"JiraSoapServiceService\"/>";
		StandInFixture.Processed p = StandInFixture.process(Requests.get(URI + "?wsdl"), "text/xml", wsdl);
		// A GET for the WSDL must come back equal to the text given.
		assertEquals(wsdl, p.content);
	}
}
