/*
 * Rebuilds the set of issues shown by the time tracking report for the project and version in the
 * request. It builds an instance of JIRA's internal TimeTrackingReport through reflection and
 * calls its getReportIssues method. It then unwraps each returned report entry and its subtasks
 * into plain issues, collected in a set.
 */
package com.evdenor.jira.fieldsecurity.filter.processor.reports;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.JiraDurationUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class TimeTrackingReportSearcher {


	private SearchProvider searchProvider = ComponentManager.getInstance().getSearchProvider();

	public Collection<Issue> loadIssues(HttpServletRequest request) throws Exception {
		Set<Issue> retval = new HashSet<Issue>();
		final User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
	    Object container = ComponentManager.getInstance().getContainer();
	    ClassLoader cl = container.getClass().getClassLoader();
	    // The report class is resolved through the component container's class loader and
	    // initialised on load.
	    Class<?> clazz = Class.forName("com.atlassian.jira.plugin.report.impl.TimeTrackingReport", true, cl);
		// The parameter types must match the report's constructor exactly, or
		// getDeclaredConstructor throws NoSuchMethodException.
		Constructor<?> declaredConstructor = clazz.getDeclaredConstructor(VersionManager.class, 
                ApplicationProperties.class, 
                ConstantsManager.class, JiraDurationUtils.class,
                SearchProvider.class,
                BuildUtilsInfo.class);
        declaredConstructor.setAccessible(true);
        // The arguments follow the same order as the types above, each taken from
        // ComponentManager.
        Object report = declaredConstructor.newInstance(ComponentManager.getInstance().getVersionManager(),
    			ComponentManager.getInstance().getApplicationProperties(),
    			ComponentManager.getInstance().getConstantsManager(),
    			ComponentManager.getComponentInstanceOfType(JiraDurationUtils.class),
    			searchProvider, 
    			ComponentManager.getComponentInstanceOfType(BuildUtilsInfo.class));
		// This method expects the older com.opensymphony.user.User type, so the logged-in user is
		// cast to it when invoked below.
		Method getReportIssues = clazz.getDeclaredMethod("getReportIssues", com.opensymphony.user.User.class, Long.class, Long.class, String.class, String.class, String.class);
		getReportIssues.setAccessible(true);	        
		String projectId = request.getParameter("selectedProjectId");		
		String versionId = request.getParameter("versionId");
		String sortingOrder = request.getParameter("sortingOrder");
		String completedFilter = request.getParameter("completedFilter");
		String subtaskInclusion = request.getParameter("subtaskInclusion");
		// Both a project id and a version id are required; otherwise an empty set is returned.
		// Non-numeric values make Long.parseLong throw NumberFormatException.
		if (projectId != null && versionId != null) {
			// The cast throws ClassCastException if the logged-in user object is not a
			// com.opensymphony.user.User.
			Collection issues = ( Collection ) getReportIssues.invoke(report, (com.opensymphony.user.User) user, Long.parseLong(projectId), Long.parseLong(versionId), sortingOrder, completedFilter, subtaskInclusion);
			Iterator iterator = issues.iterator();
			while(iterator.hasNext()) {
				Object reportIssue = iterator.next();
			    // Each entry is a report wrapper, so getIssue and getSubTasks are found on its
			    // runtime class and called reflectively.
			    Issue issue = ( Issue ) reportIssue.getClass().getMethod("getIssue").invoke(reportIssue);
			    // A HashSet is used, so an issue reached both as a parent and as a subtask is
			    // stored once.
			    retval.add(issue);
			    Collection subTasks = ( Collection ) reportIssue.getClass().getMethod("getSubTasks").invoke(reportIssue);
			    Iterator iterator2 = subTasks.iterator();
			    while(iterator2.hasNext()) {
			    	Object subTask = iterator2.next();
			    	Issue subTaskIssue = ( Issue ) subTask.getClass().getMethod("getIssue").invoke(subTask);
			    	retval.add(subTaskIssue);
			    }				
			}
			return retval;
		}
		return retval;
	}
}
