// Stand-in for JIRA 4.4, which no registry serves: the time tracking report bundled with JIRA, which the plug-in loads by name.
package com.atlassian.jira.plugin.report.impl;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.standin.StandInIssue;
import com.atlassian.jira.standin.StandInQuery;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.bean.PagerFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * The issues of the time tracking report: a project's issues in a fix version ("incomplete": unresolved ones only),
 * each with its sub-tasks.
 */
class TimeTrackingReport {
	private final SearchProvider searchProvider;

	TimeTrackingReport(VersionManager versionManager, ApplicationProperties applicationProperties, ConstantsManager constantsManager,
			JiraDurationUtils jiraDurationUtils, SearchProvider searchProvider, BuildUtilsInfo buildUtilsInfo) {
		this.searchProvider = searchProvider;
	}

	public static class ReportIssue {
		private final Issue issue;
		private final Collection<ReportIssue> subTasks = new ArrayList<ReportIssue>();

		ReportIssue(Issue issue) {
			this.issue = issue;
		}

		public Issue getIssue() {
			return issue;
		}

		public Collection<ReportIssue> getSubTasks() {
			return subTasks;
		}
	}

	private List<Issue> search(Predicate<StandInIssue> where, com.opensymphony.user.User user) throws SearchException {
		return searchProvider.search(new StandInQuery(where), user,
				PagerFilter.getUnlimitedFilter()).getIssues();
	}

	/**
	 * This stub ignores sortingOrder and subtaskInclusion: issues come in stored order and every
	 * sub-task of a matching issue is listed, whatever its fix version, whereas JIRA's report
	 * sorts and filters sub-tasks by them.
	 */
	Collection<ReportIssue> getReportIssues(com.opensymphony.user.User user, Long projectId, Long versionId, String sortingOrder,
			String completedFilter, String subtaskInclusion) throws SearchException {
		Predicate<StandInIssue> open = issue -> !("incomplete".equals(completedFilter) && issue.isResolved());
		List<ReportIssue> report = new ArrayList<ReportIssue>();
		for (Issue issue : search(open.and(issue -> issue.getParentId() == null
				&& issue.getProjectObject().getId().equals(projectId) && issue.getFixVersionIds().contains(versionId)), user)) {
			ReportIssue reportIssue = new ReportIssue(issue);
			for (Issue subTask : search(open.and(sub -> issue.getId().equals(sub.getParentId())), user)) {
				reportIssue.subTasks.add(new ReportIssue(subTask));
			}
			report.add(reportIssue);
		}
		return report;
	}
}
