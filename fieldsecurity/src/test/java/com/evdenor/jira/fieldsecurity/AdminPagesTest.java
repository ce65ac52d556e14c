/*
 * Drives the plug-in's admin actions over HTTP as the admin and tester users. It checks both the
 * pages that come back and the state left in the manager, the settings and the URI storage.
 * Actions that change state answer with a 302 whose Location is an absolute URL under Http.base,
 * and tests cut Http.base off to follow it. Rejected input re-renders the form with status 200,
 * and non-administrators get 401.
 */
package com.evdenor.jira.fieldsecurity;

import static com.evdenor.jira.fieldsecurity.Http.get;
import static com.evdenor.jira.fieldsecurity.Http.location;
import static com.evdenor.jira.fieldsecurity.Http.post;
import static com.evdenor.jira.fieldsecurity.StandInFixture.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.ComponentManager;
import com.evdenor.jira.fieldsecurity.persistence.UriStorage;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;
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

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The admin pages: the plug-in's webwork actions as the host dispatches them over HTTP. */
public class AdminPagesTest {
	/**
	 * Prefix of every admin action path; joined with Http.base, it gives the absolute URL a
	 * redirect names.
	 */
	private static final String ADMIN = "/secure/admin/";

	@BeforeClass
	public static void start() throws Exception {
		// Starts the HTTP server once for the whole class, so state persists between tests; each
		// test works on a scheme with its own name.
		Http.start();
	}

	@Test
	public void viewsAndAddsSchemes() throws Exception {
		// The form body is URL-encoded, so New+scheme arrives as the name New scheme.
		HttpResponse<String> added = post("admin", ADMIN + "ViewFieldSecuritySchemes!addScheme.jspa",
				"fieldSecuritySchemeName=New+scheme&fieldSecuritySchemeDescription=added");
		assertEquals(Http.base + ADMIN + "ViewFieldSecuritySchemes.jspa", location(added));
		String page = get("admin", location(added).substring(Http.base.length())).body();
		assertTrue(page.contains("<td>New scheme</td><td>added</td>"));
		// The scheme is added and listed even though the same page reports that no valid licence
		// is present.
		assertTrue(page.contains("No JFS valid license found; JFS disabled"));
	}

	@Test
	public void copiesEditsWithUniqueNameAndDeletesAfterConfirming() throws Exception {
		FieldSecurityScheme original = manager().createScheme("Original", "");
		long id = original.getId();
		FieldSecurityRestriction notes = original.createRestriction(new FieldInfo("customfield_10001")); // with an AllCondition
		// Adds one condition of each of the nine other kinds, so together with the AllCondition
		// the restriction holds ten.
		for (Condition condition : new Condition[] {AssigneeCondition.createInstance(notes), ReporterCondition.createInstance(notes),
				ProjectLeadCondition.createInstance(notes), ProjectRoleCondition.createInstance(notes, 10000L),
				SingleUserCondition.createInstance(notes, "guest"), GroupCondition.createInstance(notes, "managers"),
				GroupCustomFieldCondition.createInstance(notes, "customfield_10003"), UserCustomFieldCondition.createInstance(notes, "customfield_10004"),
				IssueStatusCondition.createInstance(notes, "1")}) {
			notes.addCondition(condition);
		}
		// Makes every condition read-only (allow without allowWrite), so the copy can be checked
		// to keep both flags.
		for (Condition readOnly : notes.getConditions()) {
			readOnly.setAllow(true);
			readOnly.setAllowWrite(false);
		}
		assertEquals(302, post("admin", ADMIN + "ManageFieldSecuritySchemes!copy.jspa", "schemeId=" + id).statusCode());
		// The copy is named Copy of Original; findFirst().get() throws if no such scheme appears.
		FieldSecurityScheme copy = manager().getSchemes().stream().filter(scheme -> scheme.getName().equals("Copy of Original")).findFirst().get();
		List<Condition> copied = copy.getRestrictions().get(0).getConditions();
		assertEquals(10, copied.size());
		for (Condition condition : copied) { // read-only as in the original
			assertTrue(condition.describe(), condition.allow() && !condition.allowWrite());
		}

		// Shared edit body; the name comes last, so each post below differs only in the name it
		// appends.
		String edit = "schemeId=" + id + "&confirmed=true&fieldSecuritySchemeDescription=d&fieldSecuritySchemeName=";
		assertTrue(get("admin", ADMIN + "ManageFieldSecuritySchemes!edit.jspa?schemeId=" + id).body().contains("value=\"Original\""));
		// Renaming to another scheme's name is refused: the status is 200 and the form is
		// re-rendered with an error instead of a redirect.
		HttpResponse<String> duplicate = post("admin", ADMIN + "ManageFieldSecuritySchemes!edit.jspa", edit + "Copy+of+Original");
		assertEquals(200, duplicate.statusCode());
		assertTrue(duplicate.body().contains("Scheme name is not unique"));
		assertEquals(302, post("admin", ADMIN + "ManageFieldSecuritySchemes!edit.jspa", edit + "Original+renamed").statusCode());
		assertEquals("Original renamed", manager().getScheme(id).getName());

		String delete = ADMIN + "ManageFieldSecuritySchemes!delete.jspa";
		// Without confirmed=true, the delete action only shows a confirmation page and keeps the
		// scheme.
		assertTrue(post("admin", delete, "schemeId=" + id).body().contains("Delete this scheme?"));
		assertTrue(manager().getScheme(id) != null);
		assertEquals(302, post("admin", delete, "schemeId=" + id + "&confirmed=true").statusCode());
		assertNull(manager().getScheme(id));
	}

