/*
 * Drives the plug-in's REST resources over HTTP through the Http helper, whose calls take the
 * acting user name, a path and an optional body. The config tests export the JFS home as a zip and
 * re-import it through a multipart upload. They create, list, download, restore and delete backup
 * zips, and check that GET changes nothing, that names escaping the home give 404, and that
 * non-administrators and anonymous callers get 401. The last test asks for the hidden fields of
 * DEMO-1 per user with the hiding scheme in place.
 */
package com.evdenor.jira.fieldsecurity;

import static com.evdenor.jira.fieldsecurity.Http.get;
import static com.evdenor.jira.fieldsecurity.Http.post;
import static com.evdenor.jira.fieldsecurity.Http.send;
import static com.evdenor.jira.fieldsecurity.StandInFixture.manager;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.ComponentManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The REST resources as the host serves them through Jersey. */
public class RestServicesTest {
	/**
	 * Common prefix of the configuration resources; export, import and the backups sub-paths are
	 * appended to it.
	 */
	private static final String CONFIG = "/rest/jfs/1.0/config/";

	@BeforeClass
	public static void start() throws Exception {
		Http.start();
	}

	private static FieldSecuritySettings settings() {
		return ComponentManager.getOSGiComponentInstanceOfType(FieldSecuritySettings.class);
	}

	private static boolean hasScheme(String name) {
		return manager().getSchemes().stream().anyMatch(scheme -> scheme.getName().equals(name));
	}

	/**
	 * Exports as admin and asserts success, so later steps never work on an error body.
	 */
	private static byte[] export() throws Exception {
		HttpResponse<byte[]> export = send("admin", CONFIG + "export", null, null, BodyHandlers.ofByteArray());
		assertEquals(200, export.statusCode());
		return export.body();
	}

