package com.evdenor.jira.fieldsecurity.filter.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdenor.jira.fieldsecurity.Requests;
import com.evdenor.jira.fieldsecurity.StandInFixture;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The activity stream on JIRA 4.4: its entries are filtered in the DOM. */
public class StreamsActivityProcessorTest {
	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start();
		StandInFixture.hidingScheme();
	}

	/** An entry as JIRA 4.4's stream gives it: html title naming the update and linking the issue (rel = its id). */
	static String entry(String id, String update, String content) {
		String title = "<a href=\"" + Requests.BASE + "/secure/ViewProfile.jspa?name=boss\" class=\"activity-item-user\">Boss</a> "
				+ update + " of <a href=\"" + Requests.BASE + "/browse/DEMO-1\" class=\"issue-link\" rel=\"10000\">DEMO-1</a>";
		// Title and content are XML-escaped because the entries declare type html: the markup
		// travels as text, which is why the last assertion looks for &gt; and &lt; rather than
		// tags.
		return "<entry><id>urn:" + id + "</id><title type=\"html\">" + StringEscapeUtils.escapeXml(title) + "</title>"
				+ "<content type=\"html\">" + StringEscapeUtils.escapeXml(content) + "</content></entry>";
	}

	static String single(String id, String fieldId) {
		return entry(id, "<span class=\"updated_single_field update_of_" + fieldId + "\">updated " + fieldId + "</span>", "new value");
	}

	static String multiple(String id, String... fieldIds) {
		StringBuilder list = new StringBuilder("<ul>");
		for (String fieldId : fieldIds) {
			list.append("<li><span class=\"update_of_").append(fieldId).append("\">").append(fieldId).append("</span> changed</li>");
		}
		// fields_count starts as the number of ids given, e.g. 2 for two ids, and the test expects
		// it to be rewritten when ids are removed.
		return entry(id, "<span class=\"updated_multiple_fields\">updated <span class=\"fields_count\">" + fieldIds.length
				+ "</span> fields</span>", list.append("</ul>").toString());
	}

	@Test
	public void feedLosesEntriesAndUpdatesOfHiddenFields() throws Exception {
		StandInFixture.login("tester");
		String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Aktivit\u00e4t</title>"
				+ single("hidden", "customfield_10001") + single("visible", "summary")
				+ multiple("mixed", "customfield_10001", "summary") + multiple("all-hidden", "customfield_10001", "timeestimate")
				+ "</feed>";
		String out = StandInFixture.process(Requests.get("/plugins/servlet/streams?maxResults=10"), "application/atom+xml", feed).content;
		// Splitting on the entry tag gives one piece more than there are entries, hence the minus
		// one: of the four entries only visible and mixed should remain.
		assertEquals(out, 2, out.split("<entry>").length - 1);
		assertTrue(out, out.contains("urn:visible") && out.contains("urn:mixed") && out.contains("Aktivit\u00e4t"));
		// Only the text from the mixed entry onward is searched, so the feed title and the visible
		// entry can neither satisfy nor break these checks.
		String mixed = out.substring(out.indexOf("urn:mixed"));
		assertFalse(out, mixed.contains("customfield_10001"));
		// The mixed entry keeps its summary item, and its count drops from 2 to 1, still escaped
		// inside the title.
		assertTrue(out, mixed.contains("update_of_summary") && mixed.contains("fields_count\"&gt;1&lt;"));
	}
}
