/*
 * Subclasses the host's global-permission condition without changes; its constructor takes a
 * PermissionManager and hands it straight to the parent.
 */
package com.evdenor.jira.fieldsecurity;

import com.atlassian.jira.plugin.webfragment.conditions.JiraGlobalPermissionCondition;
import com.atlassian.jira.security.PermissionManager;

public class OSGiGlobalPermissionCondition extends JiraGlobalPermissionCondition {
    public OSGiGlobalPermissionCondition(PermissionManager permissionManager)
    {
        super(permissionManager);
    }

}