	private static HttpResponse<String> upload(String user, byte[] zip) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Hand-built multipart body with a single part named file. The boundary must match the one
		// given in the Content-Type passed to send, and the CRLF line ends are part of the
		// multipart format.
		body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"jfs.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(zip);
		body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.US_ASCII));
		return send(user, CONFIG + "import", "multipart/form-data; boundary=b0undary", body.toByteArray(), BodyHandlers.ofString());
	}

	@Test
	public void exportsTheJfsHomeFilesWithoutBackups() throws Exception {
		get("admin", CONFIG + "backups/create");
		HttpResponse<byte[]> export = send("admin", CONFIG + "export", null, null, BodyHandlers.ofByteArray());
		assertEquals("application/zip", export.headers().firstValue("Content-Type").get());
		assertTrue(export.headers().firstValue("Content-Disposition").get().matches("attachment; filename=\"jfs-config-[0-9]{14}\\.zip\""));
		Set<String> entries = new TreeSet<String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export.body()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				entries.add(entry.getName());
			}
		}
		Set<String> files = new TreeSet<String>();
		for (String name : settings().getHome().list()) {
			// Names matching backup.*zip are dropped, leaving exactly what the export should
			// contain.
			if (!name.matches("backup.*zip")) {
				files.add(name);
			}
		}
		assertTrue(entries.contains("data2.xml") && entries.contains("jfs-settings.xml"));
		// Equality, not containment: the export must hold every non-backup home file and nothing
		// more.
		assertEquals(files, entries);
	}

	@Test
	public void importReplacesSettingsAndSchemesAndAnswersTheBackup() throws Exception {
		// The state is changed after the export (scheme deleted, unknown-URL flag flipped), so the
		// checks after the import show it brings both back.
		FieldSecurityScheme scheme = manager().createScheme("Exported", "");
		boolean stored = settings().isStoreUnknownURLs();
		byte[] zip = export();
		scheme.delete();
		settings().setStoreUnknownURLs(!stored);

		HttpResponse<String> imported = upload("admin", zip);
		assertEquals(200, imported.statusCode());
		// The answer may come wrapped in textarea tags, which are stripped before parsing; it
		// names a backup file that must lie in the home.
		String backup = new JSONObject(imported.body().replaceAll("</?textarea>", "")).getString("backup_filename");
		assertEquals(settings().getHome(), new File(backup).getParentFile());
		assertTrue(new File(backup).getName().matches("backup-[0-9]{14}\\.zip") && new File(backup).isFile());
		assertTrue(hasScheme("Exported"));
		assertEquals(stored, settings().isStoreUnknownURLs());
	}

	@Test
	public void createsListsDownloadsRestoresAndDeletesBackups() throws Exception {
		File created = new File(new JSONObject(get("admin", CONFIG + "backups/create").body()).getString("backup_filename"));
		assertTrue(created.isFile());
		FieldSecurityScheme scheme = manager().createScheme("Backed up", "");
		byte[] zip = export();
		// A copy of the current export, which still holds the "Backed up" scheme, written under a
		// backup name with an old stamp so it sorts as the oldest entry.
		Files.write(new File(settings().getHome(), "backup-20000101000000.zip").toPath(), zip);
		scheme.delete();

		JSONArray backups = new JSONObject(get("admin", CONFIG + "backups/list").body()).getJSONArray("backups");
		// The list is expected newest first, so its last entry is the oldest backup.
		JSONObject oldest = backups.getJSONObject(backups.length() - 1);
		assertEquals("backup-20000101000000.zip", oldest.getString("name"));
		// The shown date is derived from the stamp in the file name, since the file itself was
		// written moments ago.
		assertEquals("01/Jan/00 12:00 AM", oldest.getString("formattedDate"));
		assertTrue(backups.toString().contains("\"" + created.getName() + "\""));

		HttpResponse<byte[]> download = send("admin", CONFIG + "backups/download/backup-20000101000000.zip", null, null, BodyHandlers.ofByteArray());
		assertArrayEquals(zip, download.body());
		// restore and delete change the configuration: a link followed (GET) does neither
		for (String command : new String[] {"restore", "delete"}) {
			assertEquals(command, 405, get("admin", CONFIG + "backups/" + command + "/backup-20000101000000.zip").statusCode());
		}
		assertFalse(hasScheme("Backed up"));
		// Restoring also answers a backup file name, which must exist, and brings back the scheme
		// saved in the zip.
		HttpResponse<String> restored = post("admin", CONFIG + "backups/restore/backup-20000101000000.zip", "");
		assertTrue(new File(new JSONObject(restored.body()).getString("backup_filename")).isFile());
		assertTrue(hasScheme("Backed up"));

		assertEquals(200, post("admin", CONFIG + "backups/delete/backup-20000101000000.zip", "").statusCode());
		assertFalse(get("admin", CONFIG + "backups/list").body().contains("backup-20000101000000.zip"));
	}

	@Test
	public void refusesNamesOutsideTheJfsHomeAndNonAdministrators() throws Exception {
		// A real file one level above the home, addressed through an encoded ../ so the segment
		// reaches the resource unchanged.
		File outside = new File(settings().getHome().getParentFile(), "outside.zip");
		Files.write(outside.toPath(), export());
		assertEquals(404, get("admin", CONFIG + "backups/download/..%2Foutside.zip").statusCode());
		for (String command : new String[] {"restore", "delete"}) {
			assertEquals(command, 404, post("admin", CONFIG + "backups/" + command + "/..%2Foutside.zip", "").statusCode());
		}
		// The outside file still exists, so neither restore nor delete acted on it.
		assertTrue(outside.isFile());
		// null sends the requests with no user; both a logged-in non-administrator and no user
		// must get 401.
		for (String user : new String[] {"tester", null}) {
			for (String resource : new String[] {"export", "backups/create", "backups/list"}) {
				assertEquals(resource, 401, get(user, CONFIG + resource).statusCode());
			}
			assertEquals(401, post(user, CONFIG + "backups/delete/x.zip", "").statusCode());
			// The upload body is a valid admin export, so only the caller differs from a
			// successful import.
			assertEquals(401, upload(user, export()).statusCode());
		}
	}

	@Test
	public void answersHiddenFieldsOfAnIssueForAUser() throws Exception {
		StandInFixture.hidingScheme();
		JSONArray fields = new JSONObject(get("admin", "/rest/jfs/1.0/fields/DEMO-1/hidden?user=tester").body()).getJSONArray("fields");
		Set<String> hidden = new TreeSet<String>();
		for (int i = 0; i < fields.length(); i++) {
			hidden.add(fields.getJSONObject(i).getString("fieldId"));
		}
		// Read-only customfield_10000 is not listed; only the three hidden fields are.
		assertEquals(new TreeSet<String>(Set.of("assignee", "customfield_10001", "timetracking")), hidden);
		assertTrue(fields.toString().contains("\"name\":\"Secret notes\""));
		// For a user with no condition the answer is this exact empty-array text.
		assertEquals("{\"fields\": []}", get("admin", "/rest/jfs/1.0/fields/DEMO-1/hidden?user=boss").body());
		// tester asking gets 403 here, unlike the 401 the config resources give the same user.
		assertEquals(403, get("tester", "/rest/jfs/1.0/fields/DEMO-1/hidden?user=tester").statusCode());
		// An unknown issue key and an unknown user name both give 404.
		assertEquals(404, get("admin", "/rest/jfs/1.0/fields/NOPE-1/hidden?user=tester").statusCode());
		assertEquals(404, get("admin", "/rest/jfs/1.0/fields/DEMO-1/hidden?user=nobody").statusCode());
	}
}
