// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.web.bean;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.standin.StandInJira;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/** The issues chosen in a bulk operation, kept in the user's session. */
public class BulkEditBean {
	private final List<Issue> selectedIssues;
	private final Long targetPid;

	public BulkEditBean(List<Issue> selectedIssues, Long targetPid) {
		this.selectedIssues = selectedIssues;
		this.targetPid = targetPid;
	}

	public static BulkEditBean getFromSession() {
		HttpServletRequest request = StandInJira.getRequest();
		return request == null ? null : (BulkEditBean) request.getSession().getAttribute(StandInJira.BULK_EDIT_BEAN);
	}

	public List<Issue> getSelectedIssuesIncludingSubTasks() {
		StandInJira jira = (StandInJira) com.atlassian.jira.ComponentManager.getInstance().getIssueManager();
		List<Issue> issues = new ArrayList<Issue>(selectedIssues);
		for (Issue issue : selectedIssues) {
			for (Issue subTask : jira.getSubTasks(issue)) {
				if (!issues.contains(subTask)) {
					issues.add(subTask);
				}
			}
		}
		return issues;
	}

	public Long getTargetPid() {
		return targetPid;
	}
}
