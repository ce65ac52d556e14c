// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

public interface ConstantsManager {
	Status getStatusObject(String id);

	Collection<Status> getStatusObjects();
}