	@Test
	public void configuresRestrictionsAndConditions() throws Exception {
		FieldSecurityScheme scheme = manager().createScheme("Configured", "");
		String action = ADMIN + "ConfigureFieldSecurityScheme!%s.jspa";
		String ids = "schemeId=" + scheme.getId();
		// Each addField post redirects back to the configure page of the same scheme.
		for (String field : new String[] {"customfield_10001", "assignee", "timetracking"}) {
			assertEquals(Http.base + ADMIN + "ConfigureFieldSecurityScheme.jspa?" + ids,
					location(post("admin", String.format(action, "addField"), ids + "&fieldIdToAdd=" + field)));
		}
		assertEquals(3, scheme.getRestrictions().size());
		// The custom field was added first yet sits at index 2, so this pins the order in which
		// restrictions are listed, not the order in which they were added.
		FieldSecurityRestriction notes = scheme.getRestrictions().get(2);
		assertEquals("customfield_10001", notes.getField().getFieldId());
		ids += "&restrictionId=" + notes.getId();

		// One class name per condition kind. Every post sends all the parameters, and each kind is
		// expected to take its own values from them.
		String[] classes = {"AllCondition", "AssigneeCondition", "ReporterCondition", "ProjectLeadCondition", "ProjectRoleCondition",
				"SingleUserCondition", "GroupCondition", "UserCustomFieldCondition", "GroupCustomFieldCondition", "IssueStatusCondition"};
		for (String type : classes) {
			post("admin", String.format(action, "addCondition"), ids + "&conditionAllow=true&conditionClass=" + type
					+ "&conditionProjectRole=10000&conditionUserPicker=tester&conditionGroupPicker=developers"
					+ "&conditionUserCustomField=customfield_10002&conditionGroupCustomField=customfield_10003&conditionIssueStatus=3");
		}
		List<Condition> conditions = notes.getConditions();
		// Eleven conditions: the AllCondition the restriction started with, plus the ten added.
		assertEquals(11, conditions.size());
		String page = get("admin", String.format(action, "default") + "?schemeId=" + scheme.getId()).body();
		for (Condition condition : conditions) {
			assertTrue(page.contains("<tr><td>" + condition.describe() + "</td>"));
		}
		// Role 10000 and status 3 are shown by their names from the test data, Developers and In
		// Progress.
		assertTrue(page.contains("User is in project role <b>Developers</b>") && page.contains("Issue is in status <b>In Progress</b>"));

		// The first condition is moved down and then back up, checking its position after each of
		// the two reorder actions.
		Condition first = conditions.get(0);
		ids += "&conditionId=" + first.getId();
		post("admin", String.format(action, "moveConditionDown"), ids);
		assertEquals(first.getId(), notes.getConditions().get(1).getId());
		post("admin", String.format(action, "moveConditionUp"), ids);
		assertEquals(first.getId(), notes.getConditions().get(0).getId());

		// Each invert moves the condition one step: first to read-only, then to deny, then to
		// allow with write.
		for (boolean[] state : new boolean[][] {{true, false}, {false, false}, {true, true}}) {
			post("admin", String.format(action, "invertCondition"), ids);
			assertEquals(state[0], notes.getCondition(first.getId()).allow());
			assertEquals(state[1], notes.getCondition(first.getId()).allowWrite());
		}
		// ids still carries restrictionId, so removeField drops the whole restriction and two
		// remain.
		post("admin", String.format(action, "removeCondition"), ids);
		assertEquals(10, notes.getConditions().size());
		post("admin", String.format(action, "removeField"), ids);
		assertEquals(2, scheme.getRestrictions().size());
	}

