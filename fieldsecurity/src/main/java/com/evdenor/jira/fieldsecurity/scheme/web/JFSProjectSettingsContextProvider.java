/*
 * Builds the model for the template that renders the field security tab in project settings. On
 * each call it resolves the FieldSecurityManager registered as an OSGi component, replacing the
 * injected one. It then returns that manager, the user, a fresh XSRF token, the base URL, the
 * helper and the scheme currently set for the helper's project.
 */
package com.evdenor.jira.fieldsecurity.scheme.web;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.util.velocity.DefaultVelocityRequestContextFactory;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.opensymphony.user.User;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides a context map for the velocity template where the JFS "custom tab" is put
 * 
 */
public class JFSProjectSettingsContextProvider extends AbstractJiraContextProvider {

	static Logger log = Logger.getLogger(JFSProjectSettingsContextProvider.class);
	
	private FieldSecurityManager fieldSecurityManager;
	private XsrfTokenGenerator xsrfTokenGenerator;
	
	public JFSProjectSettingsContextProvider(XsrfTokenGenerator xsrfTokenGenerator, FieldSecurityManager fieldSecurityManager){
		this.fieldSecurityManager = fieldSecurityManager;
		this.xsrfTokenGenerator = xsrfTokenGenerator;
	}
	
	public Map<?, ?> getContextMap(User user, JiraHelper jiraHelper) {
		// Without a helper there is no project to look up, so an empty map is returned.
		if (jiraHelper == null)
			return EasyMap.build();
		
		// do not inject FieldSecurityManager because it's "FieldSecurityManagerProxy" which is registered
		// as OSGI component; using ComponentManager.getOSGiComponentInstanceOfType we can obtain
		// the registered instance instead
		fieldSecurityManager = ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);
		
		// EasyMap.build takes alternating keys and values; the keys are the names under which the
		// template sees each value.
		return EasyMap.build("jfsManager", fieldSecurityManager,
							 "user", user,
							 "atl_token", xsrfTokenGenerator.generateToken(),
							 "baseurl", this.getBaseUrl(),
							 "helper", jiraHelper,
							 "selectedScheme", fieldSecurityManager.getSchemeForProject(jiraHelper.getProjectObject()));	
	}

	private String getBaseUrl(){
	    // A new request context factory is built on every call, and the base URL is read from its
	    // current request context.
	    ApplicationProperties applicationProperties = ComponentManager.getInstance().getApplicationProperties();
	    VelocityRequestContextFactory velocityRequestContextFactory = new DefaultVelocityRequestContextFactory(applicationProperties);

	    VelocityRequestContext velocityRequestContext = velocityRequestContextFactory.getJiraVelocityRequestContext();	    
			
		return velocityRequestContext.getBaseUrl();
	}
    

}
