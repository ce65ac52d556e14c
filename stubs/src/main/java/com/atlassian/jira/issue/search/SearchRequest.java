// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

public class SearchRequest {
	private final Query query;

	public SearchRequest(Query query) {
		this.query = query;
	}

	public Query getQuery() {
		return query;
	}
}
