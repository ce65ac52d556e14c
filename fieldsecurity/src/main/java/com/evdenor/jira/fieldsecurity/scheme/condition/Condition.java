/*
 * Contract for one condition in a restriction: matched tests a user against an issue, allow and
 * allowWrite are flags to read and set, describe gives display text, and getId, delete and copy
 * manage it as a stored entity.
 */
package com.evdenor.jira.fieldsecurity.scheme.condition;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;

public interface Condition {

    public ConditionBean getBean();


    public boolean matched(User user, Issue issue);

    public boolean allow();

    public void setAllow(boolean allow);

    public boolean allowWrite();

    public void setAllowWrite(boolean allowWrite);

    public String describe();


    public long getId();

    public void delete();

    public Condition copy();
}
