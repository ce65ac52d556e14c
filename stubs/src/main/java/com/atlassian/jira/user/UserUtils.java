// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;

public class UserUtils {
	public static User getUser(String userName) {
		return ComponentManager.getInstance().getUserUtil().getUserObject(userName);
	}
}
