// Stand-in for JIRA 4.4, which no registry serves: the sub-task fetcher of JIRA's bundled reports, which the plug-in loads by name.
package com.atlassian.jira.plugin.report.impl;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.standin.StandInIssue;
import com.atlassian.jira.standin.StandInQuery;
import com.atlassian.jira.web.bean.PagerFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Finds the sub-tasks the workload reports add to their issues: subtaskInclusion "all" takes every sub-task,
 * "assignedAndUnassigned" the unassigned ones besides those found already; anything else adds none.
 */
class SubTaskFetcher {
	private final SearchProvider searchProvider;

	SubTaskFetcher(SearchProvider searchProvider) {
		this.searchProvider = searchProvider;
	}

	List<Issue> getSubTasksForUser(User user, List<Issue> parentIssues, String subtaskInclusion, boolean onlyIncludeUnresolved)
			throws SearchException {
		return getSubTasks(user, parentIssues, subtaskInclusion, onlyIncludeUnresolved);
	}

	List<Issue> getSubTasks(User user, List<Issue> parentIssues, String subtaskInclusion, boolean onlyIncludeUnresolved)
			throws SearchException {
		Set<Long> parentIds = new HashSet<Long>();
		for (Issue parent : parentIssues) {
			parentIds.add(parent.getId());
		}
		Predicate<StandInIssue> included = "all".equals(subtaskInclusion) ? issue -> true
				: "assignedAndUnassigned".equals(subtaskInclusion) ? issue -> issue.getAssigneeUser() == null : issue -> false;
		Predicate<StandInIssue> where = issue -> parentIds.contains(issue.getParentId()) && included.test(issue)
				&& !(onlyIncludeUnresolved && issue.isResolved());
		return searchProvider.search(new StandInQuery(where), user,
				PagerFilter.getUnlimitedFilter()).getIssues();
	}
}
