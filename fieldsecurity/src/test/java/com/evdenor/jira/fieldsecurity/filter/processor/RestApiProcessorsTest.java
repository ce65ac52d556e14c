/*
 * Runs the processors for the issue resource of the 2.0.alpha1 REST API through
 * StandInFixture.process, with the hiding scheme on DEMO and tester logged in. A GET answer for
 * DEMO-1 must keep only the fields tester may read. A POST to the transitions resource must have
 * its hidden and read-only fields removed from the body, which the test reads back through the
 * filtered request.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import static org.junit.Assert.assertEquals;

import com.evdenor.jira.fieldsecurity.Requests;
import com.evdenor.jira.fieldsecurity.StandInFixture;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** JIRA 4.4's REST API (2.0.alpha1) issue and transition. */
public class RestApiProcessorsTest {
	static final String ISSUE = "/rest/api/2.0.alpha1/issue/DEMO-1";

	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start();
		StandInFixture.hidingScheme();
		StandInFixture.login("tester");
	}

	/**
	 * Builds one entry of the fields map in the name, type and value shape of this API version.
	 */
	static JSONObject field(String name, String type, Object value) {
		return new JSONObject().put("name", name).put("type", type).put("value", value);
	}

	@Test
	public void issueLosesHiddenFields() throws Exception {
		JSONObject fields = new JSONObject()
				.put("summary", field("summary", "java.lang.String", "Plan the release"))
				.put("assignee", field("assignee", "com.opensymphony.user.User", new JSONObject().put("name", "tester")))
				.put("timetracking", field("timetracking", "com.atlassian.jira.issue.fields.TimeTrackingSystemField",
						new JSONObject().put("timeoriginalestimate", 480).put("timeestimate", 240)))
				.put("customfield_10000", field("Budget", "com.atlassian.jira.plugin.system.customfieldtypes:float", 1500.0))
				.put("customfield_10001", field("Secret notes", "com.atlassian.jira.plugin.system.customfieldtypes:textfield", "confidential"));
		String issue = new JSONObject().put("expand", "html").put("self", Requests.BASE + ISSUE).put("key", "DEMO-1")
				.put("fields", fields).toString();
		String out = StandInFixture.process(Requests.get(ISSUE), "application/json", issue).content;
		// assignee, timetracking and customfield_10001 are hidden from tester; customfield_10000
		// is only read-only, so it is still shown.
		assertEquals(Set.of("summary", "customfield_10000"), new JSONObject(out).getJSONObject("fields").keySet());
	}

	@Test
	public void transitionLosesHiddenAndReadOnlyFields() throws Exception {
		String body = new JSONObject().put("transition", "5").put("fields", new JSONObject().put("resolution", "Fixed")
				.put("assignee", "tester").put("customfield_10000", 2000).put("customfield_10001", "open secret")).toString();
		// The response content is empty because only the rewritten request body is checked.
		StandInFixture.Processed p = StandInFixture.process(Requests.post(ISSUE + "/transitions", "application/json", body),
				"application/json", "");
		JSONObject sent = new JSONObject(IOUtils.toString(p.request.getInputStream(), StandardCharsets.UTF_8));
		assertEquals("5", sent.getString("transition"));
		// Of the four fields only resolution, which has no restriction, is left; read-only
		// customfield_10000 is dropped with the hidden ones because tester may not write it.
		assertEquals(Set.of("resolution"), sent.getJSONObject("fields").keySet());
	}
}