	@Test
	public void assignsSchemeToProjectAndShowsItOnTheProjectPage() throws Exception {
		FieldSecurityScheme scheme = manager().createScheme("Project scheme", "");
		String project = "/secure/project/";
		// selectedScheme carries the scheme id; the value -1 posted below clears the project's
		// scheme.
		HttpResponse<String> set = post("admin", project + "SetProjectFieldSecurityScheme.jspa", "projectId=10001&selectedScheme=" + scheme.getId());
		assertEquals(Http.base + project + "ViewProject.jspa?pid=10001", location(set));
		assertTrue(get("admin", project + "ViewProject.jspa?pid=10001").body().contains("Scheme: <b>Project scheme</b>"));
		post("admin", project + "SetProjectFieldSecurityScheme.jspa", "projectId=10001&selectedScheme=-1");
		assertTrue(get("admin", project + "ViewProject.jspa?pid=10001").body().contains("Scheme: <b>None</b>"));
	}

	@Test
	public void setsGreenhopperConditions() throws Exception {
		String action = ADMIN + "ConfigureGreenhopperAccess!%s.jspa";
		// No conditionAllow parameter is sent, so the condition is a deny, and the access check
		// for tester reflects that.
		HttpResponse<String> added = post("admin", String.format(action, "addCondition"), "conditionClass=SingleUserCondition&conditionUserPicker=tester");
		assertEquals(Http.base + String.format(action, "default"), location(added));
		assertFalse(manager().isGreenhopperAllowed(StandInFixture.user("tester")));
		assertTrue(get("admin", String.format(action, "default")).body().contains("<tr><td>Single user <b>tester</b></td><td>deny</td>"));
		String condition = "conditionId=" + manager().getGreenhopperRestriction().getConditions().get(0).getId();
		// Inverting turns the deny into an allow, so tester gains access.
		post("admin", String.format(action, "invertCondition"), condition);
		assertTrue(manager().isGreenhopperAllowed(StandInFixture.user("tester")));
		post("admin", String.format(action, "removeCondition"), condition);
		assertFalse(get("admin", String.format(action, "default")).body().contains("Single user"));
	}

	@Test
	public void changesSettingsAndShowsVersions() throws Exception {
		// dumpToFile is not sent, so its unchecked box reads as false afterwards.
		HttpResponse<String> saved = post("admin", ADMIN + "FieldSecuritySettingsEditor.jspa", "blockUnknownUrls=true&storeUnknownUrls=true&logLevel=ERROR");
		assertEquals(Http.base + ADMIN + "FieldSecuritySettingsEditor!default.jspa", location(saved));
		FieldSecuritySettings settings = ComponentManager.getOSGiComponentInstanceOfType(FieldSecuritySettings.class);
		assertTrue(settings.isBlockUnknownURLs() && settings.isStoreUnknownURLs() && !settings.isDumpToFileEnabled());
		assertEquals("ERROR", settings.getLogLevel());
		String page = get("admin", location(saved).substring(Http.base.length())).body();
		assertTrue(page.contains("name=\"blockUnknownUrls\" value=\"true\" checked") && page.contains("<option selected>ERROR</option>"));
		assertTrue(page.contains("<tr><th>JIRA</th><td>4.4.1 (_4_4)</td></tr>"));

		// Same form with pluginDisabled added; storeUnknownUrls is left out, so it must turn off.
		String disable = "blockUnknownUrls=true&logLevel=ERROR&pluginDisabled=true";
		// Posted as tester, a non-administrator, so it is refused with 401 and the plug-in stays
		// enabled.
		assertEquals(401, post("tester", ADMIN + "FieldSecuritySettingsEditor.jspa", disable).statusCode());
		assertFalse(settings.isDisabled());
		post("admin", ADMIN + "FieldSecuritySettingsEditor.jspa", disable);
		assertTrue(settings.isDisabled() && settings.isBlockUnknownURLs() && !settings.isStoreUnknownURLs());
		// The settings file in the home directory must hold the disabled flag.
		assertTrue(new String(Files.readAllBytes(new File(settings.getHome(), "jfs-settings.xml").toPath())).contains("<disabled>true</disabled>"));
		assertTrue(get("admin", location(saved).substring(Http.base.length())).body().contains("<option selected>true</option></select>"));
		// Sets the flag back to false; nothing else about the settings is asserted after this
		// post.
		post("admin", ADMIN + "FieldSecuritySettingsEditor.jspa", "logLevel=ERROR&pluginDisabled=false");
		assertFalse(settings.isDisabled());
	}

