/*
 * Checks how the ordered conditions of a field-security scheme decide which fields a user cannot
 * see or change, either on an issue or, with no issue, in a project, and who may use GreenHopper.
 * Each rule test uses restrict to put a new scheme on DEMO. The helpers deny, hidden and
 * assertMatches build conditions and read back the manager's verdict for the sample users and
 * issues. All tests share one static manager, and each restrict call replaces the scheme that the
 * previous call put on DEMO.
 */
package com.evdenor.jira.fieldsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;
import com.evdenor.jira.fieldsecurity.scheme.condition.AllCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.AssigneeCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.Condition;
import com.evdenor.jira.fieldsecurity.scheme.condition.GroupCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.GroupCustomFieldCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.IssueStatusCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.ProjectLeadCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.ProjectRoleCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.ReporterCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.SingleUserCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.UserCustomFieldCondition;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.List;
import java.util.function.Function;

import org.junit.BeforeClass;
import org.junit.Test;

/** Which fields are hidden or read-only for a user, and who may use GreenHopper. */
public class FieldSecurityRulesTest {
	/**
	 * This is the only restricted field in these tests, and hidden checks only whether it is in
	 * the returned list.
	 */
	private static final FieldInfo SECRET = new FieldInfo("customfield_10001");
	private static FieldSecurityManager manager;

	@BeforeClass
	public static void start() throws Exception {
		// The fixture must be started before manager() is read.
		StandInFixture.start();
		manager = StandInFixture.manager();
	}

	/** Puts a scheme on DEMO whose one restriction (Secret notes) has the given conditions, first first. */
	@SafeVarargs
	private static void restrict(Function<FieldSecurityRestriction, Condition>... conditions) {
		// The nanoTime suffix gives every scheme its own name, because restrict runs several times
		// in one test.
		FieldSecurityScheme scheme = manager.createScheme("Rules " + System.nanoTime(), "");
		FieldSecurityRestriction restriction = scheme.createRestriction(SECRET);
		// createRestriction returns the restriction with a condition already at index 0. Deleting
		// it leaves only the given conditions, in the given order.
		restriction.getConditions().get(0).delete();
		for (Function<FieldSecurityRestriction, Condition> condition : conditions) {
			restriction.addCondition(condition.apply(restriction));
		}
		// Project 10000 is DEMO, so rules do not carry over from one restrict call to the next.
		manager.setSchemeForProject(StandInFixture.jira.getProjectObj(10000L), scheme);
	}

	private static Function<FieldSecurityRestriction, Condition> deny(Function<FieldSecurityRestriction, Condition> factory) {
		// Builds the condition with the wrapped factory and then switches it to deny, so deny
		// works with both method references and lambdas.
		return r -> {
			Condition c = factory.apply(r);
			c.setAllow(false);
			return c;
		};
	}

	private static boolean hidden(String user, String issueKey) {
		Issue issue = StandInFixture.jira.getIssueObject(issueKey);
		return manager.getHiddenFields(StandInFixture.user(user), issue).contains(SECRET);
	}

	/** The condition hides the field from the first user on the first issue, not from the second on the second. */
	private static void assertMatches(Function<FieldSecurityRestriction, Condition> condition, String user, String issueKey,
			String otherUser, String otherIssueKey) {
		// The trailing All condition is not passed to deny, and the other tests expect it to let
		// through every user the tested condition misses. So the second assertion shows a
		// non-match rather than a scheme that hides nothing.
		restrict(deny(condition), AllCondition::createInstance);
		assertTrue(hidden(user, issueKey));
		assertFalse(hidden(otherUser, otherIssueKey));
	}

