// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;

public interface GroupManager {
	Group getGroupObject(String groupName);

	boolean isUserInGroup(User user, Group group);
}
