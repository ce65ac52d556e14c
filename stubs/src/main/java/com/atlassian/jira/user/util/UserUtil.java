// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.User;

public interface UserUtil {
	User getUserObject(String userName);
}
