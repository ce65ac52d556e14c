/*
 * Declares the getters and setters through which other code reads and changes the plugin's stored
 * settings. It also exposes the home directory under which settings and dump files are kept.
 */
package com.evdenor.jira.fieldsecurity;

import java.io.File;

public interface FieldSecuritySettings {
	boolean isBlockUnknownURLs();

	void setBlockUnknownURLs(boolean isBlockUnknownURLs);

	boolean isStoreUnknownURLs();

	void setStoreUnknownURLs(boolean isStoreUnknownURLs);

	String getLogLevel();

	void setLogLevel(String logLevel);

	boolean isDisabled();

	void setDisabled(boolean disable);

	/**
	 * The temporary flag sits beside the stored disabled flag; the implementation keeps it in
	 * memory only.
	 */
	boolean isTemporaryDisabled();
	void setTemporaryDisabled(boolean isTemporaryDisabled);
	
	boolean isDumpToFileEnabled();

	void setDumpToFileEnabled(boolean enable);
	
	File getHome();

	String getLicenseRawData();

	void setLicenseRawData(String data);

	void removeLicenseRawData();
}
