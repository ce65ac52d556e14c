/*
 * Creates one DocumentBuilderFactory on first request and returns that same instance to every
 * caller; synchronization stops concurrent first calls from creating two.
 */
package com.evdenor.jira.fieldsecurity;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

/**
 * Provides a shared DocumentBuilderFactory instance
 */
public class DocumentBuilderFactoryFactory {
	
	static Logger log = Logger.getLogger(DocumentBuilderFactoryFactory.class);
	static DocumentBuilderFactory factory;
	
	public static synchronized DocumentBuilderFactory getDocumentBuilderFactory() {
		if (factory == null) {
			factory = DocumentBuilderFactory.newInstance();
		}
		return factory;
	}

}
