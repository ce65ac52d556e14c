/*
 * Admin web action that edits the ordered condition list of a single restriction, which
 * getRestriction() fetches from the manager on every call. Each mutating method is XSRF-checked,
 * returns "login" to non-administrators, works on the restriction, catches any exception and logs
 * it, and always redirects back to the default view. New conditions are built from the posted
 * class name plus a user or group picker value and are put at the head of the list. Move, invert
 * and delete find their target through the posted conditionId.
 */
package com.evdenor.jira.fieldsecurity.web;

import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.evdenor.jira.fieldsecurity.JiraVersionUtils;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.condition.AllCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.Condition;
import com.evdenor.jira.fieldsecurity.scheme.condition.GroupCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.SingleUserCondition;
import com.evdenor.licensing.LicenseState;

@WebSudoRequired
public class ConfigureGreenhopperAccess extends JiraWebActionSupport {

    private FieldSecurityManager jfsManager;
    private PermissionManager permissionManager;

    /**
     * Id of the condition that the move up, move down, invert and delete actions act on; it is
     * bound from the request and defaults to 0.
     */
    private long conditionId; // used in move up/move down/invert/delete
    /**
     * Simple class name of the condition to add, compared against the condition classes in
     * doAddCondition.
     */
    private String conditionClass;
    private String conditionUserPicker;
    private String conditionGroupPicker;
    /**
     * Allow flag given to a newly added condition; it is false when the parameter is absent.
     */
    private boolean conditionAllow;

    public ConfigureGreenhopperAccess(final PermissionManager permissionManager, final FieldSecurityManager jfsManager) {
        this.jfsManager = jfsManager;
        this.permissionManager = permissionManager;
    }

    @Override
    public String doDefault() throws Exception {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }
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
        // Returns the "default" result directly instead of calling super.doExecute(), so a plain
        // execute renders the same view as doDefault.
        return "default";
    }

    @RequiresXsrfCheck
    public String doAddCondition() {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }
        try {
            // The restriction is fetched once and reused, so the new condition is added to the
            // same object that it was created for.
            final FieldSecurityRestriction restr = getRestriction();

            final String className = getConditionClass();
            Condition c = null;
            // Matching is on simple class names. For example, "GroupCondition" builds a group
            // condition from conditionGroupPicker. Any other value leaves c null: the name is
            // logged, nothing is added, and the request still redirects.
            if (AllCondition.class.getSimpleName().equals(className)) {
                c = AllCondition.createInstance(restr);
            } else if (SingleUserCondition.class.getSimpleName().equals(className)) {
                c = SingleUserCondition.createInstance(restr, getConditionUserPicker());
            } else if (GroupCondition.class.getSimpleName().equals(className)) {
                c = GroupCondition.createInstance(restr, getConditionGroupPicker());
            } else {
                log.info("Unknown class " + className);
            }

            if (c != null) {
                // The allow flag is set before the condition is inserted, and addConditionToHead
                // puts it first in the list.
                c.setAllow(isConditionAllow());
                restr.addConditionToHead(c);
            }
        } catch (final Exception e) {
            log.warn("Exception while trying to add condition: " + e.getMessage(), e);
            // The exception message is added as an action error before the redirect below.
            addErrorMessage("Can't add condition: " + e.getMessage());
        }
        return getRedirect("ConfigureGreenhopperAccess!default.jspa");
    }

    @RequiresXsrfCheck
    public String doMoveConditionUp() {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }
        try {
            final FieldSecurityRestriction restr = getRestriction();
            // A lookup or move failure, for example from an unknown id, ends up in the catch and
            // is only logged.
            final Condition cnd = restr.getCondition(getConditionId());
            restr.moveConditionUp(cnd);
        } catch (final Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return getRedirect("ConfigureGreenhopperAccess!default.jspa");
    }

    @RequiresXsrfCheck
    public String doMoveConditionDown() {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }
        try {
            final FieldSecurityRestriction restr = getRestriction();
            final Condition cnd = restr.getCondition(getConditionId());
            restr.moveConditionDown(cnd);
        } catch (final Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return getRedirect("ConfigureGreenhopperAccess!default.jspa");
    }

    @RequiresXsrfCheck
    public String doInvertCondition() {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }
        try {
            final FieldSecurityRestriction restr = getRestriction();
            final Condition cnd = restr.getCondition(getConditionId());
            // Inverting flips the current allow value of the stored condition in place; it does
            // not create a new condition.
            cnd.setAllow(!cnd.allow());
        } catch (final Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return getRedirect("ConfigureGreenhopperAccess!default.jspa");
    }

    @RequiresXsrfCheck
    public String doRemoveCondition() {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }
        try {
            final FieldSecurityRestriction restr = getRestriction();
            final Condition cnd = restr.getCondition(getConditionId());
            // Deletion is called on the condition object itself, not through the restriction.
            cnd.delete();
        } catch (final Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return getRedirect("ConfigureGreenhopperAccess!default.jspa");
    }

    public JiraVersionUtils.JiraVersion getJiraVersion() {
        return JiraVersionUtils.getJiraVersion();
    }

    /**
     * Called by every action method, so each request reads the restriction from the manager again.
     */
    public FieldSecurityRestriction getRestriction() {
        return jfsManager.getGreenhopperRestriction();
    }

    public String getConditionClass() {
        return conditionClass;
    }

    public void setConditionClass(final String conditionClass) {
        this.conditionClass = conditionClass;
    }

    public long getConditionId() {
        return conditionId;
    }

    public void setConditionId(final long conditionId) {
        this.conditionId = conditionId;
    }

    public void setConditionUserPicker(final String conditionUserPicker) {
        this.conditionUserPicker = conditionUserPicker;
    }

    public String getConditionUserPicker() {
        return conditionUserPicker;
    }

    public void setConditionGroupPicker(final String conditionGroupPicker) {
        this.conditionGroupPicker = conditionGroupPicker;
    }

    public String getConditionGroupPicker() {
        return conditionGroupPicker;
    }

    public void setConditionAllow(final boolean conditionAllow) {
        this.conditionAllow = conditionAllow;
    }

    public boolean isConditionAllow() {
        return conditionAllow;
    }
}
