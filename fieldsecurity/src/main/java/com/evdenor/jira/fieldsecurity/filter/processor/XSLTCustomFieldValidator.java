/*
 * Answers field-visibility questions for XSLT-rendered issue output, based on the hidden-field
 * lists from the field-security manager. An instance first loads hiddenFields for one issue, found
 * by numeric id or by key, or for one project when an issue is being created. After that,
 * isFieldVisible compares a space-separated class string against the field IDs that the processor
 * plugins give for each hidden field. The user is the one set through setUserByToken if there is
 * one, otherwise the logged-in user. Static helpers pick field and issue references out of
 * activity-stream HTML fragments and turn the license state into placeholder text for hidden
 * values.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rpc.auth.TokenManager;
import com.atlassian.jira.user.util.OSUserConverter;
import com.evdenor.jira.fieldsecurity.fields.FieldProcessorPlugin;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;
import com.evdenor.licensing.LicenseState;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Issue filtering class, used in XSLT processor
 */
public class XSLTCustomFieldValidator {

    static Logger log = Logger.getLogger(XSLTCustomFieldValidator.class);

    /**
     * Resolved once, when the class loads, and shared by all instances and static helpers.
     */
    static FieldSecurityManager jfsManager = ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);
    static IssueManager issueManager = ComponentManager.getInstance().getIssueManager();

    /**
     * Set by setIssueId, setIssueKey or isFieldVisibleOnCreate; while it is null, isFieldVisible
     * reports every field as visible.
     */
    List<FieldInfo> hiddenFields = null;

    /**
     * Cache of the IDs of supported standard fields, built on the first call to
     * isStdFieldsNodeName and never rebuilt afterwards.
     */
    static Set<String> stdFieldIds = null;
    /**
     * Once set by setUserByToken, it replaces the logged-in user in every hidden-field lookup of
     * this instance.
     */
    private User user = null;

    public void setIssueId(String id)
    {
        if (id == null)
            return;
        log.debug("Issue id is " + id);

        Issue issue = null;
        try
        {
            // The id must be a decimal issue id. A non-numeric value, an unknown id or any other
            // lookup failure is logged or ignored and leaves hiddenFields as it was.
            issue = issueManager.getIssueObject(Long.parseLong(id));
            if (issue == null)
                return;
        }
        catch (NumberFormatException e)
        {
            log.error("Can't parse issue id: " + id, e);
            return;
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            return;
        }
        User user = this.user == null ?
            ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser() :
            this.user;
        hiddenFields = jfsManager.getHiddenFields(user, issue);
    }

    public void setIssueKey(String key)
    {
        if (key == null) {
            log.debug("got null issue key");
            return;
        } else {
            log.debug("got issue key: " + key);
        }

        Issue issue = issueManager.getIssueObject(key);

        if (issue == null) {
            log.debug("can not find issue");
            return;
        } else {
            log.debug("found issue " + issue);
        }

        User user = this.user == null ?
            ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser() :
            this.user;

        log.debug("current user: " + user);

        hiddenFields = jfsManager.getHiddenFields(user, issue);

    }

    public boolean isFieldVisible(String classes)
    {
        if (classes == null || hiddenFields == null) {
            log.debug("'classes' or 'hiddenFields' is null, visible = true");
            return true;
        }
        log.debug("'classes' = " + classes);
        // One hidden field can map to several IDs, so the whole ID collection of each plugin is
        // added. Example: with hidden ID customfield_10000, classes "value customfield_10000" give
        // false and classes "value summary" give true.
        Set<String> hiddenFieldIds = new HashSet<String>();
        for (FieldInfo field : hiddenFields)
        {
            FieldProcessorPlugin plugin = FieldsProvider.getProcessorPlugin(field);
            Collection<String> fieldIds = plugin.getFieldIds();
            hiddenFieldIds.addAll(fieldIds);
        }
        if (log.isDebugEnabled())
            log.debug("Hidden fields are: " + StringUtils.join(hiddenFieldIds, ","));
        List<String> tdClasses = Arrays.asList(classes.split(" "));
        if (log.isDebugEnabled())
            log.debug("Parsed classes are: " + StringUtils.join(tdClasses, ","));
        // Visible means that no class name is equal to any hidden field ID.
        boolean visible = Collections.disjoint(hiddenFieldIds, tdClasses);
        log.debug("Visible = " + visible);
        return visible;
    }

    public static boolean isFieldsCompletelyRemoved() {
        LicenseState ls = jfsManager.isValidLicense();
        // True in exactly the license states for which getHiddenValue returns an empty string.
        boolean b = ls == LicenseState.VALID || ls == LicenseState.VALID_SUPPORT_EXPIRED;
        return b;
    }


    public static String getHiddenValue() {
        LicenseState ls = jfsManager.isValidLicense();
        // Placeholder text shown in place of a hidden value; states not listed here get the plain
        // default text.
        switch (ls) {
            case NONE:
            case WRONG_SERVER_ID:
            case WRONG_MAX_USERS_COUNT:
                return "HIDDEN VALUE (NO VALID JFS LICENSE)";

            case VALID:
            case VALID_SUPPORT_EXPIRED:
                return "";

            case EXPIRED:
                return "HIDDEN VALUE (JFS LICENSE EXPIRED)";

            default:
                return "HIDDEN VALUE";
        }
    }

    public static boolean isStreamsCustomFieldUpdatedEntry(String node)
    {
        if (node == null)
            return false;

        // True when the node holds a span whose rel attribute names a supported standard field ID
        // or a customfield_ ID.
        String cfId = getCustomFieldIdFromStreams(node);
        if (cfId != null) {
            return true;
        }
        return false;
    }

    public static boolean isStdFieldsNodeName(String node) {
        // The set is the union of getFieldIds over the processor plugin of each supported standard
        // field.
        if (stdFieldIds == null)
        {
            Set<String> fieldIds = new HashSet<String>(); // filled before other threads can see it
            for (FieldInfo fi : FieldsProvider.getSupportedStdFields())
            {
                fieldIds.addAll(FieldsProvider.getProcessorPlugin(fi).getFieldIds());
            }
            stdFieldIds = fieldIds;
            log.debug("isStdFieldsNodeName(): stdFieldIds are " + stdFieldIds);
        }
        return stdFieldIds.contains(node);
    }

    public static String getCustomFieldIdFromStreams(String node)
    {
        // The alternation is rebuilt on every call from the standard field IDs, followed by
        // customfield_ plus digits. Example: IDs summary and priority give
        // summary|priority|customfield_[0-9]+, and the node <span rel='customfield_10010'>x</span>
        // yields customfield_10010.
        String pattern = "";
        for (FieldInfo fi : FieldsProvider.getSupportedStdFields())
        {
            for (String fieldId : FieldsProvider.getProcessorPlugin(fi).getFieldIds())
            {
                pattern += fieldId + "|";
            }
        }
        pattern += "customfield_[0-9]+";
        log.debug("getCustomFieldIdFromStreams() pattern: " + pattern);
        Matcher m = Pattern.compile(
            "<span rel='(" + pattern + ")'>.*</span>")
            .matcher(node);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    public static String getIssueKeyFromStreams(String node)
    {
        ApplicationProperties appProps = ComponentManager.getInstance().getApplicationProperties();
        // Uses the configured project-key pattern, so a matched key follows the same rule as
        // project keys do.
        String projectKeyPattern = appProps.getDefaultBackedString(APKeys.JIRA_PROJECTKEY_PATTERN);

        Matcher m = Pattern.compile(
                ">" + projectKeyPattern + "-[0-9]+<")
                .matcher(node);
        if (m.find()) {
            String val = m.group(0);
            // Drops the surrounding > and <; for example, a match of >ABC-12< returns ABC-12.
            val = val.substring(1, val.length()-1);
            return val;
        }
        return null;
    }

    public boolean isFieldVisible(String issueKey, String fieldId)
    {
        // A null or unknown key leaves the earlier hiddenFields in place. The answer then comes
        // from the issue loaded before, or is true if none was loaded.
        setIssueKey(issueKey);
        return isFieldVisible(fieldId);
    }

    public boolean isFieldVisibleOnCreate(String projectKey, String fieldId)
    {
        // Unlike the other checks, a missing project key reports the field as not visible.
        if (projectKey == null){
            log.debug("projectKey is null");
            return false;
        }

        log.debug("projectKey is " + projectKey);

        ProjectManager pm = ComponentManager.getInstance().getProjectManager();
        Project project = pm.getProjectObjByKey(projectKey);
        User currentUser =
                user == null
                        ? ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser()
                        : user;

        // There is no issue yet, so the fields come from getHiddenAndReadOnlyFields with a null
        // issue and this project. All of them count as hidden in isFieldVisible.
        hiddenFields = jfsManager.getHiddenAndReadOnlyFields(currentUser, null, project);
        return isFieldVisible(fieldId);
    }

    public void setUserByToken(String token)
    {
        log.debug("got token") ;

        TokenManager tm = ComponentManager.getComponentInstanceOfType(TokenManager.class);
        try {
            // On failure the error is logged and user keeps its previous value; if that was null,
            // lookups fall back to the logged-in user.
            user = OSUserConverter.convertToOSUser(tm.retrieveUserNoPermissionCheck(token));
            log.debug("user is " + user);
        } catch (Exception e) {
            log.error("can not get user by token: " + e.getMessage(), e);
        }
    }
}
