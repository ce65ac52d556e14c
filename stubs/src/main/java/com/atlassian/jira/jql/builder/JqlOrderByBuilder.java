// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.jira.standin.StandInIssue;
import com.atlassian.query.order.SortOrder;

import java.util.Comparator;

public class JqlOrderByBuilder {
	Comparator<StandInIssue> order = Comparator.comparing(StandInIssue::getKey);

	public JqlOrderByBuilder priority(SortOrder sortOrder) {
		Comparator<StandInIssue> byPriority = Comparator.comparingInt(StandInIssue::getPriority);
		order = sortOrder == SortOrder.DESC ? byPriority.reversed() : byPriority;
		return this;
	}
}
