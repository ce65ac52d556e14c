// Stand-in for JIRA 4.4, which no registry serves: the in-memory data the stand-in JIRA works on.
package com.atlassian.jira.standin;

import com.atlassian.crowd.embedded.api.Group;

public class StandInGroup implements Group {
	private final String name;

	public StandInGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
