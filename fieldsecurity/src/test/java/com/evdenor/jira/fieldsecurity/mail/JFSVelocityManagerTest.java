/*
 * Renders a notification template through the VelocityManager that JIRA's container gives while
 * the plug-in is up, for recipients tester and boss, and compares the text and issue table with
 * expected strings. start edits two change items in the store before any test, so the change
 * groups hold the fields the expectations need. render builds the mail context of recipient,
 * issue, change group, issue table and the two custom fields. A further test checks that the
 * container returns JFSVelocityManager and, once the plug-in is disabled, JiraVelocityManager.
 */
package com.evdenor.jira.fieldsecurity.mail;

import static org.junit.Assert.assertEquals;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.velocity.JiraVelocityManager;
import com.atlassian.velocity.VelocityManager;
import com.evdenor.jira.fieldsecurity.StandInFixture;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.ofbiz.core.entity.GenericValue;

public class JFSVelocityManagerTest {
	/**
	 * What the expected tables show in place of each cell the recipient may not see.
	 */
	private static final String HIDDEN = "HIDDEN VALUE (NO VALID JFS LICENSE)";
	/**
	 * Fetched once in start; the rendering tests use this instance, so they don't fetch from the
	 * container after the plug-in is disabled.
	 */
	private static VelocityManager mail;
	private static OfBizDelegator db;

	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start();
		StandInFixture.hidingScheme();
		mail = ComponentManager.getComponentInstanceOfType(VelocityManager.class);
		db = ComponentManager.getComponentInstanceOfType(OfBizDelegator.class);
		// the custom field's change item gets its field id as the history repair (FieldIdUpdateAction) sets it
		GenericValue secretNotes = db.findByAnd("ChangeItem", Map.of("id", 10000L)).get(0);
		secretNotes.set("fieldid", "customfield_10001");
		secretNotes.store();
		// DEMO-3's change group logs only time spent
		GenericValue status = db.findByAnd("ChangeItem", Map.of("id", 10003L)).get(0);
		status.set("field", "timespent");
		status.set("fieldid", "timespent");
		status.store();
	}

	/** A notification for the recipient about the issue and change group, with the context JIRA's mail gives. */
	private static String render(String recipient, long issueId, long changeGroupId) throws Exception {
		CustomFieldManager fields = ComponentManager.getInstance().getCustomFieldManager();
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("recipient", StandInFixture.user(recipient));
		context.put("issue", new TemplateIssue(ComponentManager.getInstance().getIssueManager().getIssueObject(issueId),
				null, null, null, null, null));
		context.put("changelog", db.findByAnd("ChangeGroup", Map.of("id", changeGroupId)).get(0));
		context.put("issueTableHtml", "<table><tr id=\"issuerow" + issueId + "\"><td class=\"customfield_10001\">x</td>"
				+ "<td class=\"assignee\">x</td><td class=\"timespent\">4h</td><td class=\"summary\">Fix</td></tr></table>");
		context.put("applicationProperties", ComponentManager.getInstance().getApplicationProperties());
		context.put("secret", fields.getCustomFieldObject("customfield_10001"));
		context.put("budget", fields.getCustomFieldObject("customfield_10000"));
		// Quiet references ($!) print nothing for null, so a hidden assignee or custom field shows
		// as empty; items lists each change item's field, or none when the changelog is null.
		return mail.getEncodedBodyForContent("assignee=$!issue.assigneeId/$!issue.assigneeUser.name"
				+ " reporter=$issue.reporterUser.name secret=$!issue.getCustomFieldValue($secret)"
				+ " budget=$!issue.getCustomFieldValue($budget)"
				+ " timetracking=$applicationProperties.getOption(\"jira.option.timetracking\") items="
				+ "#if($changelog)#foreach($i in $changelog.getRelated(\"ChildChangeItem\"))$i.getString(\"field\");#end#{else}none#end"
				+ " $issueTableHtml", "http://localhost:8080", context);
	}

	/**
	 * The table as expected in the output: a tbody with align left wraps the row, and hidden cells
	 * carry HIDDEN.
	 */
	private static String table(long issueId, String secret, String assignee, String timeSpent) {
		return "<table><tbody align=\"left\"><tr id=\"issuerow" + issueId + "\"><td class=\"customfield_10001\">" + secret
				+ "</td><td class=\"assignee\">" + assignee + "</td><td class=\"timespent\">" + timeSpent
				+ "</td><td class=\"summary\">Fix</td></tr></tbody></table>";
	}

	@Test
	public void pluginSwapsVelocityManagerUntilDisabled() {
		assertEquals(JFSVelocityManager.class, mail.getClass());
		// Disables the plug-in in the shared fixture, after which the container must hand out
		// JiraVelocityManager.
		StandInFixture.plugin.disable();
		assertEquals(JiraVelocityManager.class, ComponentManager.getComponentInstanceOfType(VelocityManager.class).getClass());
	}

	@Test
	public void notificationHidesRecipientsHiddenFields() throws Exception {
		// Tester sees no assignee and no secret value, the budget 1500.0 and only the Budget
		// change item; the custom field, assignee and time spent cells are replaced by HIDDEN.
		assertEquals("assignee=/ reporter=admin secret= budget=1500.0 timetracking=false items=Budget; "
				+ table(10000, HIDDEN, HIDDEN, HIDDEN), render("tester", 10000, 10000));
		// every change item hidden: no changelog at all
		assertEquals("assignee=/ reporter=tester secret= budget= timetracking=false items=none "
				+ table(10002, HIDDEN, HIDDEN, HIDDEN), render("tester", 10002, 10001));
	}

	@Test
	public void recipientAllowedEverythingGetsItAll() throws Exception {
		// Boss gets all three change items, including Secret notes from the item whose field id
		// start set, and the table cells unchanged.
		assertEquals("assignee=tester/tester reporter=admin secret=confidential budget=1500.0 timetracking=true"
				+ " items=Secret notes;assignee;Budget; " + table(10000, "x", "x", "4h"), render("boss", 10000, 10000));
	}
}
