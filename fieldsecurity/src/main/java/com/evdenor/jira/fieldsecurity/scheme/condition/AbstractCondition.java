/*
 * Base for the concrete conditions: it wraps a stored ConditionBean and the restriction that owns
 * the condition, leaving matched, describe and copy to subclasses. The constructor requires the
 * bean to record exactly this subclass's class name, so a bean can only be wrapped by the class it
 * was created for. The allow flags are read from the bean, and each setter persists through the
 * inherited persistence manager right away. delete hands removal to the parent restriction.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.impl.PersistentEntity;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

public abstract class AbstractCondition extends PersistentEntity implements Condition {

    protected ConditionBean bean;

    protected FieldSecurityRestriction parent;

    protected AbstractCondition(ConditionBean bean, FieldSecurityRestriction parent) throws InstantiationException {
        if (bean == null) {
            throw new InstantiationException("Can not instantiate Condition from null bean");
        }
        if (parent == null) {
            throw new InstantiationException("Can not instantiate Condition with null parent");
        }
        String propClass = bean.getConditionClass();
        String className = this.getClass().getName();
        // Compares fully qualified names, e.g. a bean created for AllCondition stores
        // com.evdenor.jira.fieldsecurity.scheme.condition.AllCondition, so wrapping it in an
        // AssigneeCondition fails here.
        if (!className.equals(propClass)) {
            throw new InstantiationException("Can not instantiate Condition from bean " + bean + ": bean has wrong class '" + propClass + "'; this object class is '" + className + "'");
        }
        this.bean = bean;
        this.parent = parent;
    }

    public ConditionBean getBean() {
        return this.bean;
    }

    public long getId() {
        return this.bean.getId();
    }

    public abstract boolean matched(User user, Issue issue);


    public boolean allow() {
        return bean.isAllow();
    }

    public void setAllow(boolean allow) {
        bean.setAllow(allow);
        // Each setter persists on its own, so setting both flags, as every copy method does,
        // persists twice.
        getPersistenceManager().persist();
    }

    public boolean allowWrite() {
        return bean.isAllowWrite();
    }

    public void setAllowWrite(boolean allowWrite) {
        bean.setAllowWrite(allowWrite);
        getPersistenceManager().persist();
    }


    public void delete() {
            // The parent restriction owns the condition list, so removal is done there rather than
            // here.
            parent.removeCondition(this);
    }

    protected String getNodeProperty(String propName) {
        // Reads the bean's properties map directly. A missing key gives null, which subclass
        // constructors reject for their required property, and non-string values such as a Long
        // role id come back through toString.
        Object val = bean.properties.get(propName);
        return val == null ? null : val.toString();
    }
}
