// Stand-in for JIRA 4.4, which no registry serves: custom field types.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

/** The shared part of the stand-in custom field types: a value is shown as its text. */
public abstract class AbstractCustomFieldType implements CustomFieldType {
	@Override
	public String getStringFromSingularObject(Object singularObject) {
		return singularObject == null ? null : singularObject.toString();
	}
}
