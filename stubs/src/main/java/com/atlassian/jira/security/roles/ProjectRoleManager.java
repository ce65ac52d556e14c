// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.security.roles;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;

import java.util.Collection;

public interface ProjectRoleManager {
	ProjectRole getProjectRole(Long id);

	Collection<ProjectRole> getProjectRoles();

	boolean isUserInProjectRole(User user, ProjectRole projectRole, Project project);
}
