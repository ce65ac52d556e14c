// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;

import java.util.Map;

/** Shows a web fragment to users who hold the global permission its "permission" parameter names. */
public class JiraGlobalPermissionCondition {
	private final PermissionManager permissionManager;
	private int permission = -1;

	public JiraGlobalPermissionCondition(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public void init(Map<String, String> params) {
		permission = "admin".equals(params.get("permission")) ? Permissions.ADMINISTER : -1;
	}

	public boolean shouldDisplay(Map<String, Object> context) {
		return permissionManager.hasPermission(permission, (User) context.get("user"));
	}
}
