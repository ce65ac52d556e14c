/*
 * Keeps all scheme data as one RootBean in a static field that every instance shares, loaded
 * lazily from data2.xml in the settings home and written back in full after each change. The first
 * getRootBean call runs init, which loads data2.xml, imports the legacy data.xml once, then
 * persists the result. Condition, restriction and scheme beans get ids from getNextId, which
 * raises the stored maximum id and persists before the id is used. Persisting and id allocation
 * lock on the class object, while init locks on the instance.
 */
package com.evdenor.jira.fieldsecurity.persistence;

import com.atlassian.core.util.FileUtils;
import com.evdenor.jira.fieldsecurity.FieldSecuritySettings;
import com.evdenor.jira.fieldsecurity.JaxbUtils;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.RestrictionBean;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.RootBean;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.SchemeBean;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

public class PersistenceManagerImpl implements PersistenceManager {

	static Logger log = Logger.getLogger(PersistenceManagerImpl.class);

	private static final String LEGACY_FILENAME = "data.xml";
	private static final String FILENAME = "data2.xml";
	private static final String BACKUP_FILENAME_TEMPLATE = "data2_%06d.xml";

	/**
	 * Null until init runs. init(true) replaces it, and loadLegacy can swap in a whole new bean.
	 */
	private static RootBean rootBean = null;

	private FieldSecuritySettings jfsSettings = null;

	public PersistenceManagerImpl(FieldSecuritySettings jfsSettings) {
		this.jfsSettings = jfsSettings;
	}

	/**
	 * Writes all data into data2.xml with formatting
	 */
	@Override
	public void persist() {
		log.debug("persisting changes");

		synchronized (PersistenceManagerImpl.class) {

			// backup if the option is set
			try {
				// Backups are only made when this system property parses as true, ignoring case.
				// In that case the file on disk is copied to a numbered backup before it is
				// overwritten.
				boolean keepData = Boolean.parseBoolean(System.getProperty("quis.jfs.keepdata", "false"));
				if(keepData) {
					createBackup();					
				}
			} catch(Throwable t) {
				log.warn("Backup failed in persist(): " + t.getMessage(), t);
			}

			try {
				
				File file = getFile();
				// Only creates the file if it is absent; marshal then overwrites the whole
				// content.
				file.createNewFile();

				Marshaller m = JaxbUtils.createMarshaller(RootBean.class);
				// mainly for debugging and manual editing
				m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				m.marshal(rootBean, file);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Creates rootBean from data2.xml and the legacy data file
	 * 
	 */
	public synchronized void init(boolean force) {

		// Passing force reloads from disk even when data is already loaded, as
		// ConfigService.reloadAll does after unpacking an import.
		if (!force && rootBean != null) {
			return;
		}

		try {
			load(); // load our new data file
			loadLegacy(); // if legacy data file exists - import all data from it
			// Writing right after the import stores the legacy-loaded flag, so the legacy file is
			// not imported again on the next init.
			persist();	// persist changes
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	protected void load() {
		File file = getFile();
		try{
			if (!file.exists()) {
				throw new FileNotFoundException(file.toString());
			}

			log.debug("file " + file + "exists, parsing...");
			Unmarshaller um = JaxbUtils.createUnmarshaller(RootBean.class);
			rootBean = (RootBean) um.unmarshal(file);

		} catch(Exception e) {
			// A missing file also lands here, so a first run starts with an empty RootBean.
			// createBackup does nothing when the file does not exist.
			log.warn("Schemes config file will be rewritten because of: " + e.getMessage());
			
			// keep a copy in case it got corrupted
			createBackup();
			rootBean = new RootBean();
		}
	}
	
	/**
	 * Loads legacy file if it exists and has not been marked as loaded yet
	 */
	protected void loadLegacy() {
		try {
			File legacyFile = getLegacyFile();
			if(!legacyFile.exists()) {
				log.debug("Legacy file does not exist");
				return;
			}
			
			// The flag is saved inside data2.xml, so this check holds across restarts.
			if(rootBean.isLegacyLoaded()) {
				log.debug("Legacy file exists but we've already loaded it");
				return;
			}
			
			try {
				log.debug("Loading legacy file " + legacyFile.getAbsolutePath());

				// The legacy content replaces rootBean outright rather than being merged into it.
				// If loading throws, the previously loaded bean stays.
				rootBean = LegacyDataLoader.load(legacyFile);
				
				log.debug("Legacy file successfully loaded");
			} catch(Exception e) {
				log.error("Failed to load legacy data file: " + e.getMessage(), e);
			} finally {
				// The flag is set even on failure, so a broken legacy file is not retried on every
				// init.
				rootBean.setLegacyLoaded(true);
			}
		} catch(Throwable t) {
			log.warn("Failed to load legacy file: " + t.getMessage(), t);
		}
	}

	protected void createBackup() {
		try {
			File file = getFile();
			if (file.exists()) {
				// Picks the first unused name counting up from data2_000000.xml. For example, if
				// 000000 and 000001 exist, the copy goes to data2_000002.xml. It throws once
				// 000000 through 009999 all exist, and that is caught below.
				int num = 0;
				File dst;
				do {
					dst = new File(jfsSettings.getHome(), String.format(BACKUP_FILENAME_TEMPLATE, num));
					if(++num > 10000) {
						throw new Exception("Backup file count exceeded: " + num);
					}
				} while(dst.exists());
				
				FileUtils.copyFile(file, dst);
			}
		} catch(Throwable t){
			// Backup failures are only logged, so the caller still goes on to rewrite or replace
			// the data.
			log.warn("Backup failed: " + t.getMessage(), t);
		}
	}
	
	private File getFile() {
		return new File(jfsSettings.getHome(), FILENAME);
	}
	
	private File getLegacyFile() {
		return new File(jfsSettings.getHome(), LEGACY_FILENAME);
	}

	@Override
	public RootBean getRootBean() {
		// init is synchronized and checks rootBean again, so concurrent first callers trigger only
		// one load.
		if (rootBean == null) {
			init(false);
		}
		return rootBean;
	}

	private long getNextId() {
		synchronized (PersistenceManagerImpl.class) {
			try {
				// Returns the old maximum plus one, and the finally block stores that same value
				// as the new maximum and writes it to disk. For example, a max of 41 hands out 42
				// and stores 42. A single counter serves all three bean types.
				return getMaxId() + 1;
			} finally {
				rootBean.setMaxId(rootBean.getMaxId() + 1);
				persist();
			}
		}
	}

	private long getMaxId() {
		return getRootBean().getMaxId();
	}

	@Override
	public ConditionBean createConditionBean() {
		ConditionBean conditionBean = new ConditionBean();
		conditionBean.setId(getNextId());
		return conditionBean;
	}

	@Override
	public RestrictionBean createRestrictionBean() {
		RestrictionBean restrictionBean = new RestrictionBean();
		restrictionBean.setId(getNextId());
		return restrictionBean;
	}

	@Override
	public SchemeBean createSchemeBean() {
		SchemeBean schemeBean = new SchemeBean();
		schemeBean.setId(getNextId());
		return schemeBean;
	}

}
