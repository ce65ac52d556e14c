// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
	File getHome();
}
