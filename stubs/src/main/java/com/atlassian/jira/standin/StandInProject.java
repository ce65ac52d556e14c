// Stand-in for JIRA 4.4, which no registry serves: the in-memory data the stand-in JIRA works on.
package com.atlassian.jira.standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInProject implements Project {
	private final Long id;
	private final String key;
	private final String name;
	private final User lead;
	final Map<Long, Set<String>> roleMembers = new HashMap<Long, Set<String>>();
	final List<StandInConstant> versions;

	StandInProject(Long id, String key, String name, User lead, List<StandInConstant> versions) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.lead = lead;
		this.versions = versions;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	@Override
	public User getLeadUser() {
		return lead;
	}

	@Override
	public String toString() {
		return key;
	}
}
