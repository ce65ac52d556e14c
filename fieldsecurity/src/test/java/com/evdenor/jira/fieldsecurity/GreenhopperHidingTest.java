/*
 * Checks that GreenHopper menus, boards, issue operations, project reports, gadgets and REST
 * answers are cut out for a user whom the GreenHopper restriction denies, and are passed through
 * unchanged for one it allows. Setup puts a deny rule for tester at the head of that restriction,
 * so tester is denied and boss is not.
 */
package com.evdenor.jira.fieldsecurity;

import static com.evdenor.jira.fieldsecurity.StandInFixture.login;
import static com.evdenor.jira.fieldsecurity.StandInFixture.manager;
import static com.evdenor.jira.fieldsecurity.StandInFixture.process;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.condition.Condition;
import com.evdenor.jira.fieldsecurity.scheme.condition.SingleUserCondition;

import org.junit.BeforeClass;
import org.junit.Test;

/** GreenHopper menus, boards, operations, project reports, gadgets and REST, behind the licence check. */
public class GreenhopperHidingTest {

	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start();
		FieldSecurityRestriction greenhopper = manager().getGreenhopperRestriction();
		Condition tester = SingleUserCondition.createInstance(greenhopper, "tester");
		tester.setAllow(false);
		// Adding the rule at the head makes it decide for tester before any condition already in
		// the restriction.
		greenhopper.addConditionToHead(tester);
	}

	// uri, content type, content, what a denied user must not see, what stays for him
	private static final String[][] PAGES = {
			{"/secure/Dashboard.jspa", "text/html", "<html><body><ul><li><a id='greenhopper_menu'>Agile</a></li>"
					+ "<li><a id='home_link'>Dashboards</a></li></ul></body></html>", "Agile", "Dashboards"},
			{"/secure/TaskBoard.jspa", "text/html", "<html><body>Task board of DEMO</body></html>", "Task board", "You can not use GreenHopper"},
			{"/rest/api/1.0/issues/10000/ActionsAndOperations", "application/json",
					"{\"operations\":[{\"styleClass\":\"issueaction-greenhopper-rapidboard-operation\"},{\"styleClass\":\"issueaction-edit-issue\"}]}", "greenhopper", "edit-issue"},
			{"/rest/api/1.0/project/DEMO/reports", "application/json",
					"{\"options\":[{\"key\":\"com.pyxis.greenhopper.jira:burndown\"},{\"key\":\"pie-report\"}]}", "greenhopper", "pie-report"},
			{"/rest/config/1.0/directory", "application/json",
					"{\"gadgets\":[{\"gadgetSpecUri\":\"greenhopper-gadget.xml\"},{\"gadgetSpecUri\":\"pie-gadget.xml\"}]}", "greenhopper", "pie-gadget"},
			{"/rest/greenhopper/1.0/xboard/work", "application/json", "{\"columns\":[\"To Do\"]}", "To Do", "errorMessages"}};

	@Test
	public void greenhopperIsHiddenFromADeniedUserAndUntouchedForAnAllowedOne() throws Exception {
		for (String[] page : PAGES) {
			// Each row is processed twice, once as tester and once as boss, so login runs per row.
			// For tester page[3] must be gone and page[4] present, where page[4] can be the note
			// or error written in place of the page.
			login("tester");
			StandInFixture.Processed denied = process(Requests.get(page[0]), page[1], page[2]);
			assertFalse(page[0], denied.content.contains(page[3]));
			assertTrue(page[0], denied.content.contains(page[4]));
			login("boss");
			StandInFixture.Processed allowed = process(Requests.get(page[0]), page[1], page[2]);
			assertEquals(page[0], page[2], allowed.content);
			// For boss the content comes back exactly as given and the status stays at -1.
			assertEquals(page[0], -1, allowed.status);
		}
		login("tester");
		// The denied board REST call is answered with 503 whatever body it carries.
		assertEquals(503, process(Requests.get("/rest/greenhopper/1.0/xboard/work"), "application/json", "{}").status);
	}
}
