/*
 * Declares one restriction in a scheme: it is tied to a single field and holds an ordered list of
 * conditions that can be added at the end or the head, moved up or down, looked up by id and
 * removed. A restriction can delete itself or be copied into another scheme, and exposes its
 * stored state as a RestrictionBean.
 */
package com.evdenor.jira.fieldsecurity.scheme;

import com.evdenor.jira.fieldsecurity.scheme.condition.Condition;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.RestrictionBean;

import java.util.List;

public interface FieldSecurityRestriction {

    public RestrictionBean getBean();

    public FieldInfo getField();

    public void setField(FieldInfo field);

    public long getId();

    public void delete();

    public FieldSecurityRestriction copy(FieldSecurityScheme targetScheme);

    public List<Condition> getConditions();

    public Condition getCondition(long id);

    public void addCondition(Condition condition);

    public void addConditionToHead(Condition condition);

    public void moveConditionUp(Condition condition);

    public void moveConditionDown(Condition condition);

    public void removeCondition(Condition condition);

}
