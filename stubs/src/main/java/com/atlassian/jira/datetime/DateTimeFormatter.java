// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.datetime;

import java.util.Date;

public interface DateTimeFormatter {
	DateTimeFormatter forLoggedInUser();

	String format(Date date);
}
