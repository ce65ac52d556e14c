/*
 * Keeps the plugin settings in one static bean shared by every instance and stores it as
 * jfs-settings.xml in a jfs folder under the JIRA home. Once Spring has built it, it registers for
 * plugin events. When this plugin's own enable event arrives, it unregisters, loads the file or
 * writes defaults, applies the stored log level to the plugin's logger and clears the
 * temporary-disable flag. Most setters save the whole bean at once. Reads and the temporary flag
 * touch memory only.
 */
package com.evdenor.jira.fieldsecurity;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import java.io.File;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class FieldSecuritySettingsImpl 
implements FieldSecuritySettings, InitializingBean {
	
	private static Logger log = Logger.getLogger(FieldSecuritySettingsImpl.class);
	/**
	 * Static, so every instance sees the same settings; until loadSettings runs, getSettingsBean
	 * hands out a default bean.
	 */
	private static FieldSecuritySettingsBean settingsBean = null;
	
	protected File jfsHome;
	private EventPublisher eventPublisher;

	
	public FieldSecuritySettingsImpl(
			JiraHome jiraHome, EventPublisher eventPublisher,
			ApplicationProperties appProps) {
		// Only the path is built here; getHome creates the folder on first use.
		jfsHome = new File(jiraHome.getHome(), "jfs");
		this.eventPublisher = eventPublisher;
	}
	
	@Override
	public File getHome() {
		// mkdirs also creates any missing parent folders.
		if (!jfsHome.isDirectory()) {
			log.debug("Making JFS home directory");
			jfsHome.mkdirs();
		}
		return jfsHome;
	}
	
	@Override
	public boolean isDisabled() {
		if (null == getSettingsBean()) {
			return true;
		}
		// Either flag is enough to report disabled, so a temporary disable overrides a stored
		// false.
		if (isTemporaryDisabled()) {
			return true;
		}
		return getSettingsBean().isDisabled();
	}
	
	@Override
	public void setDisabled(boolean disabled) {
		if (null == getSettingsBean()) {
			return;
		}
		getSettingsBean().setDisabled(disabled);
		saveSettings();
	}
	
	@Override
	public boolean isTemporaryDisabled() {
		return getSettingsBean().isTemporaryDisabled();
	}
	
	@Override
	public void setTemporaryDisabled(boolean isTemporaryDisabled) {
		getSettingsBean().setTemporaryDisabled(isTemporaryDisabled);
	}
	
	@Override
	public boolean isBlockUnknownURLs() {
		return getSettingsBean().isBlockUnknownURLs();
	}

	@Override
	public boolean isStoreUnknownURLs() {
		return getSettingsBean().isStoreUnknownURLs();
	}

	@Override
	public String getLogLevel() {
		return getSettingsBean().getLogLevel();
	}
	

	@Override
	public void setStoreUnknownURLs(boolean storeUnknownURLs) {
		getSettingsBean().setStoreUnknownURLs(storeUnknownURLs);
		saveSettings();
	}

	@Override
	public void setBlockUnknownURLs(boolean blockUnknownURLs) {
		getSettingsBean().setBlockUnknownURLs(blockUnknownURLs);
		saveSettings();
	}

	@Override
	public void setLogLevel(String logLevel) {
		getSettingsBean().setLogLevel(logLevel);
		// Level.toLevel matches names case-insensitively and falls back to DEBUG for unknown text.
		// For example, "warn" gives WARN and "verbose" gives DEBUG, while the raw string is stored
		// as given.
		Logger.getLogger("com.evdenor.jira.fieldsecurity").setLevel(Level.toLevel(logLevel));
		saveSettings();
	}
	
	@Override
	public String getLicenseRawData() {
		return getSettingsBean().getLicenseRawData();
	}

	@Override
	public void removeLicenseRawData() {
		getSettingsBean().setLicenseRawData("");
		saveSettings();
	}
	
	@Override
	public void setLicenseRawData(String data) {
		getSettingsBean().setLicenseRawData(data);
		saveSettings();
	}

	@Override
	public boolean isDumpToFileEnabled() {
		return getSettingsBean().isDumpToFileEnabled();
	}

	@Override
	public void setDumpToFileEnabled(boolean enable) {
		getSettingsBean().setDumpToFileEnabled(enable);
		saveSettings();
	}
	
	/**
	 * Overwrites the whole file with the current bean. JAXB errors are only logged, so a setter's
	 * in-memory change stays in effect even if the save fails.
	 */
	protected void saveSettings() {
		try {
			Marshaller m = JaxbUtils.createMarshaller(FieldSecuritySettingsBean.class);
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			m.marshal(getSettingsBean(), new File(getHome(), "jfs-settings.xml"));
		} catch(JAXBException e) {
			log.error("Can't save JFS settings: " + e.getMessage(), e);
		}
	}
	
	public void loadSettings() {
		File f = new File(getHome(), "jfs-settings.xml");
		FieldSecuritySettingsBean bean;
		// A missing file and an unreadable one both end with a default bean saved over the file,
		// so the next load reads valid XML.
		if (f.exists()) {
			try {
				Unmarshaller um = JaxbUtils.createUnmarshaller(FieldSecuritySettingsBean.class);
				bean = (FieldSecuritySettingsBean) um.unmarshal(f);
				setSettingsBean(bean);
			} catch (Exception e) {
				log.error("Could not load settings (using defaults): " + e.getMessage(), e);
				setSettingsBean(new FieldSecuritySettingsBean());
				saveSettings();
			}
		} else {
			setSettingsBean(new FieldSecuritySettingsBean());
			saveSettings();
		}
	}

	/**
	 * Registration here is what lets onEvent receive plugin events at all.
	 */
	public void afterPropertiesSet() throws Exception {
		eventPublisher.register(this);
	}

	@EventListener
	public void onEvent(PluginEnabledEvent event) {
		// filter of plugin key, to trigger only on this plugin's event
		if (!event.getPlugin().getKey().equals("com.evdenor.jira.jfs")) {
			return;
		}
		// Unregistering first means no later plugin event reaches this instance, so loading
		// happens once per registration.
		eventPublisher.unregister(this);
		loadSettings();
		Logger.getLogger("com.evdenor.jira.fieldsecurity").setLevel(Level.toLevel(getLogLevel()));		
		// Clearing the temporary flag after loading leaves isDisabled depending only on the stored
		// flag.
		setTemporaryDisabled(false);
	}

	/**
	 * Never returns null: a default bean is created and stored on first access.
	 */
	protected static FieldSecuritySettingsBean getSettingsBean() {
		if (null == settingsBean) {
			setSettingsBean(new FieldSecuritySettingsBean());
		}
		return settingsBean;
	}

	protected static void setSettingsBean(FieldSecuritySettingsBean settingsBean) {
		FieldSecuritySettingsImpl.settingsBean = settingsBean;
	}

}
