// Stand-in for JIRA 4.4, which no registry serves: the in-memory data the stand-in JIRA works on.
package com.atlassian.jira.standin;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

public class StandInCustomField implements CustomField {
	private final String id;
	private final String name;
	private final CustomFieldType type;

	StandInCustomField(String id, String name, CustomFieldType type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public CustomFieldType getCustomFieldType() {
		return type;
	}

	/** The value stored for the issue with the given issue's id. */
	@Override
	public Object getValue(Issue issue) {
		StandInIssue stored = (StandInIssue) ComponentManager.getInstance().getIssueManager().getIssueObject(issue.getId());
		return stored == null ? null : stored.values.get(id);
	}

	@Override
	public int compareTo(CustomField other) {
		return name.compareTo(other.getName());
	}

	@Override
	public String toString() {
		return name;
	}
}
