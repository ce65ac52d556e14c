// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.config.properties;

public interface APKeys {
	String JIRA_PROJECTKEY_PATTERN = "jira.projectkey.pattern";
}
