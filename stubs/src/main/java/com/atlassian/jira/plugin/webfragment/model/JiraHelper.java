// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

/** What a web fragment knows of the page: its project. */
public class JiraHelper {
	private final Project project;

	public JiraHelper(Project project) {
		this.project = project;
	}

	public Project getProjectObject() {
		return project;
	}
}
