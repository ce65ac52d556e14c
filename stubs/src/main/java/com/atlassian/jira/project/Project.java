// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.project;

import com.atlassian.crowd.embedded.api.User;

public interface Project {
	Long getId();

	String getKey();

	User getLeadUser();
}
