/*
 * Carries every plugin setting as one JAXB-mapped object, which the settings implementation writes
 * to and reads back from an XML file. A fresh bean has all switches off, log level INFO and empty
 * license text, and the implementation falls back to this whenever the file is missing or
 * unreadable.
 */
package com.evdenor.jira.fieldsecurity;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Level;

@XmlRootElement
public class FieldSecuritySettingsBean {
	private boolean isDisabled = false;
	/**
	 * Marked XmlTransient; in any case the settings implementation sets this flag to false after
	 * it loads settings on plugin enable.
	 */
	@XmlTransient
	private boolean isTemporaryDisabled = false;
	private boolean isBlockUnknownURLs = false;
	private boolean isStoreUnknownURLs = false;
	/**
	 * Level.INFO.toString() yields "INFO", the same name Level.toLevel later turns back into a
	 * level when the setting is applied.
	 */
	private String logLevel = Level.INFO.toString();
	private boolean isDumpToFileEnabled = false;
	/**
	 * An empty string stands for no license; removing the license in the settings implementation
	 * writes this same empty value back.
	 */
	private String licenseRawData = "";
			
	public boolean isBlockUnknownURLs() {
		return isBlockUnknownURLs;
	}

	public void setBlockUnknownURLs(boolean isBlockUnknownURLs) {
		this.isBlockUnknownURLs = isBlockUnknownURLs;
	}

	public boolean isStoreUnknownURLs() {
		return isStoreUnknownURLs;
	}

	public void setStoreUnknownURLs(boolean isStoreUnknownURLs) {
		this.isStoreUnknownURLs = isStoreUnknownURLs;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public boolean isDumpToFileEnabled() {
		return isDumpToFileEnabled;
	}

	public void setDumpToFileEnabled(boolean isDumpToFileEnabled) {
		this.isDumpToFileEnabled = isDumpToFileEnabled;
	}

	public void setLicenseRawData(String licenseRawData) {
		this.licenseRawData = licenseRawData;
	}
	
	public String getLicenseRawData() {
		return this.licenseRawData;
	}
	
	public void setDisabled(boolean isDisabled) {
		this.isDisabled = isDisabled;
	}

	public boolean isDisabled() {
		return this.isDisabled;
	}
	
	public boolean isTemporaryDisabled() {
		return isTemporaryDisabled;
	}

	public void setTemporaryDisabled(boolean isTemporaryDisabled) {
		this.isTemporaryDisabled = isTemporaryDisabled;
	}
}
