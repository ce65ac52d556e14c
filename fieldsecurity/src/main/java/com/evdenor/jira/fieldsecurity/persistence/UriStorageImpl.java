/*
 * Keeps a set of URI strings in a static synchronized set shared by all instances, mirrored in
 * uris.txt in the settings home with one URI per line. The first instance built reads the file
 * into the set, and later instances reuse it. Adding appends a line, while deleting one or all
 * rewrites the file; each write happens under the class lock together with the matching set
 * change. validateUris removes each URI for which the processor manager now returns page
 * processors.
 */
package com.evdenor.jira.fieldsecurity.persistence;

import com.evdenor.jira.fieldsecurity.FieldSecuritySettings;
import com.evdenor.jira.fieldsecurity.ProcessorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class UriStorageImpl implements UriStorage {
	
	static Logger log = Logger.getLogger(UriStorageImpl.class);

	private FieldSecuritySettings jfsSettings;
	private ProcessorManager jfsProcessors;

	public UriStorageImpl(FieldSecuritySettings jfsSettings, ProcessorManager jfsProcessors) {
		this.jfsSettings = jfsSettings;
		this.jfsProcessors = jfsProcessors;
		init();
	}

	/**
	 * Null until the first instance's init fills it; never reset afterwards.
	 */
	static Set<String> uriSet = null;

	private void init() {
		synchronized (UriStorageImpl.class) {
			if (uriSet == null) {
				uriSet = Collections.synchronizedSet(new HashSet<String>());
				File uf = getFile();
				if (uf.exists()) {
					BufferedReader reader;
					try {
						reader = new BufferedReader(new FileReader(uf));
					} catch (FileNotFoundException e) {
						log.error(e.getMessage(), e);
						// The set is already assigned at this point, so an unreadable file leaves
						// it empty and later instances do not retry.
						return;
					}
					try {
						String line;
						while ((line = reader.readLine()) != null) {
							// Lines are added verbatim, so duplicate lines collapse into one entry
							// and a blank line adds an empty string.
							uriSet.add(line);
						}
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
					try {
						reader.close();
					} catch (IOException e) {
						log.error("Can't close reader: " + e.getMessage(), e);
					}
				}
				log.debug("Loaded " + uriSet.size() + " URIs");
			}
		}
	}

	private File getFile() {
		return new File(jfsSettings.getHome(), "uris.txt");
	}

	@Override
	public void addUri(String uri) {
		// The check runs outside the lock and skips the file write for URIs already present.
		if (uriSet.contains(uri)) {
			return;
		}
		try {
			synchronized (UriStorageImpl.class) {
				// Opens in append mode, which creates the file if it is missing.
				FileWriter fw = new FileWriter(getFile(), true);
				fw.write(uri + "\n");
				fw.close();
				uriSet.add(uri); // under the lock that deleteUri holds while it writes the set out
			}
		} catch (IOException e) {
			log.error("Can't write uri " + uri + " to file:" + e.getMessage(),
					e);
		}
	}

	@Override
	public void deleteUri(String uri) {
		if (!uriSet.contains(uri)) {
			return;
		}
		try {
			synchronized (UriStorageImpl.class) {
				// The URI is removed first so the rewrite below writes only the remaining entries;
				// this also drops any duplicate lines the file held.
				uriSet.remove(uri);

				FileWriter fw = new FileWriter(getFile(), false);
				for (String u : uriSet) {
					fw.write(u + "\n");
				}
				fw.close();
			}
		} catch (IOException e) {
			log.error("Can't write uri " + uri + " to file:" + e.getMessage(),
					e);
		}
	}

	@Override
	public Collection<String> getStoredUris() {
		return Collections.unmodifiableCollection(uriSet);
	}

	@Override
	public void deleteAllUris() {
		try {
			synchronized (UriStorageImpl.class) {
				FileWriter fw = new FileWriter(getFile(), false);
				// Opening without append already truncates the file; writing the empty string
				// leaves it empty.
				fw.write("");
				fw.close();
				uriSet.clear();
			}
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void validateUris() {
		// a URI that a processor of jfs-config.xml now maps is no longer unknown
		for (String uri : new HashSet<String>(uriSet)) {
			if (jfsProcessors.getPageProcessors(uri, "").size() > 0) {
				deleteUri(uri);
			}
		}
	}

}
