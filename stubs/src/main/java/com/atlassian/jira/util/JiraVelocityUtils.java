// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.util;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.HashMap;
import java.util.Map;

public class JiraVelocityUtils {
	public static Map<String, Object> getDefaultVelocityParams(Map<String, Object> startingParams, JiraAuthenticationContext authenticationContext) {
		Map<String, Object> params = new HashMap<String, Object>(startingParams);
		// Only these two defaults are added; JIRA's version adds many more.
		params.put("authcontext", authenticationContext);
		params.put("applicationProperties", ComponentManager.getInstance().getApplicationProperties());
		return params;
	}
}
