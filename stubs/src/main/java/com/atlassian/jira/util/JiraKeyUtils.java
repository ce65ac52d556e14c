// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.util;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.APKeys;

public class JiraKeyUtils {
	public static boolean validIssueKey(String key) {
		String projectKeyPattern = ComponentManager.getInstance().getApplicationProperties()
				.getDefaultBackedString(APKeys.JIRA_PROJECTKEY_PATTERN);
		return key != null && key.matches(projectKeyPattern + "-[0-9]+");
	}
}
