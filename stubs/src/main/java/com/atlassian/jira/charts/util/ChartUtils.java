// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.charts.util;

import com.atlassian.jira.issue.search.SearchRequest;

import java.util.Map;

public interface ChartUtils {
	SearchRequest retrieveOrMakeSearchRequest(String projectOrFilterId, Map<String, Object> params);
}
