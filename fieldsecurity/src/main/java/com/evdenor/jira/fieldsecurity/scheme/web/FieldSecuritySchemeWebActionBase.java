/*
 * Shared base for the scheme admin actions. Binding schemeId also loads the matching scheme from
 * the OSGi-registered FieldSecurityManager, so subclasses read scheme without their own lookup;
 * scheme stays null until setSchemeId is called.
 */
package com.evdenor.jira.fieldsecurity.scheme.web;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;

public abstract class FieldSecuritySchemeWebActionBase extends
		JiraWebActionSupport {
	
	protected Long schemeId;
	protected FieldSecurityScheme scheme;
	
	public Long getSchemeId() {
		return this.schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
		FieldSecurityManager mgr = ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);
		scheme = mgr.getScheme(this.schemeId);
	}

	public FieldSecurityScheme getScheme() {
		return scheme;
	}
	
}
