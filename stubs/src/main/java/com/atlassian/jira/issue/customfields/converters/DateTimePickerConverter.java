// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.issue.customfields.converters;

import com.atlassian.jira.datetime.DateTimeFormatterFactory;

import java.sql.Timestamp;

public class DateTimePickerConverter {
	private final DateTimeFormatterFactory factory;

	public DateTimePickerConverter(DateTimeFormatterFactory factory) {
		this.factory = factory;
	}

	public String getString(Timestamp value) {
		return factory.formatter().forLoggedInUser().format(value);
	}
}
