/*
 * Checks that, under the fixture's hiding scheme, issue lists and exports lose tester's hidden
 * fields for each issue. The covered pages are the navigator and gadget tables, printable, XML and
 * RSS views, bulk edit, migrate and transition pages, and the worklog form. Issues from other
 * projects and other users are left untouched. Every case logs a user in, runs a request with
 * given page content through the fixture's processing, and then inspects the rewritten content or
 * the rewritten request. Under that scheme tester loses the secret custom field, assignee and time
 * tracking on DEMO issues, while the budget field stays visible.
 */
package com.evdenor.jira.fieldsecurity;

import static com.evdenor.jira.fieldsecurity.StandInFixture.login;
import static com.evdenor.jira.fieldsecurity.StandInFixture.process;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.standin.StandInJira;
import com.atlassian.jira.web.bean.BulkEditBean;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Issue lists and views, bulk operations and worklog pages, behind the licence check. */
public class IssueListsHidingTest {

	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start();
		// hidingScheme sets the rules that every test here expects for tester on DEMO issues. boss
		// keeps the fields it hides from tester.
		StandInFixture.hidingScheme();
	}

	private static String page(String user, String uri, String contentType, String content) throws Exception {
		login(user);
		// Logs in before every request, because tests switch between tester and boss.
		return process(Requests.get(uri), contentType, content).content;
	}

	/**
	 * The first row, DEMO-1 (issue 10000), has assignee, secret and estimate cells that tester
	 * must not see. The second row, OPS-1, comes from a project the scheme does not cover, and its
	 * assignee must remain.
	 */
	private static final String ROWS = "<table id='issuetable'>"
			+ "<tr id='issuerow10000'><td class='issuekey'><a href='/browse/DEMO-1'>DEMO-1</a></td><td class='assignee'>Tester</td>"
			+ "<td class='customfield_10001'>confidential</td><td class='customfield_10000'>1500</td><td class='timeoriginalestimate'>1 day</td></tr>"
			+ "<tr id='issuerow10003'><td class='issuekey'><a href='/browse/OPS-1'>OPS-1</a></td><td class='assignee'>Administrator</td></tr></table>";

	@Test
	public void navigatorAndRestIssueTableBlankHiddenCellsOfEachIssue() throws Exception {
		String navigator = page("tester", "/secure/IssueNavigator.jspa", "text/html", "<html><body>" + ROWS + "</body></html>");
		// The gadget answer carries the same rows as a JSON string under table, so the check reads
		// that field back out of the rewritten JSON.
		String table = new JSONObject(page("tester", "/rest/gadget/1.0/issueTable/jql", "application/json",
				new JSONObject().put("table", ROWS).put("displayed", 2).toString())).getString("table");
		for (String content : new String[] {navigator, table}) {
			assertFalse(content.contains("Tester") || content.contains("confidential") || content.contains("1 day"));
			// Hidden cells are blanked with a HIDDEN VALUE placeholder rather than dropped.
			// DEMO-1's budget cell and OPS-1's assignee survive.
			assertTrue(content.contains("1500") && content.contains("Administrator") && content.contains("HIDDEN VALUE"));
		}
		assertTrue(page("boss", "/secure/IssueNavigator.jspa", "text/html", "<html><body>" + ROWS + "</body></html>").contains("confidential"));
	}

	private static String printable(String id, String key, String secret) {
		// %1$s is the issue id used as a suffix in cell ids, %2$s is the key and %3$s is the
		// secret value, so one template yields a block per issue.
		return String.format("<h3><a href='/browse/%2$s'>%2$s</a></h3><table><tr><td id='assignee_header-%1$s'>Assignee:</td>"
				+ "<td id='assignee_value-%1$s'>Assigned person</td><td id='reporter_value-%1$s'>Reporter</td></tr>"
				+ "<tr><td id='customfield_10001-%1$s'>%3$s</td><td id='tt_original-%1$s'>Original estimate</td></tr></table>", id, key, secret);
	}

	@Test
	public void printableViewsLoseHiddenFieldsOfEachIssueOnThePage() throws Exception {
		String demo1 = printable("10000", "DEMO-1", "confidential");
		String subTasks = "<table id='issuetable'><tr><td><a href='/browse/DEMO-2'>DEMO-2</a></td><td id='subtask_assignee-10001'>Sub-task person</td></tr></table>";
		// The sub-task assignee cell carries id suffix 10001, which is DEMO-2, so it must go as
		// well.
		String single = page("tester", "/si/jira.issueviews:issue-html/DEMO-1/DEMO-1.html", "text/html", "<html><body>" + demo1 + subTasks + "</body></html>");
		assertFalse(single.contains("Sub-task person"));
		String search = page("tester", "/sr/jira.issueviews:searchrequest-fullcontent/temp/SearchRequest.html", "text/html",
				"<html><body>" + demo1 + printable("10002", "DEMO-3", "closed case") + "</body></html>");
		for (String content : new String[] {single, search}) {
			assertFalse(content.contains("Assigned person") || content.contains("confidential") || content.contains("Original estimate"));
			assertTrue(content.contains("Reporter"));
		}
		// DEMO-3 is also a DEMO issue, so its secret goes too, which shows that each block is
		// judged by its own issue.
		assertFalse(search.contains("closed case"));
	}

	@Test
	public void xmlAndRssViewsLoseHiddenFieldsOfEachItem() throws Exception {
		String item = "<item><key id='%s'>%s</key><assignee username='x'>Assigned person</assignee><reporter username='admin'>Reporter</reporter>"
				+ "<timeoriginalestimate seconds='28800'>1 day</timeoriginalestimate><customfields>"
				+ "<customfield id='customfield_10001'><customfieldvalues><customfieldvalue>%s</customfieldvalue></customfieldvalues></customfield>"
				+ "<customfield id='customfield_10000'><customfieldvalues><customfieldvalue>1500</customfieldvalue></customfieldvalues></customfield>"
				+ "</customfields></item>";
		String rss = "<?xml version='1.0' encoding='UTF-8'?><rss version='0.92'><channel>" + String.format(item, 10000, "DEMO-1", "confidential")
				+ String.format(item, 10003, "OPS-1", "ops notes") + "</channel></rss>";
		String xml = page("tester", "/sr/jira.issueviews:searchrequest-xml/temp/SearchRequest.xml", "text/xml", rss);
		// Splitting at the first OPS-1 separates the DEMO-1 item from the OPS-1 item, so each can
		// be checked against its own project's rules.
		String demo = xml.substring(0, xml.indexOf("OPS-1")), ops = xml.substring(xml.indexOf("OPS-1"));
		assertFalse(demo.contains("Assigned person") || demo.contains("1 day") || demo.contains("confidential"));
		assertTrue(demo.contains("Reporter") && demo.contains("1500"));
		assertTrue(ops.contains("Assigned person") && ops.contains("1 day") && ops.contains("ops notes"));
		String comments = "<?xml version='1.0' encoding='UTF-8'?><rss version='0.92'><channel><item><title>RE: DEMO-1</title></item></channel></rss>";
		// The comments feed has no field elements and must come back exactly as given.
		assertEquals(comments, page("tester", "/sr/jira.issueviews:searchrequest-comments-rss/temp/SearchRequest.xml", "text/xml", comments));
	}

	private static Map<String, Object> bulkSession(Long targetPid, Issue... issues) {
		Map<String, Object> session = new HashMap<String, Object>();
		// The bulk pages get their issues and target project id through this bean in the session,
		// while the request carries only the form.
		session.put(StandInJira.BULK_EDIT_BEAN, new BulkEditBean(Arrays.asList(issues), targetPid));
		return session;
	}

	private static StandInFixture.Processed bulk(String uri, String body, String page, Long targetPid) throws Exception {
		// The issue defaults to DEMO-1 (issue 10000).
		return bulk(uri, body, page, targetPid, 10000L);
	}

	private static StandInFixture.Processed bulk(String uri, String body, String page, Long targetPid, long issueId) throws Exception {
		login("tester");
		return process(Requests.request("POST", uri, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8),
				bulkSession(targetPid, StandInFixture.jira.getIssueObject(issueId))), "text/html", "<html><body>" + page + "</body></html>");
	}

	private static final String BULK_ROWS = "<table id='availableActionsTable'>"
			+ "<tr><td><input type='checkbox' id='cbcustomfield_10001' name='actions' value='customfield_10001'></td>"
			+ "<td id='customfield_10001_container'><input name='customfield_10001' value='secret input'></td></tr>"
			+ "<tr><td><input type='checkbox' id='cbsummary'></td><td id='summary_container'><input name='summary' value='summary input'></td></tr>"
			+ "</table><table id='unavailableActionsTable'></table>";

	@Test
	public void bulkEditDetailsAndValidationRefuseHiddenFields() throws Exception {
		// BULK_ROWS contains no access restrictions text, so its presence, together with the
		// missing secret input, shows the secret row was rewritten while the summary row stayed.
		String details = bulk("/secure/views/bulkedit/BulkEditDetails.jspa", "", BULK_ROWS, null).content;
		assertFalse(details.contains("secret input"));
		assertTrue(details.contains("access restrictions") && details.contains("summary input"));
		StandInFixture.Processed validation = bulk("/secure/views/bulkedit/BulkEditDetailsValidation.jspa",
				"actions=customfield_10001&actions=summary", ROWS, null);
		// The posted actions list is rewritten as well, so only summary reaches the action.
		assertArrayEquals(new String[] {"summary"}, validation.request.getParameterValues("actions"));
		assertFalse(validation.content.contains("confidential"));
		// When no actions are posted, the parameter stays absent instead of becoming an empty
		// array.
		assertNull(bulk("/secure/views/bulkedit/BulkEditDetailsValidation.jspa", "", ROWS, null).request.getParameterValues("actions"));
	}

	@Test
	public void bulkMigrateSetFieldsAndTransitionRefuseHiddenFields() throws Exception {
		StandInFixture.Processed migrate = bulk("/secure/views/bulkedit/BulkMigrateSetFields.jspa", "customfield_10001=leak&summary=New",
				"<table><tr><td id='customfield_10001_container'><input id='customfield_10001' name='customfield_10001' value='secret input'></td></tr></table>"
				+ "<input type='checkbox' name='retain_customfield_10001'>", 10000L, 10003L); // OPS-1, whose project has no scheme, into DEMO
		// The secret field is judged by the target project DEMO, so its input and retain checkbox
		// go even though OPS-1's own project restricts nothing.
		assertFalse(migrate.content.contains("secret input") || migrate.content.contains("retain_customfield_10001"));
		// The posted secret becomes a zero-length array rather than being removed, while summary
		// keeps its value.
		assertEquals(0, migrate.request.getParameterValues("customfield_10001").length);
		assertArrayEquals(new String[] {"New"}, migrate.request.getParameterValues("summary"));
		StandInFixture.Processed transition = bulk("/secure/views/bulkedit/BulkWorkflowTransitionEditValidation.jspa",
				"actions=customfield_10001&actions=summary", "<div id='editfields'><input type='checkbox' id='cbcustomfield_10001'>"
				+ "<div id='customfield_10001_container'><input name='customfield_10001' value='secret input'></div></div>", null);
		assertFalse(transition.content.contains("secret input"));
		// In the transition page the secret's input is removed and its checkbox is left disabled.
		assertTrue(transition.content.contains("disabled"));
		assertArrayEquals(new String[] {"summary"}, transition.request.getParameterValues("actions"));
	}

	@Test
	public void worklogFormIsReplacedWhenTimeTrackingIsHidden() throws Exception {
		String form = "<html><body><form action='CreateWorklog.jspa'><input name='timeLogged'></form></body></html>";
		// id 10000 names DEMO-1, whose time tracking tester cannot see, so the form gives way to a
		// not-authorized message.
		String tester = page("tester", "/secure/CreateWorklog!default.jspa?id=10000", "text/html", form);
		assertFalse(tester.contains("timeLogged"));
		assertTrue(tester.contains("not authorized"));
		assertTrue(page("boss", "/secure/CreateWorklog!default.jspa?id=10000", "text/html", form).contains("timeLogged"));
		// no id in the request nor in the page: no issue to judge, the page stays as it is
		assertEquals(form, page("tester", "/secure/CreateWorklog!default.jspa", "text/html", form));
	}
}