	@Test
	public void eachConditionTypeMatchesItsUsers() {
		// Each pair relies on the sample data. For example, DEMO-1 is assigned to tester and
		// reported by admin, boss leads DEMO and is in managers, and DEMO-1 is in status 1 while
		// DEMO-3 is not. The All case uses OPS-1 because the scheme is set only on DEMO.
		assertMatches(AllCondition::createInstance, "tester", "DEMO-1", "tester", "OPS-1");
		assertMatches(AssigneeCondition::createInstance, "tester", "DEMO-1", "boss", "DEMO-1");
		assertMatches(ReporterCondition::createInstance, "admin", "DEMO-1", "tester", "DEMO-1");
		assertMatches(ProjectLeadCondition::createInstance, "boss", "DEMO-1", "tester", "DEMO-1");
		assertMatches(r -> ProjectRoleCondition.createInstance(r, 10000L), "tester", "DEMO-1", "boss", "DEMO-1");
		assertMatches(r -> SingleUserCondition.createInstance(r, "guest"), "guest", "DEMO-1", "tester", "DEMO-1");
		assertMatches(r -> GroupCondition.createInstance(r, "managers"), "boss", "DEMO-1", "tester", "DEMO-1");
		assertMatches(r -> GroupCustomFieldCondition.createInstance(r, "customfield_10003"), "boss", "DEMO-1", "tester", "DEMO-1");
		assertMatches(r -> UserCustomFieldCondition.createInstance(r, "customfield_10004"), "boss", "DEMO-1", "tester", "DEMO-1");
		assertMatches(r -> UserCustomFieldCondition.createInstance(r, "customfield_10002"), "boss", "DEMO-1", "guest", "DEMO-1");
		assertMatches(r -> IssueStatusCondition.createInstance(r, "1"), "tester", "DEMO-1", "tester", "DEMO-3");
	}

	@Test
	public void projectConditionsDecideWithoutAnIssueAndIssueConditionsDoNot() {
		restrict(deny(ProjectLeadCondition::createInstance), deny(AssigneeCondition::createInstance));
		// With a null issue only project facts count. boss, the DEMO lead, matches the first
		// condition, so exactly one field is hidden.
		List<FieldInfo> onCreate = manager.getHiddenFields(StandInFixture.user("boss"), null, StandInFixture.jira.getProjectObj(10000L));
		assertEquals(1, onCreate.size());
		// tester is DEMO-1's assignee, but without an issue the assignee condition cannot match,
		// and no later condition hides the field.
		assertTrue(manager.getHiddenFields(StandInFixture.user("tester"), null, StandInFixture.jira.getProjectObj(10000L)).isEmpty());
	}

	@Test
	public void theFirstMatchingConditionDecides() {
		// tester is in developers and matches the allowing first condition, so the deny-all behind
		// it never applies to him. boss falls through to the deny-all.
		restrict(r -> GroupCondition.createInstance(r, "developers"), deny(AllCondition::createInstance));
		assertFalse(hidden("tester", "DEMO-1"));
		assertTrue(hidden("boss", "DEMO-1"));

		restrict(deny(r -> SingleUserCondition.createInstance(r, "guest")));
		assertFalse("a user no condition matches sees the field", hidden("tester", "DEMO-1"));
	}

	@Test
	public void readOnlyFieldsAreWritableByNoneButVisible() {
		restrict(r -> {
			Condition c = SingleUserCondition.createInstance(r, "tester");
			// Only writing is refused and allow keeps its default, so tester still sees the field.
			c.setAllowWrite(false);
			return c;
		}, AllCondition::createInstance);
		Issue demo1 = StandInFixture.jira.getIssueObject("DEMO-1");
		assertFalse(hidden("tester", "DEMO-1"));
		// The read-only list also names fields the user may see but not change, so SECRET is
		// listed for tester while hidden stays false.
		assertEquals(SECRET, manager.getHiddenAndReadOnlyFields(StandInFixture.user("tester"), demo1).get(0));
		assertTrue(manager.getHiddenAndReadOnlyFields(StandInFixture.user("boss"), demo1).isEmpty());
	}

	@Test
	public void greenhopperIsDeniedToTheUsersItsFirstMatchingConditionDenies() {
		FieldSecurityRestriction greenhopper = manager.getGreenhopperRestriction();
		assertTrue("allowed to all with no conditions", manager.isGreenhopperAllowed(StandInFixture.user("boss")));
		// The managers deny rule goes to the head and the tester allow rule goes to the tail.
		// boss, a manager, is stopped by the first, and tester, who is not a manager, reaches the
		// second.
		Condition managers = GroupCondition.createInstance(greenhopper, "managers");
		managers.setAllow(false);
		greenhopper.addConditionToHead(managers);
		Condition tester = SingleUserCondition.createInstance(greenhopper, "tester");
		tester.setAllow(true);
		greenhopper.addCondition(tester);
		assertFalse(manager.isGreenhopperAllowed(StandInFixture.user("boss")));
		assertTrue(manager.isGreenhopperAllowed(StandInFixture.user("tester")));
	}
}
