// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.User;

public interface JiraAuthenticationContext {
	User getLoggedInUser();
}
