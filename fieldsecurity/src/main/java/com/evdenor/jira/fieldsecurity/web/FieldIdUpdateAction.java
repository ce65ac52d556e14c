/*
 * Admin tool that repairs history change items for custom fields whose fieldid is null.
 * getValuesToUpdate finds these ChangeItem rows ordered by field name and caps them at tempMax.
 * For each row it resolves the issue through the ChangeGroup row and proposes a custom field id
 * when exactly one custom field has the same name. doExecute reads update_<id> request parameters,
 * takes the chosen field id from the matching select_<id> parameter, and stores it into that
 * ChangeItem. It then redirects back with the same tempMax.
 */
package com.evdenor.jira.fieldsecurity.web;

import com.atlassian.core.util.collection.EasyList;
import com.atlassian.core.util.map.EasyMap;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

import webwork.action.ActionContext;

/**
 * Update "fieldid" in GenericValue ChangeItem entity
 */
@WebSudoRequired
public class FieldIdUpdateAction extends JFSAdminWebActionSupport {

    protected PermissionManager permissionManager;
    protected OfBizDelegator ofBizDelegator;

    private CustomFieldManager customFieldManager;
    private IssueManager issueManager;
    /**
     * Maximum number of rows built by getValuesToUpdate; it can be set from the request and
     * defaults to 1000.
     */
    private int tempMax = 1000;
    /**
     * Set by getValuesToUpdate on every call, true only when more rows matched than tempMax.
     */
    private boolean showLimitWarn = false;
    /**
     * Total matching row count; it is only assigned when the limit is exceeded, otherwise it keeps
     * its earlier value (0 on a fresh action).
     */
    private int actualListSize;

    public FieldIdUpdateAction(final PermissionManager permissionManager, final OfBizDelegator ofBizDelegator, final FieldSecurityManager jfsManager,
            final CustomFieldManager customFieldManager, final IssueManager issueManager) {
        super(permissionManager, jfsManager);
        this.permissionManager = permissionManager;
        this.ofBizDelegator = ofBizDelegator;
        this.customFieldManager = customFieldManager;
        this.issueManager = issueManager;
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }

        // The raw parameter map; each value is a String array, and only the first element of a
        // select_ value is used.
        final Map<?, ?> params = ActionContext.getParameters();
        for (final Object key : params.keySet()) {
            if (key.toString().startsWith("update_")) {
                // For example, key "update_42" gives itemId 42 and the chosen id is read from
                // "select_42". A non-numeric suffix makes parseLong throw.
                final long itemId = Long.parseLong(key.toString().substring("update_".length()));
                final String selectedCfId = ((String[]) params.get("select_" + itemId))[0];
                CustomField selectedCf = customFieldManager.getCustomFieldObject(selectedCfId);
                // An unknown custom field id skips only this item; the other update_ keys are
                // still processed.
                if (selectedCf == null) {
                    log.debug("can not update " + itemId + " to " + selectedCfId + ": no such CF");
                    continue;
                }

                log.debug("updating " + itemId + " to '" + selectedCf + "' (" + selectedCf.getId() + ")");

                final List<GenericValue> changeItems = ofBizDelegator.findByAnd("ChangeItem", EasyMap.build("id", itemId));
                for (final GenericValue gv : changeItems) {
                    try {
                        gv.set("fieldid", selectedCf.getId());
                        // Each store is wrapped in its own try, so one failed row is logged and
                        // the remaining rows are still updated.
                        gv.store();
                    } catch (final Exception e) {
                        log.warn("Can't update GV", e);
                    }
                }
            }
        }
        // tempMax is carried into the redirect so the listing keeps the same row cap.
        return getRedirect("FieldIdUpdate!default.jspa?tempMax=" + getTempMax());
    }

    public List<CustomField> getAllCustomFields() {
        return customFieldManager.getCustomFieldObjects();
    }

    /**
     * Returns list of changeItems which fieldtype is "custom" and fieldid is null
     * 
     * @return history entries, at most tempMax of them
     */
    public List<HistoryEntry> getValuesToUpdate() {
        // A null map value matches rows whose fieldid is null, and sorting by field groups rows
        // for the same field name together.
        final List<GenericValue> changeItems = ofBizDelegator.findByAnd("ChangeItem", EasyMap.build("fieldtype", "custom", "fieldid", null),
                EasyList.build("field ASC"));

        final List<HistoryEntry> retval = new ArrayList<HistoryEntry>(changeItems.size());
        final List<CustomField> cfList = this.getAllCustomFields();

        int maxCount;
        // For example, 1500 matches with tempMax 1000 give 1000 rows, showLimitWarn true and
        // actualListSize 1500. With 300 matches there are 300 rows and showLimitWarn is false.
        if (changeItems.size() > this.getTempMax()) {
            maxCount = this.getTempMax();
            this.setShowLimitWarn(true);
            this.setActualListSize(changeItems.size());
        } else {
            maxCount = changeItems.size();
            this.setShowLimitWarn(false);
        }

        for (int i = 0; i < maxCount; i++) {
            final GenericValue gv = changeItems.get(i);

            final HistoryEntry he = new HistoryEntry();
            he.setGv(gv);

            // The first ChangeGroup row found for the item's group id supplies the issue id;
            // list.get(0) requires that row to exist.
            final List<GenericValue> list = ofBizDelegator.findByAnd("ChangeGroup", EasyMap.build("id", gv.get("group")));
            he.setIssue(issueManager.getIssueObject(list.get(0).getLong("issue")));

            // search for CF by name to get CF id
            final List<CustomField> supposedCFs = new ArrayList<CustomField>();
            for (final CustomField cf : cfList) {
                if (cf.getName().equals(gv.get("field"))) {
                    supposedCFs.add(cf);
                }
            }
            // With zero matches or several custom fields of the same name, no id is proposed and
            // supposedCfId stays the empty string.
            if (supposedCFs.size() == 1) {
                he.setSupposedCfId(supposedCFs.get(0).getId());
            }

            retval.add(he);
        }

        return retval;
    }

    public void setTempMax(final int tempMax) {
        this.tempMax = tempMax;
    }

    public int getTempMax() {
        return tempMax;
    }

    public void setShowLimitWarn(final boolean showLimitWarn) {
        this.showLimitWarn = showLimitWarn;
    }

    public boolean isShowLimitWarn() {
        return showLimitWarn;
    }

    public void setActualListSize(final int actualListSize) {
        this.actualListSize = actualListSize;
    }

    public int getActualListSize() {
        return actualListSize;
    }

    /**
     * One row for the view: the ChangeItem, its issue, and the proposed custom field id.
     */
    public class HistoryEntry {

        private GenericValue gv;
        private Issue issue;
        /**
         * Empty string by default, meaning no unique name match was found.
         */
        private String supposedCfId = "";

        public void setGv(final GenericValue gv) {
            this.gv = gv;
        }

        public GenericValue getGv() {
            return gv;
        }

        public void setIssue(final Issue issue) {
            this.issue = issue;
        }

        public Issue getIssue() {
            return issue;
        }

        public void setSupposedCfId(final String supposedCfId) {
            this.supposedCfId = supposedCfId;
        }

        public String getSupposedCfId() {
            return supposedCfId;
        }

    }

}
