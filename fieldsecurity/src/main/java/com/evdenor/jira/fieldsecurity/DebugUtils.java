/*
 * Writes raw request bodies and response text to timestamped files in a tmp folder under the
 * settings home. This happens only when debug logging is on and the stored dump-to-file switch is
 * set. Both dump methods check isDumpEnabled first and take a file from getTmpFile. They log any
 * failure rather than throw it, so the caller's request handling carries on.
 */
package com.evdenor.jira.fieldsecurity;

import com.atlassian.jira.ComponentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class DebugUtils {

	static Logger log = Logger.getLogger(DebugUtils.class);

	public static void dumpRequestContentToFile(
			HttpServletRequest request, boolean beforeProcessing) {

		// skip if debug disabled 
		if (!isDumpEnabled()) {
			return;
		}

		try {
			File tmp = getTmpFile("request", beforeProcessing);

			FileOutputStream fso = new FileOutputStream(tmp);
			try {
				// The body is copied straight from the request's input stream, so whatever this
				// reads is no longer available from that stream afterwards.
				InputStream stream = request.getInputStream();

				byte[] buff = new byte[2000];
				int count = 0;
				// read returns -1 at end of stream, which ends the loop; each pass writes only the
				// count actually filled.
				while((count = stream.read(buff)) > 0) {
					fso.write(buff, 0, count);
				}

				fso.flush();
			} finally {
				fso.close();
			}
		} catch(Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	public static void dumpResponseContentToFile(
			String content, boolean beforeProcessing) {

		// skip if debug disabled 
		if (!isDumpEnabled()) {
			return;
		}

		try {
			log.trace("dumping response; beforeProcessing is " +
					beforeProcessing);
			File tmp = getTmpFile("response", beforeProcessing);
			FileOutputStream fso = new FileOutputStream(tmp);
			try {
				// getBytes without a charset encodes with the platform default.
				fso.write(content.getBytes());
				fso.flush();
			} finally {
				fso.close();
			}
		} catch(Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	private static File getTmpFile(String prefix, boolean beforeProcessing) {
		FieldSecuritySettings fss = ComponentManager
				.getOSGiComponentInstanceOfType(FieldSecuritySettings.class);

		File tmpDir = new File(fss.getHome(), "tmp");
		// mkdir creates only the tmp folder itself, so the settings home must already exist.
		if (!tmpDir.exists()) { 
			tmpDir.mkdir();
		}
		// The name joins prefix, current millis and the flag, e.g. "request-123456-false.dmp", so
		// before and after dumps of one call are told apart.
		File tmp = new File(tmpDir, prefix + "-" + System.currentTimeMillis() +
				"-" + beforeProcessing + ".dmp");
		log.trace("file name is " + tmp.getName());
		return tmp;
	}

	/**
	 * Dumping to file is enabled when JFS settings is on AND log level
	 * is Debug or less 
	 */
	private static boolean isDumpEnabled() {
		// The log level is checked first so the settings component is not looked up at all while
		// debug logging is off.
		if (!log.isDebugEnabled()) {
			return false;
		}
		FieldSecuritySettings jfsSettings = ComponentManager
			.getOSGiComponentInstanceOfType(FieldSecuritySettings.class);
		return jfsSettings.isDumpToFileEnabled();
	}
}
