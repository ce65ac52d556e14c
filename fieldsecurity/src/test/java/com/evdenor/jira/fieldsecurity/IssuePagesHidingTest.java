/*
 * Checks, under the fixture's hiding scheme, that DEMO-1's own pages and form submits hide from
 * tester what the scheme hides and stop him changing what it makes read-only, while boss gets them
 * unchanged. Pages are rewritten by removing rows, field groups and history entries. Url-encoded
 * and multipart submits are rewritten so that restricted parameters carry the issue's current
 * values, or no values where the issue, or a new issue, has none. The tests rely on the secret and
 * budget custom fields, the assignee and the original estimate being restricted for tester on
 * DEMO.
 */
package com.evdenor.jira.fieldsecurity;

import static com.evdenor.jira.fieldsecurity.StandInFixture.login;
import static com.evdenor.jira.fieldsecurity.StandInFixture.process;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The issue's own pages and the edit submit, behind the licence check. */
public class IssuePagesHidingTest {

	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start();
		StandInFixture.hidingScheme();
	}

	private static String page(String user, String uri, String body) throws Exception {
		login(user);
		// Wraps the body in a page and runs it as a GET through the fixture's processing as the
		// given user.
		return process(Requests.get(uri), "text/html", "<html><body>" + body + "</body></html>").content;
	}

	@Test
	public void viewIssueLosesHiddenFieldsAndTheirHistoryForTesterOnly() throws Exception {
		String body = "<a id='key-val' href='/browse/DEMO-1'>DEMO-1</a>"
				+ "<ul><li id='rowForcustomfield_10001'>Secret notes: confidential</li><li id='rowForcustomfield_10000'>Budget: 1500</li></ul>"
				+ "<dl><dt>Assignee:</dt><dd id='assignee-val'>Tester</dd></dl><div id='timetrackingmodule'>Estimated: 1d</div>"
				+ "<div id='changehistory_10000' class='issue-data-block'><table id='changehistory_10000'><tbody>"
				+ "<tr id='changehistory_10000_customfield_10001'><td>draft</td></tr></tbody></table></div>";
		// /browse/DEMO-1 names the issue by key, while boss's request below names it by id 10000,
		// so both ways of finding the issue are covered.
		String tester = page("tester", "/browse/DEMO-1", body);
		for (String gone : new String[] {"confidential", "Tester", "Estimated", "draft"}) {
			assertFalse(gone, tester.contains(gone));
		}
		// The budget stays on the view page, although the edit forms below remove it.
		assertTrue(tester.contains("Budget: 1500"));
		String boss = page("boss", "/secure/ViewIssue.jspa?id=10000", body);
		assertTrue(boss.contains("confidential") && boss.contains("Tester") && boss.contains("Estimated") && boss.contains("draft"));
	}

	@Test
	public void moveAndConvertPagesLoseHiddenAndReadOnlyFieldsAndTheirPostedValues() throws Exception {
		String body = "<table><tr id='rowfor_customfield_10001'><td>confidential</td></tr><tr id='rowfor_customfield_10000'><td>1500</td></tr>"
				+ "<tr id='rowfor_summary'><td>Plan the release</td></tr></table>";
		for (String uri : new String[] {"/secure/MoveIssueUpdateFields!default.jspa", "/secure/ConvertIssueUpdateFields!default.jspa"}) {
			String page = page("tester", uri + "?id=10000", body);
			// Both the hidden secret row and the read-only budget row disappear, while summary,
			// which tester may change, stays.
			assertFalse(uri, page.contains("confidential") || page.contains("1500"));
			assertTrue(uri, page.contains("Plan the release"));
			// The submit URL is the page URL without !default. The posted secret ends up with no
			// values, while summary passes.
			HttpServletRequest posted = process(Requests.post(uri.replace("!default", ""), "application/x-www-form-urlencoded",
					"id=10000&customfield_10001=leak&summary=New"), "text/html", "<html></html>").request;
			assertEquals(uri, 0, posted.getParameterValues("customfield_10001").length);
			assertArrayEquals(uri, new String[] {"New"}, posted.getParameterValues("summary"));
		}
	}

	private static final String EDIT_FORM = "<form><input type='hidden' name='id' value='10000'><div class='content-body'>"
			+ "<div class='field-group'><label for='summary'>Summary</label><input id='summary' name='summary' value='Plan the release'></div>"
			+ "<div class='field-group'><label for='customfield_10001'>Secret notes</label><input id='customfield_10001' name='customfield_10001' value='confidential'></div>"
			+ "<div class='field-group'><label for='customfield_10000'>Budget</label><input id='customfield_10000' name='customfield_10000' value='1500'></div>"
			+ "<div class='field-group'><label for='assignee'>Assignee</label><select id='assignee' name='assignee'><option value='tester'>Tester</option></select></div>"
			+ "<div class='field-group'><label for='timetracking_originalestimate'>Original Estimate</label>"
			+ "<input id='timetracking_originalestimate' name='timetracking_originalestimate' value='1d'></div></div></form>";

	@Test
	public void editAndCreateFormsLoseHiddenAndReadOnlyFields() throws Exception {
		for (String uri : new String[] {"/secure/EditIssue!default.jspa?id=10000", "/secure/CreateIssueDetails!init.jspa?pid=10000"}) {
			// The edit form is found by issue id and the create form by project id pid, and both
			// are rewritten the same way.
			String page = page("tester", uri, EDIT_FORM);
			for (String gone : new String[] {"confidential", "1500", "<select", "Original Estimate"}) {
				assertFalse(uri + " " + gone, page.contains(gone));
			}
			// The assignee select is replaced by a can not change assignee note, and the original
			// estimate group goes entirely.
			assertTrue(uri, page.contains("Plan the release") && page.contains("can not change assignee"));
		}
		assertTrue(page("boss", "/secure/EditIssue!default.jspa?id=10000", EDIT_FORM).contains("confidential"));
	}

	@Test
	public void editSubmitUrlEncodedCarriesTheIssuesCurrentValues() throws Exception {
		login("tester");
		// Each restricted parameter that tester sends is overwritten with DEMO-1's current value.
		// summary changes, but the others come back as confidential, 1500, tester and 1d.
		HttpServletRequest posted = process(Requests.post("/secure/EditIssue.jspa", "application/x-www-form-urlencoded",
				"id=10000&summary=New&customfield_10001=leak&customfield_10000=9999&assignee=admin&timetracking_originalestimate=5d"),
				"text/html", "<html></html>").request;
		assertArrayEquals(new String[] {"New"}, posted.getParameterValues("summary"));
		assertArrayEquals(new String[] {"confidential"}, posted.getParameterValues("customfield_10001"));
		assertArrayEquals(new String[] {"1500"}, posted.getParameterValues("customfield_10000"));
		assertArrayEquals(new String[] {"tester"}, posted.getParameterValues("assignee"));
		assertArrayEquals(new String[] {"1d"}, posted.getParameterValues("timetracking_originalestimate"));
	}

	@Test
	public void urlEncodedSubmitLosesHiddenValuesWhereTheIssueHasNone() throws Exception {
		login("tester");
		String form = "summary=New&customfield_10001=leak&customfield_10000=9999&assignee=admin&timetracking_originalestimate=5d";
		// DEMO-2 has no assignee and no custom field values; a new issue has no values at all
		HttpServletRequest edit = process(Requests.post("/secure/EditIssue.jspa?id=10001", "application/x-www-form-urlencoded", form),
				"text/html", "<html></html>").request;
		HttpServletRequest create = process(Requests.post("/secure/CreateIssueDetails.jspa?pid=10000", "application/x-www-form-urlencoded",
				form), "text/html", "<html></html>").request;
		// Custom fields that DEMO-2 holds no value for end up as a zero-length array rather than
		// carrying the sent value.
		for (String blocked : new String[] {"customfield_10001", "customfield_10000"}) {
			assertEquals(blocked, 0, edit.getParameterValues(blocked).length);
		}
		assertArrayEquals(new String[] {""}, edit.getParameterValues("assignee")); // unassigned, as DEMO-2 is
		// The estimate is restored to DEMO-2's own 2h.
		assertArrayEquals(new String[] {"2h"}, edit.getParameterValues("timetracking_originalestimate"));
		// A new issue has no values to fall back to, so all four restricted parameters are emptied
		// while summary passes.
		for (String blocked : new String[] {"customfield_10001", "customfield_10000", "assignee", "timetracking_originalestimate"}) {
			assertEquals(blocked, 0, create.getParameterValues(blocked).length);
		}
		assertArrayEquals(new String[] {"New"}, create.getParameterValues("summary"));
	}

	@Test
	public void editSubmitMultipartCarriesTheIssuesCurrentValues() throws Exception {
		StringBuilder body = new StringBuilder();
		String[][] parts = {{"id", "10000"}, {"summary", "New"}, {"customfield_10001", "leak"}, {"customfield_10000", "9999"},
				{"assignee", "admin"}, {"timetracking_originalestimate", "5d"}};
		for (String[] part : parts) {
			// Each part is a form-data section opened by the XyZ boundary with CRLF line ends, and
			// the closing boundary that follows adds a trailing --.
			body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(part[0]).append("\"\r\n\r\n").append(part[1]).append("\r\n");
		}
		body.append("--XyZ--\r\n");
		login("tester");
		HttpServletRequest posted = process(Requests.request("POST", "/secure/EditIssue.jspa", "multipart/form-data; boundary=XyZ",
				body.toString().getBytes(StandardCharsets.UTF_8), new HashMap<String, Object>()), "text/html", "<html></html>").request;
		// The rewritten multipart body is read back from the request stream, because the values
		// are checked inside the re-encoded parts.
		String sent = IOUtils.toString(posted.getInputStream(), StandardCharsets.UTF_8);
		for (String kept : new String[] {"name=\"summary\"\r\n\r\nNew", "name=\"customfield_10001\"\r\n\r\nconfidential",
				"name=\"customfield_10000\"\r\n\r\n1500", "name=\"assignee\"\r\n\r\ntester", "name=\"timetracking_originalestimate\"\r\n\r\n1d"}) {
			assertTrue(kept, sent.contains(kept));
		}
		// None of tester's sent values for restricted fields survive anywhere in the body.
		for (String gone : new String[] {"leak", "9999", "admin", "5d"}) {
			assertFalse(gone, sent.contains(gone));
		}
		// DEMO-3's secret notes are not all ASCII: they go back in the request's encoding
		posted = process(Requests.request("POST", "/secure/EditIssue.jspa", "multipart/form-data; boundary=XyZ",
				("--XyZ\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n10002\r\n--XyZ\r\nContent-Disposition: form-data; "
				+ "name=\"customfield_10001\"\r\n\r\nleak\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8), new HashMap<String, Object>()),
				"text/html", "<html></html>").request;
		sent = IOUtils.toString(posted.getInputStream(), StandardCharsets.UTF_8);
		// Reading the body as UTF-8 finds the non-ASCII character only if DEMO-3's value was
		// written back in the same encoding as the rest of the body.
		assertTrue(sent, sent.contains("name=\"customfield_10001\"\r\n\r\nclosed case, Z\u00fcrich"));
	}
}
