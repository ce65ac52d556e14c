/*
 * Collects the issues behind the developer workload report for the developer named in the request.
 * It searches for that developer's unresolved assigned issues and then adds their subtasks. The
 * subtasks come from JIRA's internal subtask fetcher, reached through reflection.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.reports;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.web.bean.PagerFilter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class DeveloperWorkloadReportSearcher {

	private SearchProvider searchProvider = ComponentManager.getInstance().getSearchProvider();

	/**
	 * Throws whatever the search or the reflective calls throw, including exceptions thrown inside
	 * the invoked method.
	 */
	public List<Issue> loadIssues(HttpServletRequest request) throws Exception {
		List<Issue> result = new ArrayList<Issue>();
		User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
		User developer = UserUtils.getUser(request.getParameter("developer"));
		// If no user matches the "developer" parameter, an empty list is returned without any
		// search.
		if (developer == null) {
			return result;
		}
		// A missing subtaskInclusion parameter falls back to "onlyAssigned".
		String subtaskInclusion =  request.getParameter("subtaskInclusion");
		if (subtaskInclusion == null) {
			subtaskInclusion = "onlyAssigned";
		}
		JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();
		builder.where().assigneeUser(developer.getName()).and()
		.unresolved();
		// The search runs as the logged-in user, not the developer, with no paging limit.
		SearchResults searchResults = searchProvider.search(builder.buildQuery(), user, PagerFilter.getUnlimitedFilter());
		List<Issue> assignedIssues = searchResults.getIssues();
		result.addAll(assignedIssues);
		Object subTaskFetcher = ReportSearcherUtil.getSubTaskFetcher(searchProvider);
		Class<? extends Object> fetcherClass = subTaskFetcher.getClass();
		// The method is looked up by exact parameter types and made accessible, so it can be
		// called even if it is not public.
		Method getSubTasksForUser = fetcherClass.getDeclaredMethod("getSubTasksForUser", User.class, List.class, String.class, boolean.class);
		getSubTasksForUser.setAccessible(true);
		// The assigned issues collected so far are passed in as the parents whose subtasks are
		// fetched. The returned subtasks are appended afterwards.
		List<Issue> subTasks = (List<Issue>) getSubTasksForUser.invoke(subTaskFetcher, user, result, subtaskInclusion, true);
		result.addAll(subTasks);
		return result;
	}

}
