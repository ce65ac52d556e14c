/*
 * Condition that matches when the given user is the issue's current assignee.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

import org.apache.log4j.Logger;

public class AssigneeCondition extends AbstractCondition {

    public AssigneeCondition(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException {
         super(bean, parent);
     }

    public boolean matched(User user, Issue issue) {
        // A null issue or user never matches, before any assignee lookup is made.
        if (issue == null) {
            return false;
        }
        if (user == null) {
            return false;
        }
        // Calls equals on the user, so an unassigned issue, whose assignee is null, gives false
        // rather than throwing.
        return user.equals(issue.getAssigneeUser());
    }

    /**
     * Builds a fresh bean, which starts with allow set to true, and wraps it; a failure to wrap is
     * logged and gives null.
     */
    public static AssigneeCondition createInstance (FieldSecurityRestriction parent) {
         try {
            ConditionBean cb = ConditionFactory.createConditionNode(AssigneeCondition.class);
            return new AssigneeCondition(cb, parent);
        } catch (InstantiationException e) {
             Logger.getLogger(AssigneeCondition.class).error(e.getMessage(), e);
             return null;
        }
    }

    public String describe() {
        return "Current Assignee";
    }

    public Condition copy() {
        // The copy keeps the same parent restriction; only the two allow flags are carried over,
        // since this condition stores no properties.
        Condition cnd = createInstance(parent);
        cnd.setAllow(allow());
        cnd.setAllowWrite(allowWrite());
        return cnd;
    }
}