	@Test
	public void showsLicenceStateAndRefusesAPastedLicence() throws Exception {
		String page = get("admin", ADMIN + "JFSLicenseManager!default.jspa").body();
		assertTrue(page.contains("<tr><th>State</th><td>NONE</td></tr>") && page.contains("<td>BX7K-2Q9P-HT4A-J8WM</td>"));
		// Data that is not a licence is refused: the form comes back with an error and the state
		// stays NONE.
		HttpResponse<String> pasted = post("admin", ADMIN + "JFSLicenseManager.jspa", "licenseData=bm90IGEgbGljZW5jZQ");
		assertEquals(200, pasted.statusCode());
		assertTrue(pasted.body().contains("<p class=\"error\">") && pasted.body().contains("<td>NONE</td>"));
		// An empty licenseData gets its own message.
		assertTrue(post("admin", ADMIN + "JFSLicenseManager.jspa", "licenseData=").body().contains("License data is empty"));
	}

	@Test
	public void importExportPageDrivesTheConfigService() throws Exception {
		String page = get("admin", ADMIN + "ImportExportAction!default.jspa").body();
		assertTrue(page.contains("<form method=\"post\" action=\"/rest/jfs/1.0/config/import\" enctype=\"multipart/form-data\">"));
		for (String link : new String[] {"/rest/jfs/1.0/config/export", "/rest/jfs/1.0/config/backups/create", "/rest/jfs/1.0/config/backups/list"}) {
			// A link may sit in single quotes inside a script or in double quotes inside an
			// attribute; either form counts.
			assertTrue(link, page.contains("'" + link) || page.contains("\"" + link + "\""));
			// Each config service endpoint answers 200 to a GET from the admin.
			assertEquals(link, 200, get("admin", link).statusCode());
		}
	}

	@Test
	public void repairsCustomFieldHistory() throws Exception {
		String page = get("admin", ADMIN + "FieldIdUpdate!default.jspa").body();
		// Change item 10000 of DEMO-1 is offered for repair with customfield_10001 preselected as
		// its field.
		assertTrue(page.contains("<td>DEMO-1</td><td>Secret notes</td>"));
		assertTrue(page.contains("name=\"select_10000\">") && page.contains("<option value=\"customfield_10001\" selected>"));
		// update_10000 selects the row and select_10000 gives its new field id; tempMax comes back
		// in the redirect.
		HttpResponse<String> repaired = post("admin", ADMIN + "FieldIdUpdate.jspa", "update_10000=true&select_10000=customfield_10001&tempMax=50");
		assertEquals(Http.base + ADMIN + "FieldIdUpdate!default.jspa?tempMax=50", location(repaired));
		// The ChangeItem row now stores the chosen field id.
		assertEquals("customfield_10001", StandInFixture.jira.findByAnd("ChangeItem", EasyMap.build("id", 10000L)).get(0).getString("fieldid"));
		// Once repaired, the row is no longer offered.
		assertFalse(get("admin", ADMIN + "FieldIdUpdate!default.jspa").body().contains("select_10000"));
	}

