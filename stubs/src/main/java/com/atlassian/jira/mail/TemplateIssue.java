// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.mail;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.JiraDurationUtils;

/** The issue as notification mail templates see it ($issue). */
public class TemplateIssue implements Issue {
	private final Issue issue;

	public TemplateIssue(Issue issue, FieldLayoutManager fieldLayoutManager, RendererManager rendererManager,
			CustomFieldManager customFieldManager, JiraDurationUtils jiraDurationUtils,
			AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory) {
		this.issue = issue;
	}

	@Override
	public Long getId() {
		return issue.getId();
	}

	@Override
	public String getAssigneeId() {
		return issue.getAssigneeId();
	}

	@Override
	public User getAssigneeUser() {
		return issue.getAssigneeUser();
	}

	@Override
	public User getReporterUser() {
		return issue.getReporterUser();
	}

	@Override
	public Project getProjectObject() {
		return issue.getProjectObject();
	}

	@Override
	public Status getStatusObject() {
		return issue.getStatusObject();
	}

	/** The field's value for this issue, as the mail templates show it. */
	public Object getCustomFieldValue(CustomField customField) {
		return customField.getValue(issue);
	}
}
