/*
 * Condition that matches every user on every issue, even when either is null, and is described as
 * Everyone. createInstance makes a fresh bean through ConditionFactory and wraps it, logging any
 * InstantiationException and returning null. copy builds a new instance for the same parent and
 * carries over both allow flags.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

import org.apache.log4j.Logger;

public class AllCondition extends AbstractCondition {

    public AllCondition(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException {
        super(bean, parent);
    }

    public boolean matched(User user, Issue issue) {
        return true;
    }

    public String describe() {
        return "Everyone";
    }

    public static AllCondition createInstance (FieldSecurityRestriction parent) {
        try {
            ConditionBean cb = ConditionFactory.createConditionNode(AllCondition.class); 
            return new AllCondition(cb, parent);
        } catch (InstantiationException e) {
            Logger.getLogger(AllCondition.class).error(e.getMessage(), e);
            return null;
        }
    }

    public Condition copy() {
        Condition cnd = createInstance(parent);
        cnd.setAllow(allow());
        cnd.setAllowWrite(allowWrite());
        return cnd;
    }
}