	@Test
	public void listsAndDeletesStoredUris() throws Exception {
		UriStorage storage = ComponentManager.getOSGiComponentInstanceOfType(UriStorage.class);
		storage.addUri("/secure/One.jspa");
		// The URI contains markup, so the page's HTML escaping can be checked.
		storage.addUri("/secure/Two.jspa?a=<b>");
		String page = get("admin", ADMIN + "DBUtilityAction!default.jspa").body();
		assertTrue(page.contains("/secure/One.jspa") && page.contains("/secure/Two.jspa?a=&lt;b&gt;"));
		// The uri parameter is URL-encoded; %2F decodes to a slash.
		HttpResponse<String> deleted = post("admin", ADMIN + "DBUtilityAction!delete.jspa", "uri=%2Fsecure%2FOne.jspa");
		assertEquals(Http.base + ADMIN + "DBUtilityAction.jspa", location(deleted));
		assertFalse(storage.getStoredUris().contains("/secure/One.jspa"));
		assertTrue(get("admin", ADMIN + "DBUtilityAction.jspa").body().contains("/secure/Two.jspa"));

		// Two URIs that the configuration maps to processors, and two that it does not.
		String[] mapped = {"/browse/DEMO-1", "/rest/gadget/1.0/piechart/generate"}, unknown = {"/secure/SomeUnknown.jspa", "/plugins/servlet/mystery"};
		for (String uri : mapped) storage.addUri(uri);
		for (String uri : unknown) storage.addUri(uri);
		// validateURIs needs an administrator; tester's 401 leaves the mapped URIs stored.
		assertEquals(401, get("tester", ADMIN + "DBUtilityAction!validateURIs.jspa").statusCode());
		assertTrue(storage.getStoredUris().containsAll(Arrays.asList(mapped)));
		// Validation drops the mapped URIs and keeps the unknown ones, including Two.jspa with its
		// query.
		assertEquals(Http.base + ADMIN + "DBUtilityAction.jspa", location(get("admin", ADMIN + "DBUtilityAction!validateURIs.jspa")));
		File stored = new File(ComponentManager.getOSGiComponentInstanceOfType(FieldSecuritySettings.class).getHome(), "uris.txt");
		// The in-memory list and uris.txt in the home directory must both hold the same remaining
		// set.
		for (Collection<String> uris : Arrays.asList(storage.getStoredUris(), Files.readAllLines(stored.toPath()))) {
			assertEquals(new HashSet<String>(Arrays.asList("/secure/Two.jspa?a=<b>", unknown[0], unknown[1])), new HashSet<String>(uris));
		}
		get("admin", ADMIN + "DBUtilityAction!deleteAllURIs.jspa");
		assertTrue(storage.getStoredUris().isEmpty());
	}

	@Test
	public void showsAdminLinksToAdministratorsOnly() throws Exception {
		String menu = get("admin", "/").body();
		assertTrue(menu.contains("<a href=\"/secure/project/ViewProject.jspa?pid=10000\">Demonstration</a>"));
		String[] pages = {"ViewFieldSecuritySchemes", "ConfigureGreenhopperAccess", "FieldSecuritySettingsEditor", "JFSLicenseManager",
				"ImportExportAction", "FieldIdUpdate", "DBUtilityAction"};
		// Each admin page must be linked from the admin's menu, must open for the admin, and must
		// refuse tester with a Basic authentication challenge.
		for (String page : pages) {
			String link = ADMIN + page + "!default.jspa";
			assertTrue(link, menu.contains("<a href=\"" + link + "\">"));
			assertEquals(link, 200, get("admin", link).statusCode());
			HttpResponse<String> refused = get("tester", link);
			assertEquals(link, 401, refused.statusCode());
			assertEquals("Basic realm=\"JIRA\"", refused.headers().firstValue("WWW-Authenticate").get());
		}
		String testerMenu = get("tester", "/").body();
		// tester's menu contains no /secure/ link at all.
		assertTrue(testerMenu.contains("Logged in as tester") && !testerMenu.contains("/secure/"));
		assertEquals(401, get("tester", "/secure/project/ViewProject.jspa?pid=10000").statusCode());
		// A request with no user is refused as well.
		assertEquals(401, get(null, "/").statusCode());
	}
}
