// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.util.velocity;

import com.atlassian.jira.config.properties.ApplicationProperties;

public class DefaultVelocityRequestContextFactory implements VelocityRequestContextFactory {
	private final ApplicationProperties applicationProperties;

	public DefaultVelocityRequestContextFactory(ApplicationProperties applicationProperties) {
		this.applicationProperties = applicationProperties;
	}

	@Override
	public VelocityRequestContext getJiraVelocityRequestContext() {
		return new VelocityRequestContext() {
			@Override
			public String getBaseUrl() {
				// Always jira.baseurl here; JIRA prefers the current request's URL.
				return applicationProperties.getString("jira.baseurl");
			}
		};
	}
}
