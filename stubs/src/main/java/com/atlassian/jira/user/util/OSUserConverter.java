// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.User;

public class OSUserConverter {
	public static com.opensymphony.user.User convertToOSUser(User user) {
		if (user == null || user instanceof com.opensymphony.user.User) {
			return (com.opensymphony.user.User) user;
		}
		return new com.opensymphony.user.User(user.getName());
	}
}
