// Stand-in for JIRA 4.4, which no registry serves: the in-memory data the stand-in JIRA works on.
package com.atlassian.jira.standin;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.roles.ProjectRole;

/** A named constant of JIRA's: a status, project role, version or select option. */
public class StandInConstant implements Status, ProjectRole, Version, Option {
	private final String id;
	private final String name;

	public StandInConstant(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getIdString() {
		return id;
	}

	@Override
	public Long getId() {
		return Long.valueOf(id);
	}

	@Override
	public Long getOptionId() {
		return getId();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getNameTranslation() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
