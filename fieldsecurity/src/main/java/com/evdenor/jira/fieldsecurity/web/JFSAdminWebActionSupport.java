/*
 * Base class for the plugin's admin actions: it holds the permission manager and the field
 * security manager for subclasses. Its default view returns "login" to non-administrators and adds
 * an error for a NONE or EXPIRED license state while still rendering. Subclasses that override
 * doExecute repeat the permission check themselves.
 */
package com.evdenor.jira.fieldsecurity.web;

import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.licensing.LicenseState;

public class JFSAdminWebActionSupport extends JiraWebActionSupport {

    protected PermissionManager permissionManager;
    protected FieldSecurityManager jfsManager;

    public JFSAdminWebActionSupport(final PermissionManager permissionManager, final FieldSecurityManager jfsManager) {
        this.permissionManager = permissionManager;
        this.jfsManager = jfsManager;
    }

    @Override
    public String doDefault() throws Exception {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }
        if (jfsManager.isValidLicense() == LicenseState.NONE) {
            addErrorMessage("No JFS valid license found; JFS disabled");
        }
        // The license state is queried again here, and each check independently adds its own
        // message.
        if (jfsManager.isValidLicense() == LicenseState.EXPIRED) {
            addErrorMessage("This version of JFS is not supported by installed license; JFS disabled");
        }
        return super.doDefault();
    }

}
