/*
 * REST resource under "config" that lets administrators export, import, back up and restore zipped
 * copies of the files in the plugin's home directory. Export and backup zip every file in home
 * except backup archives. Import and restore first write a new backup zip into home, then unpack
 * the uploaded or chosen zip over home and reload settings and scheme data. Backup names are
 * "backup-" plus a 14-digit yyyyMMddHHmmss stamp plus ".zip", and listBackups parses that stamp
 * back into a date. Names taken from the path go through resolveInHome, which answers 404 when the
 * canonical path falls outside home.
 */
package com.evdenor.jira.fieldsecurity.rest;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.rest.NotAuthorisedWebException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.IOUtil;
import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.google.common.collect.Lists;
import com.evdenor.jira.fieldsecurity.FieldSecuritySettings;
import com.evdenor.jira.fieldsecurity.FieldSecuritySettingsImpl;
import com.evdenor.jira.fieldsecurity.persistence.PersistenceManager;
import com.evdenor.jira.fieldsecurity.persistence.PersistenceManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * This is a REST interface to manage FieldSecurity configuration files.
 */
@Path("config")
public class ConfigService {
	/**
	 * Prefix of backup archive names; both filename filters match on it, and listBackups skips it
	 * plus the dash to reach the timestamp.
	 */
	private static final String BACKUP = "backup";
	// one format per thread: SimpleDateFormat can't be shared by concurrent requests
	private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMddHHmmss");
		}
	};

	private static Logger log = Logger.getLogger(ConfigService.class);

	/** Permission manager that we use for making sure we have the right rights */
	private PermissionManager permissionManager = ComponentManager
			.getInstance().getPermissionManager();

	private FieldSecuritySettings settings = ComponentManager
			.getOSGiComponentInstanceOfType(FieldSecuritySettings.class);

	private DateTimeFormatterFactory dtf = ComponentManager
			.getComponentInstanceOfType(DateTimeFormatterFactory.class);

	@Path("export")
	@GET
	@WebSudoRequired
	@Produces("application/zip")
	public Response exportConfig() throws IOException {
		ensureUserIsAdministrator();

		// Gives "jfs-config-" plus the 14-digit timestamp plus ".zip".
		String fileName = makeFileName("jfs-config");

		// The zip is produced while the response body is sent, after this method returns, so it is
		// never stored in home.
		return Response
				.ok(new StreamingOutput() {
					@Override
					public void write(OutputStream output) throws IOException,
							WebApplicationException {
						writeZippedFiles(output);
					}
				})
				.header("Content-Disposition",
						"attachment; filename=\"" + fileName + "\"").build();
	}

	@Path("import")
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_HTML)
	public Response importConfig(@MultipartFormParam("file") FilePart file)
			throws IOException {
		ensureUserIsAdministrator();

		// Taken before unzipping so the state before the import can be restored; its path is
		// returned to the client.
		File backup = makeBackup();
		unzipFromStream(file.getInputStream());
		reloadAll();

		try {
			JSONObject resp = new JSONObject().put("backup_filename",
					backup.getAbsolutePath());
			return Response
					.ok("<textarea>" + resp.toString(1) + "</textarea>")
					.build();
		} catch (JSONException e) {
			// The import has already happened by this point; only the reply body is lost.
			log.error(e);
			return Response.ok().build();
		}
	}

	@Path("backups/create")
	@GET
	@WebSudoRequired
	@Produces(MediaType.APPLICATION_JSON)
	public Response createBackup() throws IOException {
		ensureUserIsAdministrator();

		File backup = makeBackup();

		try {
			JSONObject resp = new JSONObject().put("backup_filename",
					backup.getAbsolutePath());
			return Response.ok(resp.toString(1)).build();
		} catch (JSONException e) {
			log.error(e);
			return Response.ok().build();
		}
	}

	@Path("backups/list")
	@GET
	@WebSudoRequired
	@Produces(MediaType.APPLICATION_JSON)
	public Response listBackups() throws JSONException {
		ensureUserIsAdministrator();

		ArrayList<File> files = Lists.newArrayList(settings.getHome().listFiles(
				new OnlyBackupsFilenameFilter()));
		// The names share the prefix and a fixed-width timestamp, so name order is time order, and
		// reversing puts the newest first.
		Collections.sort(files);
		Collections.reverse(files);
		JSONArray fileObjs = new JSONArray();

		for (File file : files) {
			JSONObject fObj = new JSONObject();
			String name = file.getName();
			fObj.put("name", name);
			// Parsing starts at index 7, just past "backup-". The 14 pattern digits are read and
			// the trailing ".zip" is ignored.
			Date date = SIMPLE_DATE_FORMAT.get().parse(name, new ParsePosition(
					BACKUP.length() + 1));
			fObj.put("formattedDate", dtf.formatter().forLoggedInUser().format(date));
			fileObjs.put(fObj);
		}

		return Response.ok(new JSONObject().put("backups", fileObjs).toString())
				.build();
	}

	@Path("backups/download/{filename}")
	@GET
	@WebSudoRequired
	@Produces("application/zip")
	public Response downloadBackup(@PathParam("filename") final String fileName) {
		ensureUserIsAdministrator();

		final File backupFile;
		try {
			// The IOException from canonicalizing is wrapped because this method does not declare
			// it.
			backupFile = resolveInHome(fileName);
		} catch (IOException e) {
			throw new WebApplicationException(e);
		}

		return Response
				.ok(new StreamingOutput() {
					@Override
					public void write(OutputStream output) throws IOException,
							WebApplicationException {
						FileUtils.copyFile(backupFile, output); // closes the file, not the output
					}
				})
				.header("Content-Disposition",
						"attachment; filename=\"" + fileName + "\"").build();
	}

	@Path("backups/restore/{filename}")
	@POST
	@WebSudoRequired
	@Produces(MediaType.APPLICATION_JSON)
	public Response restoreBackup(@PathParam("filename") String fileName)
			throws IOException {
		ensureUserIsAdministrator();

		// The name is resolved before the backup is made, so a rejected name fails before anything
		// is written.
		File source = resolveInHome(fileName);
		File backup = makeBackup();
		// unzipFromStream closes its ZipInputStream, which also closes this FileInputStream.
		unzipFromStream(new FileInputStream(source));
		reloadAll();

		try {
			JSONObject resp = new JSONObject().put("backup_filename",
					backup.getAbsolutePath());
			return Response.ok(resp.toString(1)).build();
		} catch (JSONException e) {
			log.error(e);
			return Response.ok().build();
		}
	}

	@Path("backups/delete/{filename}")
	@POST
	@WebSudoRequired
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteBackup(@PathParam("filename") String fileName)
			throws IOException {
		ensureUserIsAdministrator();
		// The boolean result of delete is ignored, so the reply is 200 whether or not a file was
		// removed.
		resolveInHome(fileName).delete();
		return Response.ok().build();
	}

	private File resolveInHome(String fileName) throws IOException {
		File home = settings.getHome();
		File target = new File(home, fileName);
		// The trailing separator stops a sibling folder such as "home2" from passing as inside
		// "home", and it also rejects home itself, for example an empty name.
		String homePath = home.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(homePath)) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return target;
	}

	private void reloadAll() {
		((FieldSecuritySettingsImpl) settings).loadSettings();
		PersistenceManager pm = ComponentManager
				.getOSGiComponentInstanceOfType(PersistenceManager.class);
		((PersistenceManagerImpl) pm).init(true);
	}

	private User ensureUserIsAdministrator() {
		JiraAuthenticationContext authCtx = ComponentManager.getInstance()
				.getJiraAuthenticationContext();
		User currentUser = authCtx.getLoggedInUser();
		if (!permissionManager
				.hasPermission(Permissions.ADMINISTER, currentUser)) {
			// Throwing means each endpoint stops at its first line for non-administrators.
			throw new NotAuthorisedWebException();
		}
		return currentUser;
	}

	private String makeFileName(String prefix) {
		return prefix + "-" + SIMPLE_DATE_FORMAT.get().format(new Date()) + ".zip";
	}

	private File makeBackup() throws FileNotFoundException, IOException {
		File file = new File(settings.getHome(), makeFileName(BACKUP));
		// writeZippedFiles closes the zip, and with it this file stream. The new file is itself a
		// backup name, so the filter keeps it out of its own archive.
		writeZippedFiles(new FileOutputStream(file));
		return file;
	}

	private void writeZippedFiles(OutputStream output)
			throws FileNotFoundException, IOException {
		ZipOutputStream zip = new ZipOutputStream(output);

		// Lists only the top level of home, skipping names that match the backup pattern.
		for (File file : settings.getHome().listFiles(
				new NoBackupsFilenameFilter())) {
			zip.putNextEntry(new ZipEntry(file.getName()));
			FileUtils.copyFile(file, zip); // closes the file, not the zip
		}

		// Closing writes the zip's central directory and closes the underlying stream, which for
		// export is the response body.
		zip.close();
	}

	private void unzipFromStream(InputStream inputStream) throws IOException,
			FileNotFoundException {
		ZipEntry entry;
		ZipInputStream zip = new ZipInputStream(inputStream);
		String homePath = settings.getHome().getCanonicalPath() + File.separator;
		try {
			while ((entry = zip.getNextEntry()) != null) {
				// The entry name becomes a path relative to home; files of the same name are
				// overwritten.
				File target = new File(settings.getHome(), entry.getName());
				// skip entries that would end up outside the home directory
				if (!target.getCanonicalPath().startsWith(homePath)) {
					continue;
				}
				FileOutputStream output = new FileOutputStream(target);
				try {
					// The ZipInputStream reports end of stream at the end of the current entry, so
					// the copy stops there and the loop moves to the next entry.
					IOUtil.copy(zip, output);
				} finally {
					output.close();
				}
			}
		} finally {
			zip.close();
		}
	}

	private final class NoBackupsFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// matches must cover the whole name, so any name that starts with "backup" and ends
			// with "zip" counts as a backup. For example, "data2.xml" and "uris.txt" are kept.
			return !name.matches(BACKUP + ".*zip");
		}
	}

	private final class OnlyBackupsFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return name.matches(BACKUP + ".*zip");
		}
	}
}
