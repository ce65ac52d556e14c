// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.jql.builder;

public interface JqlClauseBuilder {
	JqlClauseBuilder unresolved();

	JqlClauseBuilder and();

	JqlClauseBuilder fixVersion(String versionId);

	JqlClauseBuilder assigneeUser(String userName);
}
