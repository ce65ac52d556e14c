/*
 * Exercises FieldSecuritySettingsImpl and PersistenceManagerImpl against files in the jfs folder
 * of the JIRA home. A setter call is enough for the settings file to hold the new value, and
 * loadSettings rereads it. When the file is not XML, loadSettings falls back to defaults and
 * rewrites the file. Schemes go to data2.xml and are reread by init(true). A legacy data.xml is
 * imported with its ids and project link, and an unparsable data2.xml is copied aside before
 * starting empty. The tests share one started plug-in and see the state earlier tests left.
 */
package com.evdenor.jira.fieldsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.ComponentManager;
import com.evdenor.jira.fieldsecurity.persistence.PersistenceManager;
import com.evdenor.jira.fieldsecurity.persistence.PersistenceManagerImpl;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;
import com.evdenor.jira.fieldsecurity.scheme.condition.Condition;
import com.evdenor.jira.fieldsecurity.scheme.condition.GroupCondition;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

/** Settings in jfs/jfs-settings.xml, schemes in jfs/data2.xml (with the legacy data.xml import). */
public class SettingsAndStorageTest {
	/**
	 * Cast to the implementation types for loadSettings and init, which the tests call directly.
	 */
	private static FieldSecuritySettingsImpl settings;
	private static PersistenceManagerImpl storage;

	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start();
		settings = (FieldSecuritySettingsImpl) ComponentManager.getOSGiComponentInstanceOfType(FieldSecuritySettings.class);
		storage = (PersistenceManagerImpl) ComponentManager.getOSGiComponentInstanceOfType(PersistenceManager.class);
	}

	private static File jfsFile(String name) {
		return new File(new File(StandInFixture.jira.getHome(), "jfs"), name);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void settingsAreSavedLoadedAndTheLogLevelApplied() throws Exception {
		settings.setBlockUnknownURLs(true);
		settings.setLogLevel("DEBUG");
		// Read straight from disk, so the assertion proves the setter alone saved the file.
		String saved = new String(Files.readAllBytes(jfsFile("jfs-settings.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved.contains("<blockUnknownURLs>true</blockUnknownURLs>"));
		// setLogLevel also sets the log4j level of the plug-in's package logger.
		assertEquals(Level.DEBUG, Logger.getLogger("com.evdenor.jira.fieldsecurity").getLevel());

		// Edits the file outside the settings object and reloads: the changed flag is picked up
		// and the saved log level kept.
		write(jfsFile("jfs-settings.xml"), saved.replace("<storeUnknownURLs>false", "<storeUnknownURLs>true"));
		settings.loadSettings();
		assertTrue(settings.isStoreUnknownURLs());
		assertEquals("DEBUG", settings.getLogLevel());

		// An unparsable file gives the defaults, and the defaults are written back, as the last
		// assertion reads the file again.
		write(jfsFile("jfs-settings.xml"), "not xml");
		settings.loadSettings();
		assertFalse("a corrupt file gives the defaults", settings.isBlockUnknownURLs());
		assertTrue(new String(Files.readAllBytes(jfsFile("jfs-settings.xml").toPath())).contains("<blockUnknownURLs>false"));
	}

	@Test
	public void schemesArePersistedAndReadBack() {
		FieldSecurityScheme scheme = StandInFixture.manager().createScheme("Stored", "kept in data2.xml");
		// A group condition with allow false on customfield_10001 goes at the head of the
		// restriction, and the scheme is put on project 10001. The read-back then covers scheme,
		// restriction, condition and project link.
		FieldSecurityRestriction restriction = scheme.createRestriction(new FieldInfo("customfield_10001"));
		Condition condition = GroupCondition.createInstance(restriction, "managers");
		condition.setAllow(false);
		restriction.addConditionToHead(condition);
		StandInFixture.manager().setSchemeForProject(StandInFixture.jira.getProjectObj(10001L), scheme);

		// init(true) loads the schemes again from data2.xml before the checks.
		storage.init(true);

		FieldSecurityScheme read = StandInFixture.manager().getSchemeForProject(StandInFixture.jira.getProjectObj(10001L));
		assertEquals("Stored", read.getName());
		assertEquals("kept in data2.xml", read.getDescription());
		FieldSecurityRestriction readRestriction = read.getRestrictions().get(0);
		assertEquals("customfield_10001", readRestriction.getField().getFieldId());
		Condition first = readRestriction.getConditions().get(0);
		assertTrue(first instanceof GroupCondition);
		assertFalse(first.allow());
		// describe renders the group name inside bold markup.
		assertEquals("User is a member of group <b>managers</b>", first.describe());
	}

	@Test
	public void legacyDataIsImportedOnce() throws Exception {
		// The legacy format links nodes by id through ref children. Scheme 7 holds restriction 8,
		// which holds condition 9, and the project node for 10000 points at scheme 7.
		write(jfsFile("data.xml"), "<data>"
				+ "<node type='scheme' id='7' name='Legacy' description='from data.xml'><ref>8</ref></node>"
				+ "<node type='restriction' id='8' customField='customfield_10000'><ref>9</ref></node>"
				+ "<node type='condition' id='9' allow='false' group='developers'"
				+ " conditionClass='com.evdenor.jira.fieldsecurity.scheme.condition.GroupCondition'/>"
				+ "<node type='project' projectId='10000'><ref>7</ref></node></data>");
		storage.init(true);
		FieldSecurityScheme legacy = StandInFixture.manager().getScheme(7);
		assertEquals("Legacy", legacy.getName());
		assertEquals(legacy.getId(), StandInFixture.manager().getSchemeForProject(StandInFixture.jira.getProjectObj(10000L)).getId());
		// The imported scheme now governs DEMO-1 and yields one hidden field for tester.
		assertEquals(1, StandInFixture.manager().getHiddenFields(StandInFixture.user("tester"), StandInFixture.jira.getIssueObject("DEMO-1")).size());
		// Ids continue past the highest imported id, 9, so a new scheme cannot reuse 7, 8 or 9.
		assertTrue("new ids go past the imported ones", StandInFixture.manager().createScheme("After", "").getId() > 9);

		// After deleting and reloading, scheme 7 stays gone although data.xml is still on disk, so
		// the import runs only once.
		legacy.delete();
		storage.init(true);
		assertEquals(null, StandInFixture.manager().getScheme(7));
	}

	@Test
	public void aCorruptSchemesFileIsBackedUp() throws Exception {
		// data.xml is removed so the legacy import cannot refill the scheme list this test expects
		// to be empty.
		jfsFile("data.xml").delete();
		write(jfsFile("data2.xml"), "<rootBean><schemes>");
		storage.init(true);
		assertTrue(StandInFixture.manager().getSchemes().isEmpty());
		// Copies of the broken file are looked for as data2_ plus six digits; at least one must
		// hold the exact broken text.
		File[] backups = jfsFile("").listFiles((dir, name) -> name.matches("data2_[0-9]{6}\\.xml"));
		boolean kept = false;
		for (File backup : backups) {
			kept |= new String(Files.readAllBytes(backup.toPath())).equals("<rootBean><schemes>");
		}
		assertTrue(kept);
	}
}
