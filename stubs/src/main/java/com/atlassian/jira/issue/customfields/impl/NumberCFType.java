// Stand-in for JIRA 4.4, which no registry serves: custom field types.
package com.atlassian.jira.issue.customfields.impl;

import java.text.DecimalFormat;

public class NumberCFType extends AbstractCustomFieldType {
	@Override
	public String getStringFromSingularObject(Object singularObject) {
		return singularObject == null ? null : new DecimalFormat("0.###").format(singularObject);
	}
}
