/*
 * Wraps a RestrictionBean so that a scheme's per-field restriction can be read and edited through
 * Condition objects. Each read rebuilds the conditions from the bean's ConditionBean list. Each
 * edit changes that list or the field id directly and then calls persist() on the shared
 * PersistenceManager. Deletion goes back through the parent scheme, which owns the list of
 * restriction beans.
 */
package com.evdenor.jira.fieldsecurity.scheme.impl;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;
import com.evdenor.jira.fieldsecurity.scheme.condition.Condition;
import com.evdenor.jira.fieldsecurity.scheme.condition.ConditionFactory;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.ConditionBean;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.RestrictionBean;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Represents a restriction to a field
 *
 */
public class FieldSecurityRestrictionImpl extends PersistentEntity implements FieldSecurityRestriction {

	private Logger log = Logger.getLogger(FieldSecurityRestrictionImpl.class);
    protected CustomFieldManager customFieldManager;
    protected RestrictionBean bean;
    protected FieldSecurityScheme parentScheme;

    /**
     * The parent is kept so that delete() can ask that scheme to drop this restriction's bean.
     */
    public FieldSecurityRestrictionImpl(RestrictionBean bean, FieldSecurityScheme parent) {
		this.parentScheme = parent;
		this.bean = bean;
		customFieldManager = ComponentManager.getInstance().getCustomFieldManager();
    }

	@Override
	public RestrictionBean getBean() {
		return bean;
	}

	@Override
	public long getId() {
		return bean.getId();
	}

	@Override
	public FieldInfo getField() {
		return new FieldInfo(bean.getFieldId());
	}

	@Override
	public void setField(FieldInfo field) {
		if (field == null) {
			throw new IllegalArgumentException("field cannot be null");
		}
		this.bean.setFieldId(field.getFieldId());
		getPersistenceManager().persist();
	}

	@Override
	public FieldSecurityRestriction copy(FieldSecurityScheme parent) {
		// createRestriction already adds a default ALL condition, so the first loop clears it
		// before the source conditions are copied across in order. getConditions returns a fresh
		// list, so deleting while iterating over it is not disturbed.
		FieldSecurityRestriction restr = parent.createRestriction(getField());
		for (Condition cnd: restr.getConditions()) {
			cnd.delete();
		}

		for (Condition cnd: getConditions()) {
			restr.addCondition(cnd.copy());
		}

		return restr;
	}

	@Override
	public void delete() {
		parentScheme.removeRestriction(this);
	}

	@Override
	public List<Condition> getConditions() {
		LinkedList<Condition> conditions = new LinkedList<Condition>();
		// A ConditionBean that the factory cannot instantiate is logged and left out, so the
		// result can be shorter than bean.conditions. Callers must edit through the add, remove
		// and move methods because the returned list is unmodifiable.
		for (ConditionBean cb: bean.conditions) {
    		try {
        		conditions.add(ConditionFactory.getInstance(cb, this));
			} catch (InstantiationException e) {
				log.error(e);
			}
		}
		return Collections.unmodifiableList(conditions);
	}

	@Override
	public Condition getCondition(long conditionId) {
		for (Condition c: getConditions()) {
			if (c.getId() == conditionId)
				return c;
		}
		return null;
	}

	@Override
	public void addCondition(Condition c) {
		bean.conditions.add(c.getBean());
		getPersistenceManager().persist();
	}

	@Override
	public void addConditionToHead(Condition c) {
		bean.conditions.add(0, c.getBean());
		getPersistenceManager().persist();
	}

	@Override
	public void moveConditionUp(Condition condition) {
		if (bean.conditions.size() < 2) {
			return;
		}
		// A bean that is not in the list gives -1, and the head gives 0; both are left as they
		// are.
		int idx = bean.conditions.indexOf(condition.getBean());
		if (idx < 1) {
			return;
		}
		// set returns the element it replaces, so this one line swaps two entries. In [A,B,C] with
		// C at index 2, set(1,C) returns B, then set(2,B) yields [A,C,B].
		bean.conditions.set(idx, bean.conditions.set(idx - 1, bean.conditions.get(idx))); //swaps
		getPersistenceManager().persist();
	}

	@Override
	public void moveConditionDown(Condition condition) {
		if (bean.conditions.size() < 2) {
			return;
		}
		int idx = bean.conditions.indexOf(condition.getBean());
		// A missing bean and the last element both stay where they are.
		if (idx < 0 || idx == bean.conditions.size() - 1) {
			return;
		}
		bean.conditions.set(idx, bean.conditions.set(idx + 1, bean.conditions.get(idx))); //swaps
		getPersistenceManager().persist();
	}

	@Override
	public void removeCondition(Condition condition) {
		bean.conditions.remove(condition.getBean());
		getPersistenceManager().persist();
	}

}
