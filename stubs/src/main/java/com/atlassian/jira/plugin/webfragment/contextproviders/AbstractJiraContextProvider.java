// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.plugin.webfragment.contextproviders;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.opensymphony.user.User;

import java.util.Map;

/** Gives a web panel its velocity context from the user and the helper of the page's context. */
public abstract class AbstractJiraContextProvider {
	public abstract Map getContextMap(User user, JiraHelper jiraHelper);

	public Map getContextMap(Map<String, Object> context) {
		return getContextMap((User) context.get("user"), (JiraHelper) context.get("helper"));
	}
}
