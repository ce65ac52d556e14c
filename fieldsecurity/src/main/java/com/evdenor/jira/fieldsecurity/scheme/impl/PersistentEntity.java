/*
 * Gives each entity the PersistenceManager for saving changes with persist(), looked up from the
 * OSGi component registry on every call.
 */
package com.evdenor.jira.fieldsecurity.scheme.impl;

import com.atlassian.jira.ComponentManager;
import com.evdenor.jira.fieldsecurity.persistence.PersistenceManager;

public abstract class PersistentEntity {

	protected PersistenceManager getPersistenceManager() {
		return ComponentManager.getOSGiComponentInstanceOfType(PersistenceManager.class);
	}

}
