/*
 * Admin action for viewing and replacing the plugin license. The License object is read from the
 * manager when the action is built and again after an update attempt. doExecute rejects empty
 * input and otherwise passes the posted data to the manager. An exception message becomes an
 * action error, or a generic text is used when the message is null. It then redirects to the
 * license page; the state getters query the manager on every call.
 */
package com.evdenor.jira.fieldsecurity.web;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.licensing.LicenseState;
import com.evdenor.licensing.data.License;

@WebSudoRequired
public class LicenseManager extends JFSAdminWebActionSupport {

    protected String licenseData;
    protected License license;

    public LicenseManager(final FieldSecurityManager manager, final PermissionManager permissionManager) {
        super(permissionManager, manager);
        // Captured at construction, so the default view shows the license as stored at that
        // moment.
        license = manager.getLicense();
    }

    @Override
    @RequiresXsrfCheck
    public String doExecute() {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }
        // Null and empty input are both rejected before the manager is called.
        if (licenseData == null || licenseData.length() == 0) {
            addErrorMessage("License data is empty");
        } else {
            try {
                jfsManager.updateLicenseData(licenseData);
            } catch (final Exception ex) {
                log.error(ex.getMessage(), ex);
                // Some exceptions carry no message, so a generic text is shown instead of "null".
                if (ex.getMessage() == null) {
                    addErrorMessage("Internal error, see log for details and report a bug");
                } else {
                    addErrorMessage(ex.getMessage());
                }
            }
        }
        // Re-read after the update attempt, whether or not it succeeded.
        license = jfsManager.getLicense(); // recreate it
        return getRedirect("JFSLicenseManager!default.jspa");
    }

    public License getLicense() {
        return license;
    }

    public void setLicenseData(final String licenseData) {
        this.licenseData = licenseData;
    }

    public String getLicenseData() {
        return licenseData;
    }

    public String getLicenseState() {
        return jfsManager.isValidLicense().toString();
    }

    public boolean isLicenseStateInvalid() {
        // Returns true exactly when the manager reports LicenseState.VALID, and false for every
        // other state.
        if (jfsManager.isValidLicense() == LicenseState.VALID) {
            return true;
        } else {
            return false;
        }
    }

    public String getServerId() {
        // The server id comes from JIRA's own license manager, looked up as a component on each
        // call.
        return ((JiraLicenseManager) ComponentManager.getComponentInstanceOfType(JiraLicenseManager.class)).getServerId();
    }

}
