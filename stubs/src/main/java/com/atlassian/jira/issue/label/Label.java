// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.issue.label;

public class Label {
	private final String label;

	public Label(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
