/*
 * Gathers the issues behind the version workload report. It finds unresolved issues in the
 * requested fix version, sorted by priority, and then adds their subtasks from JIRA's internal
 * subtask fetcher, called through reflection. Without a versionId the result is empty.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.reports;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.order.SortOrder;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class VersionWorkloadReportSearcher {

	private SearchProvider searchProvider = ComponentManager.getInstance().getSearchProvider();

	public Collection<Issue> loadIssues(HttpServletRequest request) throws Exception {
		Set<Issue> retval = new HashSet<Issue>();
		final User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();

		JqlQueryBuilder queryBuilder = JqlQueryBuilder.newBuilder();
		// The unresolved clause is always applied; the fix version clause is added to it only when
		// a versionId is present.
		JqlClauseBuilder whereBuilder = queryBuilder.where().unresolved();
		String versionId = request.getParameter("versionId");
		if (versionId != null) {
			// The request's versionId string is passed to the fixVersion clause as it is.
			whereBuilder.and().fixVersion(versionId);
			queryBuilder.orderBy().priority(SortOrder.DESC);

			// The search runs as the logged-in user with no paging limit.
			List<Issue> issues = searchProvider.search(queryBuilder.buildQuery(), user, PagerFilter.getUnlimitedFilter()).getIssues();
			retval.addAll(issues);
			Object subTaskFetcher = ReportSearcherUtil.getSubTaskFetcher(searchProvider);
            // getSubTasks is looked up by exact parameter types and made accessible before it is
            // invoked.
            Method getSubTasks = subTaskFetcher.getClass().getDeclaredMethod("getSubTasks", User.class, List.class, String.class, boolean.class);
            getSubTasks.setAccessible(true);
			String subtaskInclusion = request.getParameter("subtaskInclusion");
			// The set of found issues is copied into a list to serve as the parent issues.
			// subtaskInclusion is passed as it is, even when the parameter is absent.
			List<Issue> subTasks = (List<Issue>) getSubTasks.invoke(subTaskFetcher, user, Arrays.asList(retval.toArray()), subtaskInclusion, true);
			// Adding the subtasks to the set drops any issue that is already present.
			retval.addAll(subTasks);
			return retval;
		}
		return retval;
	}
}
