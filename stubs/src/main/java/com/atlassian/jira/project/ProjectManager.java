// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.project;

public interface ProjectManager {
	Project getProjectObj(Long id);

	Project getProjectObjByKey(String key);

	Project getProjectObjByKeyIgnoreCase(String key);
}
