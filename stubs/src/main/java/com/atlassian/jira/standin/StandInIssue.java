// Stand-in for JIRA 4.4, which no registry serves: the in-memory data the stand-in JIRA works on.
package com.atlassian.jira.standin;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInIssue implements Issue {
	private final Long id;
	private final String key;
	private final String summary;
	private final StandInProject project;
	private final Status status;
	private final int priority;
	private final User assignee;
	private final User reporter;
	private final boolean resolved;
	private final List<Long> fixVersionIds;
	private final Long parentId;
	private final Long originalEstimate;
	private final Long estimate;
	private final Long timeSpent;
	final Map<String, Object> values = new HashMap<String, Object>();

	StandInIssue(Long id, String key, String summary, StandInProject project, Status status, int priority, User assignee,
			User reporter, boolean resolved, List<Long> fixVersionIds, Long parentId, Long originalEstimate, Long estimate, Long timeSpent) {
		this.id = id;
		this.key = key;
		this.summary = summary;
		this.project = project;
		this.status = status;
		this.priority = priority;
		this.assignee = assignee;
		this.reporter = reporter;
		this.resolved = resolved;
		this.fixVersionIds = fixVersionIds;
		this.parentId = parentId;
		this.originalEstimate = originalEstimate;
		this.estimate = estimate;
		this.timeSpent = timeSpent;
	}

	@Override
	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getSummary() {
		return summary;
	}

	@Override
	public String getAssigneeId() {
		return assignee == null ? null : assignee.getName();
	}

	@Override
	public User getAssigneeUser() {
		return assignee;
	}

	@Override
	public User getReporterUser() {
		return reporter;
	}

	@Override
	public Project getProjectObject() {
		return project;
	}

	@Override
	public Status getStatusObject() {
		return status;
	}

	public int getPriority() {
		return priority;
	}

	public boolean isResolved() {
		return resolved;
	}

	public List<Long> getFixVersionIds() {
		return fixVersionIds;
	}

	public Long getParentId() {
		return parentId;
	}

	public Long getOriginalEstimate() {
		return originalEstimate;
	}

	public Long getEstimate() {
		return estimate;
	}

	public Long getTimeSpent() {
		return timeSpent;
	}

	@Override
	public String toString() {
		return key;
	}
}
