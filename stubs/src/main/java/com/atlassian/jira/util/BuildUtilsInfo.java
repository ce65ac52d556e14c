// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {
	String getVersion();
}
