// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.issue;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;

public interface Issue {
	Long getId();

	String getAssigneeId();

	User getAssigneeUser();

	User getReporterUser();

	Project getProjectObject();

	Status getStatusObject();
}
