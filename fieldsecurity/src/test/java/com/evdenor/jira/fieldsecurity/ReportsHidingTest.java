/*
 * Runs the plug-in's response processors directly through StandInFixture.process against fixed
 * pages, with the hiding scheme on project DEMO and tester logged in for the whole class. One test
 * removes the unresolved-by-assignee block from the project page, in HTML and in JSON. Another
 * refuses each configured report when its parameters select a hidden field. A third refuses
 * timesheet JSON and pie-chart REST answers in the same way. The refused helper builds a report
 * page and counts it as refused when the security text is present and the Excel link is gone.
 */
package com.evdenor.jira.fieldsecurity;

import static com.evdenor.jira.fieldsecurity.StandInFixture.login;
import static com.evdenor.jira.fieldsecurity.StandInFixture.process;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Project page, reports, timesheet JSON and REST charts, behind the licence check, for tester. */
public class ReportsHidingTest {

	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start();
		// hidingScheme hides customfield_10001, assignee and timetracking from tester and makes
		// customfield_10000 read-only for tester, on project DEMO (10000).
		StandInFixture.hidingScheme();
		login("tester");
	}

	@Test
	public void projectPageLosesTheUnresolvedByAssigneeBlockForTesterOnly() throws Exception {
		String page = "<html><body><div id='fragunresolvedissuesbyassignee'>Tester: 1</div><div id='fragdueissues'>DEMO-1</div></body></html>";
		// Only the fragunresolvedissuesbyassignee div goes; the due-issues fragment must survive.
		String tester = process(Requests.get("/browse/DEMO"), "text/html", page).content;
		assertFalse(tester.contains("Tester: 1"));
		assertTrue(tester.contains("fragdueissues"));
		// The same markup wrapped in a JSON content property must lose the block as well.
		String json = new JSONObject().put("content", page).toString();
		assertFalse(new JSONObject(process(Requests.get("/browse/DEMO"), "application/json", json).content).getString("content").contains("Tester: 1"));
		// boss has no condition in the scheme, so the page passes through unchanged; logging
		// tester back in keeps the class-wide login for the tests that follow.
		login("boss");
		assertEquals(page, process(Requests.get("/browse/DEMO"), "text/html", page).content);
		login("tester");
	}

	private static final String PIE = "com.atlassian.jira.plugin.system.reports:pie-report";
	private static final String TIMESINCE = "com.atlassian.jira.plugin.system.reports:timesince-report";
	private static final String GROUPBY = "com.atlassian.jira.plugin.system.reports:singlelevelgroupby";
	private static final String VERSION = "com.atlassian.jira.plugin.system.reports:version-workload";
	private static final String DEVELOPER = "com.atlassian.jira.plugin.system.reports:developer-workload";
	private static final String TIMETRACKING = "com.atlassian.jira.plugin.system.reports:time-tracking";
	private static final String TIMESHEET = "jira-timesheet-plugin:report";

	/**
	 * A refusal is read as the text "security restrictions" present and the "Excel View" div gone;
	 * checked exceptions become AssertionError so the helper can sit inside assertTrue.
	 */
	private static boolean refused(String uri, String query, String reportPage) {
		String page = "<html><body><table class='jiraform'><tr><td class='jiraformbody'>" + reportPage + "</td></tr></table>"
				+ "<table class='report'><tr><td>report data</td></tr></table><table class='dwreport'><tr><td>report data</td></tr></table>"
				+ "<div class='excel'>Excel View</div></body></html>";
		try {
			String content = process(Requests.get(uri + "?" + query), "text/html", page).content;
			return content.contains("security restrictions") && !content.contains("Excel View");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void eachReportKindIsRefusedWhenItExposesAHiddenFieldAndAllowedOtherwise() throws Exception {
		// Each row holds a report key, then a query that selects a hidden field (must be refused),
		// then one that does not (must be allowed). For example, the pie report with
		// statistictype=assignees hits the hidden assignee field, while statuses is free. The
		// version and time-tracking rows differ only by version or project id, and the developer
		// row by the named user.
		String[][] refusedAllowed = {
				{PIE, "projectOrFilterId=project-10000&statistictype=assignees", "projectOrFilterId=project-10000&statistictype=statuses"},
				{TIMESINCE, "projectOrFilterId=project-10000&dateField=customfield_10001", "projectOrFilterId=project-10000&dateField=created"},
				{GROUPBY, "filterid=10000&mapper=assignees", "filterid=10000&mapper=statuses"},
				{VERSION, "versionId=10000&subtaskInclusion=all", "versionId=10001&subtaskInclusion=all"},
				{DEVELOPER, "developer=tester", "developer=admin"},
				{TIMETRACKING, "selectedProjectId=10000&versionId=10000&completedFilter=all&subtaskInclusion=all",
						"selectedProjectId=10001&versionId=10000&completedFilter=all&subtaskInclusion=all"}};
		for (String[] report : refusedAllowed) {
			assertTrue(report[1], refused("/secure/ConfigureReport.jspa", "reportKey=" + report[0] + "&" + report[1], ""));
			// The allowed case goes through the excelView action, so the same check also covers
			// that URI.
			assertFalse(report[2], refused("/secure/ConfigureReport!excelView.jspa", "reportKey=" + report[0] + "&" + report[2], ""));
		}
		// The timesheet report has no field parameter: the verdict follows the issue key in the
		// page, DEMO-1 being in the hiding project while OPS-1 is let through.
		assertTrue(refused("/secure/ConfigureReport.jspa", "reportKey=" + TIMESHEET, "<a href='/browse/DEMO-1'>DEMO-1</a> 4h"));
		assertFalse(refused("/secure/ConfigureReport.jspa", "reportKey=" + TIMESHEET, "<a href='/browse/OPS-1'>OPS-1</a> 4h"));
	}

	@Test
	public void timesheetJsonAndRestChartsAreRefusedWhenTheyExposeAHiddenField() throws Exception {
		String uri = "/rest/timesheet-gadget/1.0/timesheet.json";
		String demo = new JSONObject().put("html", "<div class='results-wrap'><a href='/browse/DEMO-1'>DEMO-1</a> 4h</div>").toString();
		String ops = new JSONObject().put("html", "<div class='results-wrap'><a href='/browse/OPS-1'>OPS-1</a> 4h</div>").toString();
		// A refused timesheet answer keeps its JSON shape, with the refusal text inside html; an
		// answer about OPS-1 comes back unchanged.
		assertTrue(new JSONObject(process(Requests.get(uri), "application/json", demo).content).getString("html").contains("security restrictions"));
		assertEquals(ops, process(Requests.get(uri), "application/json", ops).content);
		String chart = "{\"chart\":\"pie.png\"}";
		StandInFixture.Processed pie = process(Requests.get("/rest/gadget/1.0/piechart/generate?projectOrFilterId=project-10000&statType=assignees"),
				"application/json", chart);
		// The pie chart REST call is refused by status 400 and a body naming the statType
		// parameter, rather than by a message in the content.
		assertEquals(400, pie.status);
		assertTrue(pie.content.contains("statType"));
		assertEquals(chart, process(Requests.get("/rest/gadget/1.0/piechart/generate?projectOrFilterId=project-10000&statType=statuses"),
				"application/json", chart).content);
	}
}
