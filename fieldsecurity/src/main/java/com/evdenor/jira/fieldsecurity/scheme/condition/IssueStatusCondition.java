/*
 * Condition that matches when the issue is in one particular status. The status id comes from the
 * status property and is read once in the constructor, which rejects a bean without it.
 * getStatusObject fetches the Status from ConstantsManager on every call, and both matched and
 * describe go through it, so both reflect the current status data.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.core.util.map.EasyMap;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

import org.apache.log4j.Logger;

public class IssueStatusCondition extends AbstractCondition {

    private final static Logger log = Logger.getLogger(IssueStatusCondition.class);

    private static final String NODE_PROP_STATUS_ID = "status";
    private String statusId;

    public IssueStatusCondition(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException {
        super(bean, parent);        
        statusId = getNodeProperty(NODE_PROP_STATUS_ID);
        if (statusId == null) {
            throw new InstantiationException(String.format("Can not instantiate %s for node %s: '%s' property not set", this.getClass(), this.getId(), "status"));
        }
    }

    public String describe() {
        Status statusObject = getStatusObject();
        // An id that no longer resolves is described as UNKNOWN rather than failing.
        return "Issue is in status <b>" + (statusObject != null ? statusObject.getNameTranslation() : "UNKNOWN") + "</b>";
    }

    private Status getStatusObject() {
        ConstantsManager cm = ComponentManager.getInstance().getConstantsManager();
        return cm.getStatusObject(statusId);
    }

    public boolean matched(User user, Issue issue) {
        if (issue == null) {
            return false;
        }
        final Status statusObject = getStatusObject();
        // If the stored id no longer resolves, no issue matches; otherwise the resolved Status is
        // compared with the issue's status using equals.
        if (statusObject == null) {
            return false;                
        }
        return statusObject.equals(issue.getStatusObject());
    }

    public static IssueStatusCondition createInstance(FieldSecurityRestriction parent, String statusId) {
        try {
            // The status id is stored as given, with no check here that such a status exists.
            final ConditionBean bean = ConditionFactory.createConditionNode(IssueStatusCondition.class,
                    EasyMap.build("status", statusId));
            return new IssueStatusCondition(bean, parent);
        } catch (InstantiationException e) {
            log.error(e.getMessage(), e);
            return null;
        }        
    }

    public Condition copy() {
        Condition cnd = createInstance(parent, statusId);
        // A failed createInstance is returned as null before the allow flags are copied.
        if (cnd == null) {
            return null;
        }
        cnd.setAllow(allow());
        cnd.setAllowWrite(allowWrite());
        return cnd;
    }
}
