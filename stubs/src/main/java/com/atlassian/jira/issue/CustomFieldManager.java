// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public interface CustomFieldManager {
	CustomField getCustomFieldObject(String id);

	List<CustomField> getCustomFieldObjects();
}
