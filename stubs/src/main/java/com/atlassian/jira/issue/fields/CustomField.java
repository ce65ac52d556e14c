// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;

public interface CustomField extends Comparable<CustomField> {
	String getId();

	String getName();

	CustomFieldType getCustomFieldType();

	Object getValue(Issue issue);
}
