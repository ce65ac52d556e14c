/*
 * Runs a hand-built Atom feed in the older stream format through the fixture, started for version
 * 4.3.2, as user tester, and checks which entries survive. entry builds one entry whose escaped
 * html title names the changed field in a span's rel attribute, or says commented when no field is
 * given.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdenor.jira.fieldsecurity.Requests;
import com.evdenor.jira.fieldsecurity.StandInFixture;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The activity stream on JIRA 4.3: it goes through streams.xslt (its own JVM: the JIRA version is cached). */
public class StreamsXsltTest {
	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start("4.3.2");
		StandInFixture.hidingScheme();
	}

	/** An entry as JIRA 4.3's stream gives it: the title's html names the updated field and links the issue. */
	static String entry(String id, String field, String issueKey) {
		// A null field gives a comment entry with no span, so that entry names no field to filter
		// on.
		String title = "<a href=\"" + Requests.BASE + "/secure/ViewProfile.jspa?name=boss\">Boss</a> "
				+ (field == null ? "commented" : "changed <span rel='" + field + "'>" + field + "</span>")
				+ " on <a href=\"" + Requests.BASE + "/browse/" + issueKey + "\">" + issueKey + "</a>";
		return "<entry><id>urn:" + id + "</id><title type=\"html\">" + StringEscapeUtils.escapeXml(title) + "</title>"
				+ "<updated>2011-05-02T10:00:00Z</updated></entry>";
	}

	@Test
	public void feedLosesEntriesUpdatingHiddenFields() throws Exception {
		StandInFixture.login("tester");
		String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Aktivit\u00e4t</title>"
				+ entry("hidden-cf", "customfield_10001", "DEMO-1") + entry("assignee", "assignee", "DEMO-1")
				+ entry("read-only-cf", "customfield_10000", "DEMO-1") + entry("other-project", "customfield_10001", "OPS-1")
				+ entry("comment", null, "DEMO-1") + "</feed>";
		String out = StandInFixture.process(Requests.get("/plugins/servlet/streams?maxResults=10"), "application/atom+xml", feed).content;
		// The transform must keep the feed's root element with its namespace and the non-ASCII
		// title.
		assertTrue(out, out.contains("<feed xmlns=\"http://www.w3.org/2005/Atom\">") && out.contains("Aktivit\u00e4t"));
		// Five entries go in and three should come out: hidden-cf and assignee, both on DEMO-1,
		// are dropped, while the read-only field, the OPS-1 entry and the comment stay.
		assertEquals(out, 3, out.split("<entry>").length - 1);
		assertTrue(out, out.contains("urn:read-only-cf") && out.contains("urn:other-project") && out.contains("urn:comment"));
	}
}
