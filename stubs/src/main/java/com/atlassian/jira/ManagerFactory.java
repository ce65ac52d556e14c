// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira;

import com.atlassian.jira.issue.security.IssueSecurityLevelManager;

public class ManagerFactory {
	public static IssueSecurityLevelManager getIssueSecurityLevelManager() {
		return ComponentManager.getComponentInstanceOfType(IssueSecurityLevelManager.class);
	}
}
