/*
 * Admin web action that lists the field security schemes and creates new ones from a submitted
 * name and description. Every entry point first checks that the logged-in user holds the global
 * ADMINISTER permission and returns "login" otherwise. The default and execute views add an error
 * message when the manager reports LicenseState.NONE, but still go on to render. doAddScheme takes
 * the two input fields that were bound through their setters, passes them to the manager, and
 * redirects back to the listing.
 */
package com.evdenor.jira.fieldsecurity.scheme.web;

import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;
import com.evdenor.licensing.LicenseState;

import java.util.List;

@WebSudoRequired
public class ViewFieldSecuritySchemes extends JiraWebActionSupport {

    // name of project field security scheme (input)
    protected String fieldSecuritySchemeName;

    // description of project field security scheme (input)
    protected String fieldSecuritySchemeDescription;

    /**
     * Shared by every action method: it creates schemes, lists them, and reports the license
     * state.
     */
    private FieldSecurityManager jfsManager;
    private PermissionManager permissionManager;

    /**
     * Constructor called by injection
     * 
     * @param jfsManager
     *            jfs manager
     * @param permissionManager
     *            atlassian permission manager
     */
    public ViewFieldSecuritySchemes(final FieldSecurityManager jfsManager, final PermissionManager permissionManager) {
        this.jfsManager = jfsManager;
        this.permissionManager = permissionManager;
    }

    @RequiresXsrfCheck
    public String doAddScheme() {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }
        // Name and description are passed exactly as bound from the request; if a parameter was
        // not sent, its field is still null here.
        jfsManager.createScheme(fieldSecuritySchemeName, fieldSecuritySchemeDescription);
        // Redirects to the listing view, which calls getSchemes again and so shows the new scheme.
        return getRedirect("ViewFieldSecuritySchemes.jspa");
    }

    @Override
    public String doDefault() throws Exception {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }
        // The license message is informational only; the page still renders through
        // super.doDefault().
        if (jfsManager.isValidLicense() == LicenseState.NONE) {
            addErrorMessage("No JFS valid license found; JFS disabled");
        }
        return super.doDefault();
    }

    @Override
    protected String doExecute() throws Exception {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }
        if (jfsManager.isValidLicense() == LicenseState.NONE) {
            addErrorMessage("No JFS valid license found; JFS disabled");
        }
        return super.doExecute();
    }

    /**
     * Reads the list from the manager on every call rather than caching it in the action.
     */
    public List<FieldSecurityScheme> getSchemes() {
        return jfsManager.getSchemes();
    }

    public String getFieldSecuritySchemeName() {
        return fieldSecuritySchemeName;
    }

    public void setFieldSecuritySchemeName(final String fieldSecuritySchemeName) {
        this.fieldSecuritySchemeName = fieldSecuritySchemeName;
    }

    public String getFieldSecuritySchemeDescription() {
        return fieldSecuritySchemeDescription;
    }

    public void setFieldSecuritySchemeDescription(final String fieldSecuritySchemeDescription) {
        this.fieldSecuritySchemeDescription = fieldSecuritySchemeDescription;
    }

    public FieldSecurityManager getJfsManager() {
        return jfsManager;
    }
}
