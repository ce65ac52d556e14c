/*
 * A restriction with no parent scheme. copy returns the same object and getField returns null.
 * setField and delete do nothing, so delete never reaches the null parent.
 */
package com.evdenor.jira.fieldsecurity.scheme.impl;

import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;
import com.evdenor.jira.fieldsecurity.scheme.impl.beans.RestrictionBean;

public class GreenhopperRestrictionImpl extends FieldSecurityRestrictionImpl {

	public GreenhopperRestrictionImpl(RestrictionBean bean) {
		super(bean, null);
	}

	@Override
	public FieldSecurityRestriction copy(FieldSecurityScheme parent) {
		return this;
	}

	@Override
	public void delete() {
		//do nothing
	}

	@Override
	public FieldInfo getField() {
		return null;
	}

	@Override
	public void setField(FieldInfo field) {
		//do nothing
	}

}
