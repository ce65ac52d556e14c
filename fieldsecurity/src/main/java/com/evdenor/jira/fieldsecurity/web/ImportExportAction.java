/*
 * Admin-only action with no logic of its own; its default view gets the permission and license
 * checks from JFSAdminWebActionSupport.
 */
package com.evdenor.jira.fieldsecurity.web;

import com.atlassian.jira.security.PermissionManager;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;

@WebSudoRequired
public class ImportExportAction extends JFSAdminWebActionSupport {

    public ImportExportAction(final PermissionManager permissionManager, final FieldSecurityManager jfsManager) {
        super(permissionManager, jfsManager);
    }

}
